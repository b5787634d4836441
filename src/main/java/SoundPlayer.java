import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tracks listed by {@link GameCanvas} through MMAPI, one track at a time.
 * Tracks are read as resource streams and played as "audio/midi". A track whose loops flag
 * is set repeats until it is stopped; the others play once.
 */
public final class SoundPlayer {
    /** Resource path of each track. */
    private String[] paths;
    /** Whether each track repeats. */
    private boolean[] loops;
    /** Whether tracks may start. */
    private boolean enabled;
    /** Player of the current track, or null. */
    private Player player = null;

    /**
     * Index of the current track, or -1 for none. GameCanvas reads it to resume a looping track
     * and sets it to -1 itself to forget the track.
     */
    public int trackIndex = -1;

    /**
     * @param paths    resource path of each track
     * @param settings per-track settings rows as GameCanvas passes them ({track, 0, 0}); not used
     * @param loops    whether each track repeats
     * @param enabled  whether tracks may start
     */
    public SoundPlayer(String[] paths, int[][] settings, boolean[] loops, boolean enabled) {
        this.paths = paths;
        this.loops = loops;
        this.enabled = enabled;
    }

    /**
     * Allows or forbids starting tracks. Forbidding also stops the current track.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    /**
     * Plays track {@code effect} from the start, replacing the current track. The loops flag
     * decides whether it repeats; the callers' second argument (-1 for the looping tracks, 1 for
     * the others) says the same and is not used.
     */
    public final void playEffect(int effect, int loopCount) {
        startTrack(effect);
    }

    /**
     * Plays track {@code track} from the start, replacing the current track, and repeats it when
     * its loops flag is set.
     */
    public final void startTrack(int track) {
        if (!enabled) {
            return;
        }
        stop();
        trackIndex = track;
        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream(paths[track]), "audio/midi");
            player.realize();
            player.setLoopCount(loops[track] ? -1 : 1);
            player.start();
        } catch (Exception ex) {
            // No sound device or no such file: print and go on silently.
            ex.printStackTrace();
        }
    }

    /**
     * Plays the current track again from the start. Does nothing when there is no current track.
     */
    public final void restart() {
        if (trackIndex >= 0) {
            startTrack(trackIndex);
        }
    }

    /**
     * Stops and releases the current track. trackIndex is kept so that restart can play it again.
     */
    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            player.close();
            player = null;
        }
    }
}
