import java.awt.image.BufferedImage;
import java.io.File;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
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
}
