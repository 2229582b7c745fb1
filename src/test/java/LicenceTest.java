import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the licence check asks the server of the JAD; a refusal shows its reason, OK ends. */
public class LicenceTest extends GameHarness {
    @Test
    public void refusalShowsItsReasonAndOkEnds() throws Exception {
        int port = freePort();
        // Runs the single-file server program with the java launcher of the running JDK.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/LicenseServer.java", "" + port).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // The game may connect only after the server reports that it listens.
            while (!out.readLine().contains("listening"))
                ;
            // The stand-in refuses a well-formed request with "3 6001" (no such account).
            assertEquals("This account does not exist.", denialText(port));
            Form denial = (Form) GameMidlet.display.getCurrent();
            // getCommands is not public, so it is reached by reflection.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            Command ok = (Command) ((java.util.Vector) commands.invoke(denial)).elementAt(0);
            assertEquals("OK", ok.getLabel());
            // Showing the form has not yet ended the MIDlet; only OK does.
            assertFalse(ended());
            // As the phone's soft key does: the display hands the command to the form's listener.
            MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().commandAction(ok, denial);
            assertTrue(ended());
        } finally {
            // Stops the server even when an assertion fails, so it cannot outlive the test.
            server.destroy();
        }
    }

    /** A loopback port nothing listens on. */
    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket leaves nothing listening
        // there.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** Starts with the licence check on against port and returns the "Access Denied" form's text. */
    static String denialText(int port) throws Exception {
        // Without DISABLE_MRC, these lines turn the licence check on against the local server.
        startGame("SWP-MRC-Server: http://127.0.0.1:" + port + "/mrc", "SWP-Carrier-Id: 1",
                "CarrierDeviceId: 1");
        // display stays null until the MIDlet sets it.
        waitUntil("denial form", () -> GameMidlet.display != null
                && GameMidlet.display.getCurrent() instanceof Form);
        Form denial = (Form) GameMidlet.display.getCurrent();
        assertEquals("Access Denied", denial.getTitle());
        // The form's first item holds the reason text.
        return ((StringItem) denial.get(0)).getText();
    }
}
