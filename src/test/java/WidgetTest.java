import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Widget input and layout, under every menu scene (jobs 2-15): list selection, the layout's
 * stacking and key hand-over, the scene's key hook and the label's timed segments. The game runs
 * to the hunt menu (20), so fonts, images and scene 22 exist.
 */
public class WidgetTest extends GameHarness {
    static final int KEY_UP = 0x8000, KEY_DOWN = 0x10000, KEY_FIRE = 0x4000, KEY_RIGHT = 0x40000;

    @BeforeClass
    public static void start() throws Exception {
        startGame("DISABLE_MRC: true");
        waitScene(2, 20000);
        pressTo(FIRE, 10);
        pressTo(FIRE, 20);
    }

    private static void assertEvent(Object tag, int id, int index, Pair event) {
        assertSame(tag, event.first);
        assertArrayEquals(new int[] { id, index }, (int[]) event.second);
    }

    /**
     * Up and down move the selection and wrap at both ends (moveTag); fire confirms the row (confirmTag)
     * and sets selectedId for that frame only.
     */
    @Test
    public void listSelectionMovesWrapsAndConfirms() {
        Widget list = new Widget().initListDefault(new int[] { 35, 36, 37 }, 200, 1, BaseScreen.textStyle);
        // Up from the starting row 0 wraps to the last row, 2 (id 37).
        assertEvent(Widget.moveTag, 37, 2, list.handleInput(0, KEY_UP));
        // Down from the last row wraps to row 0.
        assertEvent(Widget.moveTag, 35, 0, list.handleInput(0, KEY_DOWN));
        assertEvent(Widget.moveTag, 36, 1, list.handleInput(0, KEY_DOWN));
        assertEvent(Widget.confirmTag, 36, 1, list.handleInput(0, KEY_FIRE));
        assertEquals(36, list.selectedId);
        // The first argument is elapsed time. A frame with no key gives no event and puts
        // selectedId back to 0.
        assertNull(list.handleInput(20, 0));
        assertEquals(0, list.selectedId);
    }

    /**
     * layoutFlow stacks its children from the top with Integer gaps between them and hands the
     * keys to its list, whose events and selectedId it passes on.
     */
    @Test
    public void layoutStacksChildrenAndHandsKeysToTheList() {
        Widget list = new Widget().initListDefault(new int[] { 35, 36 }, 40, 1, BaseScreen.textStyle);
        Vector children = new Vector();
        // Integers in the child list are gaps; Widgets are stacked below them.
        children.addElement(new Integer(2));
        children.addElement(new Widget().setSize(10, 4, 0xFF0000));
        children.addElement(new Integer(3));
        children.addElement(new Widget().setSize(10, 4, 0x0000FF));
        children.addElement(list);
        Widget layout = new Widget().layoutFlow(1, children, 10, 0);
        // The boxes and gaps above the list take 2 + 4 + 3 + 4 = 13 pixels.
        assertEquals(13 + list.height, layout.height);

        // At 13 pixels high the image holds only the gaps and boxes; the list falls outside it.
        Image image = Image.createImage(10, 13);
        layout.paint(image.getGraphics());
        int[] column = new int[13];
        image.getRGB(column, 0, 1, 5, 0, 1, 13);
        int[] expected = new int[13];
        for (int y = 0; y < 13; y++) {
            // A new mutable Image is white, so the gap rows 0-1 and 6-8 read 0xFFFFFF, with red at
            // 2-5 and blue at 9-12.
            expected[y] = y >= 2 && y < 6 ? 0xFF0000 : y >= 9 ? 0x0000FF : 0xFFFFFF;
            // Alpha is masked off before comparing.
            column[y] &= 0xFFFFFF;
        }
        assertArrayEquals(expected, column);

        assertEvent(Widget.moveTag, 36, 1, layout.handleInput(0, KEY_DOWN));
        assertEvent(Widget.confirmTag, 36, 1, layout.handleInput(0, KEY_FIRE));
        assertEquals(36, layout.selectedId);
    }

    /**
     * A list asks its scene's onItemKey before moving: on the skills list (scene 22) right spends
     * a point on the selected skill and the selection stays.
     */
    @Test
    public void sceneKeyHookIsAskedFirst() {
        Widget list = BaseScreen.scenes[22].detail;
        int[] pending = (int[]) list.cellData[1];
        int index = list.selection.index;
        // With one point to spend, a single right uses it all.
        GameScreen.pointsBase[0] = 1;
        // The hook takes the key, so the list sends no event.
        assertNull(list.handleInput(0, KEY_RIGHT));
        assertEquals(1, pending[index]);
        assertEquals(0, GameScreen.pointsBase[0]);
        assertEquals(index, list.selection.index);
        // Put back because scene 22 and its pending points are shared with the other tests.
        pending[index] = 0;
    }

    /**
     * A label's 6 segments (wait, scroll out, wait, scroll back, wait, last second) end with
     * Scroller event 1 of segment 5 exactly when they are all shown (GameScreen then clears the
     * message), then loop with event 0 into segment 0; setLabel restarts them.
     */
    @Test
    public void labelSegmentsEndWithEventOneOfSegmentFive() {
        final Vector events = new Vector();
        BaseScreen listener = new BaseScreen(-1, null, -1, -1, -1) {
            public void onSelectionChanged(Scroller scroller, int value) {
                events.addElement(scroller.index + ":" + value);
            }
        };
        String text = "A message longer than its box";
        Widget label = new Widget().initLabel(text, BaseScreen.textStyle, 20, 0, listener);
        // This is the length of all six segments: 4000 plus twice 20 times the text's overflow
        // past the 20-wide box. A text 100 wide gives 4000 + 2 * 20 * 80 = 7200.
        int total = 4000 + 2 * 20 * (BaseScreen.textStyle.measureWidth(text) - 20);
        // One unit short of the end: already in segment 5, but event 1 is not yet sent.
        label.handleInput(total - 1, 0);
        assertEquals(5, label.scroller.index);
        assertEquals(-1, events.indexOf("5:1"));
        // Entering a segment sends event 0 with the new index, as 1:0 when segment 1 starts.
        assertEquals("1:0", events.elementAt(1));
        // The last unit ends segment 5 with event 1, then the loop into segment 0 sends 0:0.
        label.handleInput(1, 0);
        assertEquals("[5:1, 0:0]", events.subList(events.size() - 2, events.size()).toString());

        label.setLabel("x");
        assertEquals(0, label.scroller.index);
        assertEquals(0, label.scroller.position);
    }
}
