import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Job 4: toggling an option flips its label and stores it; sound and vibration exclude each other. */
public class OptionsTest extends GameHarness {
    @Test
    public void togglesFlipStoreAndExcludeEachOther() throws Exception {
        startToMenu(null); // sound answered "no": both off
        choose(2, 51);
        // The list's own label array is held, so later changes show up in it without looking it up
        // again.
        int[] labels = (int[]) GameEngine.currentState.detail.cellData[0];
        // 48 and 50 are the "off" labels of sound and vibration.
        assertArrayEquals(new int[] { 48, 50 }, labels);
        press(FIRE); // sound on
        expect(labels, 47, 50);
        press(DOWN);
        press(FIRE); // vibration on turns sound off
        expect(labels, 48, 49);
        press(UP);
        press(FIRE); // sound on turns vibration off
        expect(labels, 47, 50);

        // With sound on, the previous sound's late "stopped" leaves the new one playing.
        SoundPlayer.playSoundOnce(0x20001);
        Player first = (Player) staticField(SoundPlayer.class, "currentPlayer");
        SoundPlayer.playSoundOnce(0x20002);
        Player second = (Player) staticField(SoundPlayer.class, "currentPlayer");
        assertNotNull(second);
        ((PlayerListener) staticField(SoundPlayer.class, "instance")).playerUpdate(first, "stopped", null);
        assertSame(second, staticField(SoundPlayer.class, "currentPlayer"));
    }

    /** The list shows sound/vibration labels on (47/49) or off (48/50), and store 0 holds them. */
    private static void expect(int[] labels, int sound, int vibration) throws Exception {
        waitUntil("labels " + sound + "/" + vibration,
                () -> labels[0] == sound && labels[1] == vibration);
        // Store 0, record 0 holds sound in field 0 and vibration in field 1.
        assertEquals(sound == 47 ? 1 : 0, RecordStoreTable.readInt(0, 0, 0));
        assertEquals(vibration == 49 ? 1 : 0, RecordStoreTable.readInt(0, 0, 1));
    }
}
