import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: first start walks from the sound question to the main menu and stores the answer. */
public class FirstStartTest extends GameHarness {
    @Test
    public void soundQuestionLeadsToTheMainMenu() throws Exception {
        startGame("DISABLE_MRC: true");
        waitScene(2, 20000);
        pressTo(FIRE, 10);
        RecordStoreTable.openStore(0);
        assertEquals(1, RecordStoreTable.readInt(0, 0, 0));
        RecordStoreTable.closeStore(0);
    }
}
