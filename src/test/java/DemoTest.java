import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Job 15: demo mode. The hunt shows the disabled text; the challenge asks 65 while plays remain
 * (one is used) and 64 when none; "yes" on 64 opens Glu-Demo-URL and ends the MIDlet.
 */
public class DemoTest extends GameHarness {
    @Test
    public void playsAreCountedThenTheUrlOpens() throws Exception {
        // MicroEmulator's headless host reports a platformRequest as an info message.
        List<String> messages = new CopyOnWriteArrayList<>();
        // Registered before start so that no request can be missed.
        Message.addListener((level, title, text, error) -> messages.add(text));
        // One play allowed; the messages are picked so the test can find them in the shown text.
        startToMenu(null, "Glu-Demo: true", "Glu-Demo-Max-Plays-Count: 1",
                "Glu-Demo-URL: http://example.com/buy", "Glu-Demo-Disabled-Msg: Full game only",
                "Glu-Demo-Remaining-Msg: %U plays left", "Glu-Demo-Expired-Msg: No plays left",
                "Glu-Demo-Upgrade-Msg: Upgrade now?");
        choose(0, 20);
        assertTrue(shownText().contains("Full game only"));
        pressTo(SOFT_RIGHT, 10);
        choose(2, 63);
        assertTrue(shownText().contains("Upgrade now?"));
        // No upgrade goes back to the menu.
        choose(1, 10); // no
        choose(1, 40);
        choose(0, 65);
        assertTrue(shownText().contains("1 plays left"));
        pressTo(FIRE, 30);
        // The only play is counted as soon as the challenge starts.
        assertEquals(0, RecordStoreTable.readInt(7, 0, 0));
        // The play is cut short through 33 and 31 and still ends in 42.
        pressTo(SOFT_LEFT, 33);
        choose(3, 31);
        pressTo(FIRE, 42);
        pressTo(FIRE, 40);
        // With no plays left the challenge now asks 64.
        choose(0, 64);
        assertTrue(shownText().contains("No plays left"));
        press(FIRE); // yes
        waitUntil("MIDlet ended", GameHarness::ended);
        waitUntil("URL requested", () -> messages.stream().anyMatch(m -> m.contains("http://example.com/buy")));
    }
}
