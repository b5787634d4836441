/**
 * Keeps key state as bit masks between ticks. press and release take key codes and set bits
 * through maskOf. update runs once per tick, copies the current masks into the ones the queries
 * read, and clears the per-tick ones. The query methods take masks, not key codes. A key pressed
 * and released between two updates still counts, because press also sets prevHeldMask directly, so
 * isHeld sees it until the next update.
 */
public final class Input
{
    private static int pressedNow = 0;
    private static int pressedLast = 0;
    private static int pendingReleased = 0;
    private static int heldMask = 0;
    private static int prevHeldMask = 0;
    private static int holdFrames = 0;
    private static int releaseFrames = 0;

    public static void update()
    {
        // holdFrames restarts on the tick after a press. releaseFrames restarts at -1 when the
        // held set changed and counts up while any key was held.
        if (pressedLast != 0)
        {
            holdFrames = 0;
        }
        holdFrames++;

        if (prevHeldMask != heldMask)
        {
            releaseFrames = -1;
        }
        if (prevHeldMask != 0)
        {
            releaseFrames++;
        }

        prevHeldMask = heldMask;
        pressedLast = pressedNow;
        pressedNow = 0;
        pendingReleased = 0;
    }

    public static void press(int key)
    {
        pressedNow |= maskOf(key);
        prevHeldMask |= pressedNow;
        heldMask |= pressedNow;
    }

    public static void release(int key)
    {
        pendingReleased |= maskOf(key);
        heldMask &= ~pendingReleased;
    }

    public static boolean isHeld(int key)
    {
        return (prevHeldMask & key) != 0;
    }

    public static boolean wasHeld(int key)
    {
        return (pressedLast & key) != 0;
    }

    /**
     * 0x1FFFF leaves out 0x20000 (-7) and 0x40000 (-5 and 5), so those keys never make anyHeld
     * true.
     */
    public static boolean anyHeld()
    {
        return (prevHeldMask & 0x1FFFF) != 0;
    }

    public static boolean wasAnyHeld()
    {
        return pressedLast != 0;
    }

    public static void reset()
    {
        heldMask = 0;
        prevHeldMask = 0;
        pressedLast = 0;
        pressedNow = 0;
        pendingReleased = 0;
    }

    /**
     * Number keys 2, 4, 5, 6 and 8 give the same bits as the codes -1, -3, -5, -4 and -2, so one
     * mask tests either key; unknown codes give 0 and change nothing.
     */
    private static int maskOf(int key)
    {
        switch (key)
        {
            case -7:
                return 0x20000;
            case -6:
                return 0x10000;
            case -5:
                return 0x40000;
            case -4:
                return 0x8;
            case -3:
                return 0x4;
            case -2:
                return 0x2;
            case -1:
                return 0x1;
            case 49: // '1'
                return 0x20;
            case 48: // '0'
                return 0x10;
            case 51: // '3'
                return 0x80;
            case 50: // '2'
                return 0x1;
            case 53: // '5'
                return 0x40000;
            case 52: // '4'
                return 0x4;
            case 55: // '7'
                return 0x800;
            case 54: // '6'
                return 0x8;
            case 57: // '9'
                return 0x2000;
            case 56: // '8'
                return 0x2;
            case 35: // '#'
                return 0x8000;
            case 42: // '*'
                return 0x4000;
            default:
                return 0;
        }
    }
}
