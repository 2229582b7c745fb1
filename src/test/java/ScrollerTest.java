import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Scroller, the clock of every timer, list selection and label of the game (plain logic). Its
 * listener events are checked with a real scene in WidgetTest.
 */
public class ScrollerTest {
    /** One step may cross several segment ends; offset is measured inside the segment reached. */
    @Test
    public void advanceCrossesSegmentEnds() {
        // Segments 10, 20 and 30 end at 10, 30 and 60, so the total is 60.
        Scroller s = new Scroller(new int[] { 10, 20, 30 }, 1, false, null);
        s.advance(15);
        assertEquals(1, s.index);
        assertEquals(5, s.offset);
        assertEquals(20, s.segmentLength);
        // From position 15, adding 40 reaches 55, which is past the end at 30, so it lands 25 into
        // segment 2.
        s.advance(40);
        assertEquals(2, s.index);
        assertEquals(25, s.offset);
    }

    /** Without looping the position clamps to the end and the rate drops to 0 (timers finish). */
    @Test
    public void nonLoopingStopsAtTheEnd() {
        Scroller s = new Scroller(new int[] { 10, 20, 30 }, 1, false, null);
        s.advance(100);
        assertEquals(60, s.position);
        assertEquals(0, s.rate);
        assertEquals(2, s.index);
        s.advance(10);
        assertEquals(60, s.position);
    }

    /** Looping wraps by the total into the first segment, forward, and into the last backward. */
    @Test
    public void loopingWrapsAroundBothWays() {
        Scroller s = new Scroller(new int[] { 10, 20, 30 }, 1, true, null);
        // 65 wraps by the total of 60 to 5, which is inside segment 0.
        s.advance(65);
        assertEquals(5, s.position);
        assertEquals(0, s.index);
        assertEquals(1, s.rate);
        s.reverse(1);
        // Going back 10 from 5 gives -5, which wraps to 55: 25 into the last segment.
        s.advance(10);
        assertEquals(55, s.position);
        assertEquals(2, s.index);
        assertEquals(25, s.offset);
    }

    /** reverse turns back inside the segment; a negative speed starts at the end going back. */
    @Test
    public void reverseAndNegativeSpeedRunBackward() {
        Scroller s = new Scroller(new int[] { 10, 20, 30 }, 1, false, null);
        s.advance(15);
        // Running back at rate 2, advance(5) moves 10, from 15 to 5.
        s.reverse(2);
        s.advance(5);
        assertEquals(5, s.position);
        assertEquals(0, s.index);
        assertEquals(5, s.offset);

        s.setSpeed(-1);
        assertEquals(60, s.position);
        assertEquals(2, s.index);
        // Going back 70 from 60 passes 0, so the position clamps at 0 and the rate stops.
        s.advance(70);
        assertEquals(0, s.position);
        assertEquals(0, s.rate);
        assertEquals(0, s.index);
    }
}
