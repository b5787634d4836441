import javax.microedition.midlet.MIDlet;

/** An empty MIDlet, so that tests of single classes run inside a started emulator. */
public class BlankMidlet extends MIDlet {
    protected void startApp() {}

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}
}
