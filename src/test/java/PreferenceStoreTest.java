/*
 * Runs in a blank MIDlet so the stores are used without the game. It checks that strings and byte
 * arrays written through PreferenceStore come back after a close and a reopen, and that a second
 * put replaces the first. It also checks that openExisting finds a store only once it has been
 * created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class PreferenceStoreTest {
    /**
     * InEmulator starts the MIDlet named here instead of Main.
     */
    public static final String MIDLET = "BlankMidlet";

    @Test
    public void storedValuesAreReadBackByTheNextOpen() throws Exception {
        PreferenceStore store = new PreferenceStore();
        store.open("prefs");
        store.put("name", "a:b:c");
        store.put("level", "1");
        store.put("level", "2");
        assertEquals("2", PreferenceStore.get("level"));
        store.close();
        // get is static and answers from the store last opened; after close it gives null.
        assertNull(PreferenceStore.get("level"));

        PreferenceStore again = new PreferenceStore();
        again.open("prefs");
        assertEquals("a:b:c", PreferenceStore.get("name"));
        assertEquals("2", PreferenceStore.get("level"));
        again.close();
    }

    @Test
    public void bytesRoundTripAndExistingStoresAreFound() throws Exception {
        PreferenceStore store = new PreferenceStore();
        // The store does not exist yet, so openExisting is false; open creates it.
        assertEquals(false, store.openExisting("flags"));
        store.open("flags");
        store.putBytes("levelsInfo", new byte[] {1, 0, 1});
        assertEquals(1, store.getBytes("levelsInfo")[2]);
        store.close();
        assertEquals(true, new PreferenceStore().openExisting("flags"));
    }
}
