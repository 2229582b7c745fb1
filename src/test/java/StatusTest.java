import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: status 152 -> 23 shows the saved rank, score, next threshold and trophies by class. */
public class StatusTest extends GameHarness {
    @Test
    public void showsTheSavedProgress() throws Exception {
        startToMenu(() -> {
            RecordStoreTable.writeInt(3, 0, 0, 5000); // score: rank 2 of 460, 3470, 7250
            RecordStoreTable.writeInt(5, 1, 0, 2); // two mule deer
        });
        choose(0, 20);
        choose(4, 23);
        // Whitespace is collapsed so the checks don't depend on line breaks or padding in the
        // layout.
        String text = shownText().replaceAll("\\s+", " ");
        for (String part : new String[] { "Rank : Hunter", "Score : 5000", "Next rank : 7250",
                "Whitetail trophies : 0", "Mule deer trophies : 2", "Blacktail trophies : 0" })
            assertTrue(text, text.contains(part));
        pressTo(SOFT_RIGHT, 20);
    }
}
