import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 6: reset zeroes stores 1..7 with the bar filling, then the menu shows the done message. */
public class ResetTest extends GameHarness {
    @Test
    public void resetZeroesStoresFillsBarAndSaysDone() throws Exception {
        startToMenu(() -> {
            for (int store = 1; store <= 7; store++)
                RecordStoreTable.writeInt(store, 0, 0, store);
        });
        choose(4, 11);
        choose(0, 12); // yes
        for (int store = 1; store <= 7; store++)
            assertEquals("store " + store, 0, RecordStoreTable.readInt(store, 0, 0));
        Widget bar = (Widget) field("hudWidget");
        assertEquals(RecordStoreTable.storeCount, bar.progressMax);
        assertEquals(bar.progressMax, bar.progressValue);
        waitUntil("done message", () -> status().contains(StringTable.getString(52)));
        waitScene(10);
    }

    /** A private static field of BaseScreen: the status line and its bar. */
    private static Object field(String name) throws Exception {
        Field f = BaseScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The text of the status line over the scenes ("" when none shows). */
    private static String status() {
        try {
            return shownText((Widget) field("statusWidget"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
