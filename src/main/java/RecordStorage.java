/*
 * Keeps string key-value pairs in an RMS record store, one record per pair encoded as
 * storeName:key:value text. open reads every record into the static cache, and from then on all
 * getters read only the cache. setString updates the cache and rewrites the matching record, or
 * appends a new one for a new key. open must run before reads or writes, and close clears and
 * drops the cache.
 */
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {

    private String storeName;
    private boolean open = false;
    private RecordStore store;
    private static String currentStore;
    /**
     * Static, yet replaced by each constructor call, so all instances share whichever table was
     * created last.
     */
    private static Hashtable cache;

    public RecordStorage() {
        this.cache = new Hashtable();
    }

    public void onData(byte[] data) {

    }

    public void addEntry(String key, String value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
        String record = storeName + ":" + key + ":" + value;
        this.store.addRecord(record.getBytes(), 0, record.getBytes().length);
        cache.put(key, value);
    }

    public void close() {
        if (this.open) {
            try {
                this.store.closeRecordStore();
                this.store = null;
                this.open = false;

                if (this.cache != null) {
                    this.cache.clear();
                }

                this.cache = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is the text between the first and second colons; a first colon at index 0 (empty
     * store name) or a missing second colon raises RecordStoreNotFoundException.
     */
    private String parseKey(String line) throws RecordStoreNotFoundException {
        int from = line.indexOf(":");
        int to = line.indexOf(":", from + 1);

        if (from > 0 && to > from) {
            return line.substring(from + 1, to);
        }

        throw new RecordStoreNotFoundException("Error record item:" + line.getClass());
    }

    public String getString(String key) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        String res = null;
        try {
            res = (String) cache.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns def when the key is absent or its value is not a decimal integer.
     */
    public int getInt(String key, int def) {
        int value = 0;

        try {
            if (cache.get(key) == null) {
                value = def;
            } else {
                value = Integer.parseInt((String) cache.get(key));
            }
        } catch (Exception e) {
            value = def;
        }

        return value;
    }

    public byte[] getBytes(String key) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] value = null;
        String str = getString(key);

        if (str != null) {
            // Converted with the platform default encoding.
            value = str.getBytes();
        }

        return value;
    }

    private String loadEntry(String line) throws RecordStoreNotFoundException {
        int from = line.indexOf(":");
        int to = line.indexOf(":", from + 1);

        if (from > 0 && to > from) {
            String key = line.substring(from + 1, to);
            // Everything after the second colon is the value, so values may contain colons; a
            // later record with the same key overwrites the cached value.
            String value = line.substring(to + 1, line.length());

            cache.put(key, value);
            return key;
        }

        throw new RecordStoreNotFoundException("Error record item:" + line.getClass());
    }

    // 判断记录数据是否以当前存储名开头
    public boolean isOwnedBy(byte[] data) {
        String text = new String(data);
        return text.startsWith(currentStore);
    }

    /**
     * Calling open again before close does nothing, even with another name.
     */
    public void open(String storeName) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        if (this.open) {
            return;
        }
        this.storeName = storeName;
        this.store = RecordStore.openRecordStore(storeName, true);
        this.open = true;
        currentStore = storeName;

        int id = 0;
        RecordEnumeration re = this.store.enumerateRecords(null, null, true);
        while (re.hasNextElement()) {
            id = re.nextRecordId();
            loadEntry(new String(this.store.getRecord(id)));
        }
        re.destroy();
    }

    /**
     * Only replaces the store handle; the open flag, storeName, currentStore and the cache stay
     * unchanged.
     */
    public void openStore(String name) throws Exception {
        this.store = RecordStore.openRecordStore(name, true);
    }

    public void setString(String key, String value) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreFullException, RecordStoreException {
        // If the key is cached but no record carries it, only the cache changes.
        if (cache.containsKey(key)) {
            cache.put(key, value);
            RecordEnumeration re = this.store.enumerateRecords(null, null, true);
            int id = 0;

            while (re.hasNextElement()) {
                id = re.nextRecordId();
                if (key.equals(parseKey(new String(this.store.getRecord(id))))) {
                    // The whole record is rewritten with the current storeName prefix.
                    String record = storeName + ":" + key + ":" + value;
                    byte[] bytes = record.getBytes();
                    this.store.setRecord(id, bytes, 0, bytes.length);
                    re.destroy();
                    return;
                }
            }
            re.destroy();
        } else {
            addEntry(key, value);
        }
    }

    public void setBytes(String key, byte[] value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
        // Bytes become text with the default encoding before being stored.
        setString(key, new String(value));
    }
}
