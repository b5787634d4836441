import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts a MIDlet in this JVM in MicroEmulator without a window (RMS in memory, 320x240 device, the JAD), and drives it. */
public final class Emulator {
    private Emulator() {}

    public static void start(String midlet) {
        Headless.main(new String[] {"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                "--device", "device/device.xml", midlet, "--propertiesjad", "target/game.jad"});
    }

    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key, then lets the game paint a few frames. */
    public static void tap(int keyCode) throws InterruptedException {
        press(keyCode);
        Thread.sleep(100);
        release(keyCode);
        Thread.sleep(300);
    }

    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /** Gives the display a new size, as turning the phone does, and tells the current screen. */
    public static void resize(int width, int height) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        display.setDisplayPaintable(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    /** Reads a field, private ones too, of an object, or a static field when target is a Class. */
    public static Object field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    /** Waits up to 10 s until the field holds the value. */
    public static void waitFor(Object target, String name, Object value) throws Exception {
        for (int i = 0; i < 100 && !value.equals(field(target, name)); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * From the start to the main menu: waits out the logo, picks English, answers the sound prompt
     * with BACK (music off), passes the splash and lets the menu slide in. gameCanvas is the game's
     * GameCanvas class.
     */
    public static void toMainMenu(Class<?> gameCanvas) throws Exception {
        waitFor(gameCanvas, "phase", Integer.valueOf(3));
        tap(-6);
        tap(-7);
        tap(-5);
        Thread.sleep(1500);
    }

    /** In the main menu, moves the cursor to the item, one press per item, and selects it with FIRE. */
    public static void openMenuItem(Class<?> gameCanvas, int item) throws Exception {
        for (int i = 0; i < 8 && ((Integer) field(gameCanvas, "menuIndex")).intValue() != item; i++) {
            tap(((Integer) field(gameCanvas, "menuIndex")).intValue() < item ? -2 : -1);
        }
        tap(-5);
    }

    /**
     * Counts the pixels of colour rgb in the rectangle, on a frame the game has finished drawing:
     * the screen is read until two reads a few milliseconds apart are the same.
     */
    public static int count(int rgb, int x, int y, int width, int height) throws InterruptedException {
        int[] last = pixels();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(3);
            int[] now = pixels();
            if (Arrays.equals(last, now)) {
                break;
            }
            last = now;
        }
        int n = 0;
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                if ((last[j * 320 + i] & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    private static int[] pixels() {
        return screen().getRGB(0, 0, 320, 240, null, 0, 320);
    }

    /** Waits up to two seconds for the emulator to destroy the MIDlet (after notifyDestroyed); tells whether it did. */
    public static boolean destroyed(MIDlet midlet) throws InterruptedException {
        for (int i = 0; i < 20 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(100);
        }
        return MIDletBridge.getMIDletContext(midlet) == null;
    }
}
