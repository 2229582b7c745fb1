import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1, no server: the licence check that reaches nobody says so (a run of its own). */
public class LicenceOfflineTest extends GameHarness {
    @Test
    public void noServerShowsNoNetwork() throws Exception {
        // No server listens on the port, so the connection fails and the game shows the no-network
        // text.
        assertEquals("No network connection. Please try again later.",
                LicenceTest.denialText(LicenceTest.freePort()));
    }
}
