import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Test;

/** Job 2: first start walks from the sound question to the main menu and stores the answer. */
public class FirstStartTest extends GameHarness {
    @Test
    public void soundQuestionLeadsToTheMainMenu() throws Exception {
        startGame("DISABLE_MRC: true");
        waitScene(2, 20000);
        press(FIRE); // "yes"
        // Bit n + 1 stands for scene n, so the transition value -1 lands on bit 0.
        BitSet seen = new BitSet();
        waitUntil("main menu", () -> {
            seen.set(scene() + 1); // -1 is a transition
            return scene() == 10;
        });
        // banner (3, for its 3.25 s), logo (4) and title (5) on the way
        assertTrue(seen.toString(), seen.get(4) && seen.get(5) && seen.get(6));
        assertTrue(ProgressBanner.elapsed >= 3250);
        RecordStoreTable.openStore(0);
        // Store 0, record 0, field 0 holds the sound answer; 1 means on.
        assertEquals(1, RecordStoreTable.readInt(0, 0, 0));
        RecordStoreTable.closeStore(0);
        assertEquals(47, GameEngine.optionLabels[0]); // applied: the sound option reads "On"
    }
}
