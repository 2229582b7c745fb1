import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: reset zeroes stores 1..7 with the bar filling, then the menu shows the done message. */
public class ResetTest extends GameHarness {
    @Test
    public void resetZeroesStoresFillsBarAndSaysDone() throws Exception {
        // Each store 1..7 gets a nonzero value (its own number) in record 0, field 0, so any store
        // the reset skips would still show it.
        startToMenu(() -> {
            for (int store = 1; store <= 7; store++)
                RecordStoreTable.writeInt(store, 0, 0, store);
        });
        choose(4, 11);
        choose(0, 12); // yes
        for (int store = 1; store <= 7; store++)
            assertEquals("store " + store, 0, RecordStoreTable.readInt(store, 0, 0));
        Widget bar = (Widget) staticField(BaseScreen.class, "hudWidget");
        // A full bar means its maximum is the store count and its value has reached that maximum.
        assertEquals(RecordStoreTable.storeCount, bar.progressMax);
        assertEquals(bar.progressMax, bar.progressValue);
        waitUntil("done message", () -> status().contains(StringTable.getString(52)));
        waitScene(10);
    }

    /** The text of the status line over the scenes ("" when none shows). */
    private static String status() {
        try {
            return shownText((Widget) staticField(BaseScreen.class, "statusWidget"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
