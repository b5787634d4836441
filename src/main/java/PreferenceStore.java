/*
 * Keeps string settings in an RMS record store, each record written as storeName, a colon, the
 * key, a colon and the value. open creates or opens the store and loads every record into a static
 * Hashtable shared by all instances. get reads only that table, while put updates both the table
 * and the store. open must run before put, which uses the record store and the table. close closes
 * the store and drops the table, after which get returns null until a new instance recreates it.
 */
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PreferenceStore
{
  private RecordStore recordStore;
  private String storeName;
  private boolean opened = false;
  private static Hashtable entries;

  public PreferenceStore()
  {
    // The table is shared: a new instance keeps what another instance has loaded.
    if (entries == null)
      entries = new Hashtable();
  }

  public final void open(String name)
    throws RecordStoreException
  {
    // A second open returns without reloading, even when given another name.
    if (this.opened)
      return;

    this.storeName = name;
    this.recordStore = RecordStore.openRecordStore(name, true);
    this.opened = true;

    RecordEnumeration records = this.recordStore.enumerateRecords(null, null, true);

    byte[] data = null;
    int recordId = 0;
    int firstColon = 0;
    int secondColon = 0;
    String value = null;
    while (records.hasNextElement()) {
      recordId = records.nextRecordId();

      data = this.recordStore.getRecord(recordId);
      String record = new String(data);
      if (entries == null) {
        entries = new Hashtable();
      }
      firstColon = record.indexOf(":");
      secondColon = record.indexOf(":", firstColon + 1);

      // The key lies between the first two colons and the value is the rest, so "s:sound:on:1"
      // loads key "sound" with value "on:1". A key holding a colon does not survive a reload: key
      // "a:b" with value "v" is written "s:a:b:v" and returns as key "a", value "b:v". Records
      // with any prefix are loaded, and one lacking a non-empty prefix and two colons aborts the
      // load.
      if ((firstColon > 0) && (secondColon > firstColon)) {
        String key = record.substring(firstColon + 1, secondColon);
        value = record.substring(secondColon + 1, record.length());
        entries.put(key, value);
      } else
        throw new RecordStoreNotFoundException("Error record item:" + record);
    }
    records.destroy();
  }

  /**
   * Tells whether the store exists: opens it without creating and closes it again. It does not
   * set opened or load entries.
   */
  public final boolean openExisting(String name)
  {
    try {
      this.recordStore =
        RecordStore.openRecordStore(name, false);
      this.recordStore.closeRecordStore();
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public final void close()
  {
    if (this.opened)
      try
      {
        this.recordStore.closeRecordStore();
        this.recordStore = null;
        this.opened = false;
        if (entries != null) {
          entries.clear();
        }
        entries = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  /**
   * An existing key rewrites the first record holding it. A key with no record in this store
   * appends one. Both use this instance's storeName as prefix.
   */
  public final void put(String key, String value)
    throws RecordStoreException
  {
    // Only keys already in the table search the store for a record to rewrite.
    if (entries.containsKey(key))
    {
      entries.put(key, value);

      RecordEnumeration records = this.recordStore.enumerateRecords(null, null, true);

      byte[] data = null;
      int recordId = 0;
      int firstColon = 0;
      int secondColon = 0;
      String record = null;
      while (records.hasNextElement()) {
        recordId = records.nextRecordId();

        data = this.recordStore.getRecord(recordId);
        record = new String(data);

        firstColon = record.indexOf(":");
        secondColon = record.indexOf(":", firstColon + 1);
        if ((firstColon <= 0) || (secondColon <= firstColon)) {
          throw new RecordStoreNotFoundException("Error record item:" + record);
        }
        String recordKey = record.substring(firstColon + 1, secondColon);
        if (key.equals(recordKey)) {
          record = this.storeName + ":" + key + ":" + value;
          data = record.getBytes();
          this.recordStore.setRecord(recordId, data, 0, data.length);
          records.destroy();
          return;
        }
      }
      records.destroy();
    }
    String record = this.storeName + ":" + key + ":" + value;
    this.recordStore.addRecord(record.getBytes(), 0, record.getBytes().length);
    entries.put(key, value);
  }

  public static String get(String key)
  {
    try {
      return (String)entries.get(key);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public final void putBytes(String key, byte[] data)
    throws RecordStoreException
  {
    // The bytes pass through a String built with the platform default encoding, and getBytes
    // converts back the same way.
    put(key, new String(data));
  }

  public final byte[] getBytes(String key) {
    byte[] data = null;
    String value;
    if ((value = get(key)) != null) {
      data = value.getBytes();
    }
    return data;
  }
}
