/*
 * Plays one MIDP media Player at a time from packed ids. The high 16 bits give the resource kind,
 * which also picks the MIME type, the low 16 bits give the resource id, and -1 means no sound. The
 * shared instance listens to every player it creates and closes a player once it stops, ends or
 * fails, clearing currentPlayer if it matches. Vibration uses the Display given to setDisplay and
 * runs only when vibration is enabled and no sound is current.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private static Player currentPlayer;
    private static boolean soundEnabled = true;
    private static boolean vibrateEnabled = true;
    private static Display display;
    private static SoundPlayer instance = new SoundPlayer();

    public static final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static final void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    public static final void setDisplay(Display disp) {
        display = disp;
    }

    private SoundPlayer() {
        instance = this;
    }

    private static int lowHalf(int packed) {
        return packed & 0xFFFF;
    }

    private static int highHalf(int packed) {
        return packed >> 16;
    }

    /**
     * Kinds other than 2, 9 and 10 get an empty type string.
     */
    private static String mimeTypeFor(int fileKey) {
        switch(fileKey) {
            case 2:
                return "audio/midi";
            case 9:
                return "audio/mpeg";
            case 10:
                return "audio/x-wav";
            default:
                return "";
        }
    }

    private static Player createPlayer(int fileKey, int fileId) {
        Player player = null;
        InputStream stream = null;

        try {
            stream = ResourceLoader.getInputStream(fileKey, fileId);
            player = Manager.createPlayer(stream, mimeTypeFor(fileKey));
            // Registering the shared listener lets playerUpdate close this player when it ends.
            player.addPlayerListener(instance);
        } catch (Exception e) {
            player = null;
            // No player took the stream: it is closed here.
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception closeFailed) {
                ;
            }
        }

        return player;
    }

    public static final void playSoundOnce(int id) {
        playSound(id, 0);
    }

    public static final void playSound(int id, int loop) {
        // Disabling sound does not stop a player that is already running; stopSound does that.
        if (!soundEnabled) {
            return;
        }

        // -1 is checked first because splitting it would give kind -1.
        if (id != -1) {
            // Only one player at a time: the previous one is stopped and closed first.
            stopSound();
            Player p = createPlayer(highHalf(id), lowHalf(id));

            try {
                if (p != null) {
                    // A loop of 0 keeps the player's default of a single play; other values go to
                    // setLoopCount, where -1 repeats indefinitely.
                    if (loop != 0) {
                        p.setLoopCount(loop);
                    }

                    p.prefetch();
                    // currentPlayer is set before start, so an end event raised during playback
                    // finds it and clears it.
                    currentPlayer = p;
                    p.start();
                }
            } catch (Exception e) {
                // When prefetch or start fails, no player is current and the failed player is
                // closed.
                currentPlayer = null;
                p.close();
            }

        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // Any ending event clears the current player if it is this one, and closes this player.
        if (event == PlayerListener.STOPPED || event == "stoppedAtTime" || event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR) {
            if (currentPlayer == player) {
                currentPlayer = null;
            }

            try {
                player.close();
            } catch (Exception e) {
                ;
            }
        }

    }

    public static final void releaseSound(int id) {
        if (id != -1) {
            // Uses the same split as playSound to unload the cached resource.
            ResourceLoader.unload(highHalf(id), lowHalf(id));
        }
    }

    public static final void vibrate(int duration) {
        // Skipping vibration while a sound is current keeps the two from overlapping; any
        // exception from the device is ignored.
        if (vibrateEnabled && currentPlayer == null) {
            try {
                display.vibrate(duration);
            } catch (Exception e) {
                ;
            }
        }

    }

    public static final void stopSound() {
        if (currentPlayer != null) {
            try {
                currentPlayer.close();
            } catch (Exception e) {
                ;
            }

            // Cleared even when close throws, so the next playSound starts with no current player.
            currentPlayer = null;
        }
    }
}
