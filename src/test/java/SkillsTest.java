import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: skills 151 -> 22 spend and take back points; Done stores them; a skill at 10 shows 28. */
public class SkillsTest extends GameHarness {
    @Test
    public void pointsAreSpentStoredAndAMaxedSkillIsShown() throws Exception {
        // Written before the game reaches the menu, so it starts with 11 points.
        startToMenu(() -> RecordStoreTable.writeInt(1, 0, 0, 11)); // 11 saved points
        choose(0, 20);
        choose(3, 22);
        press(RIGHT);
        press(RIGHT);
        // Right, right, left spends a net 1 point on skill 0, leaving 10.
        press(LEFT);
        assertEquals(10, GameScreen.pointsBase[0]);
        press(DOWN);
        for (int i = 0; i < 11; i++) // the 11th is refused: no points left
            press(RIGHT);
        assertEquals(0, GameScreen.pointsBase[0]);
        pressTo(SOFT_RIGHT, 28);
        assertTrue(shownText(), shownText().contains(StringTable.getString(123).trim()));
        assertEquals(0, RecordStoreTable.readInt(1, 0, 0));
        // Store 2 holds one level per skill record: skill 0 at 1 and skill 1 at 10.
        assertEquals(1, RecordStoreTable.readInt(2, 0, 0));
        assertEquals(10, RecordStoreTable.readInt(2, 1, 0));
        pressTo(FIRE, 20);
    }
}
