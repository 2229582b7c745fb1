import org.junit.Test;

/** Job 3: each main menu item opens its scene, and back returns to the menu. */
public class MainMenuTest extends GameHarness {
    @Test
    public void itemsOpenTheirScenesAndBackReturns() throws Exception {
        startToMenu(null);
        // hunt 35, challenge 36, options 37, help 38, reset 39, exit 40, in list order
        int[] targets = { 20, 40, 51, 52, 11, 13 };
        for (int row = 0; row < targets.length; row++) {
            choose(row, targets[row]);
            // Back returns to the main menu with the selection at the top, which the row count
            // relies on.
            pressTo(SOFT_RIGHT, 10);
        }
    }
}
