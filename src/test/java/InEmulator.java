import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the emulator: the MIDlet named by the class's static MIDLET field (else Main)
 * is started, and the test class is loaded by the MIDlet's class loader, so that it sees the same
 * classes, statics and resources as the running game.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    public InEmulator(Class<?> test) throws InitializationError {
        super(loadInEmulator(test));
    }

    private static Class<?> loadInEmulator(Class<?> test) throws InitializationError {
        try {
            String midlet = "Main";
            try {
                midlet = (String) test.getField("MIDLET").get(null);
            } catch (NoSuchFieldException e) {
                // the game itself
            }
            Emulator.start(midlet);
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            String[] parentClasses = {"org.junit.Test", "org.junit.Before", "org.junit.After", "org.junit.BeforeClass",
                    "org.junit.AfterClass", "org.junit.Ignore", "org.junit.Rule", "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters", "org.junit.runner.RunWith", "InEmulator", "Emulator"};
            for (int i = 0; i < parentClasses.length; i++) {
                loader.disableClassPreporcessing(parentClasses[i]);
            }
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
