/*
 * Named save slots kept in the record store "store2". install copies the stream opened from path
 * into the store: a descriptor goes in record 1 and one record per slot goes from record 2 on.
 * open reads the descriptor's slot table into static state, and the constructor searches that
 * table by name. A slot is then used by calling load, openInput or openOutput, and finally save,
 * which writes the output back into the cached record and drops the cache.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveSlot {
    private String name;
    private int index;
    private ByteArrayOutputStream buffer;
    /**
     * Static, so all slots share one open store and one table.
     */
    private static RecordStore store = null;
    private static int recordCount;
    private static int dataSize;
    /**
     * Slot table; each entry is a UTF name, an int and a short size.
     */
    private static byte header[];
    /**
     * Cached record bytes per slot, filled by load and cleared by save.
     */
    private static byte records[][];

    public SaveSlot(String name)
            throws Exception {
        this.name = name;
        index = 0;
        buffer = null;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
                header));
        // An unknown name keeps index 0.
        for (int i = 0; i < recordCount; i++) {
            if (stream.readUTF().equals(this.name)) {
                stream.readInt();
                stream.readShort();
                index = i;
                break;
            }
            // Skips the int and short of a non-matching entry.
            stream.skip(6L);
        }

        stream.close();
    }

    public final void load() throws Exception {
        // Slot i lives in record i + 2, because record 1 holds the descriptor.
        records[index] = store.getRecord(index + 2);
    }

    public final void save() throws Exception {
        if (records[index] != null) {
            if (buffer != null) {
                byte[] bytes;
                // The record keeps its length: shorter output leaves the old tail bytes in place,
                // and longer output is cut off.
                for (int count = Math.min((bytes = buffer.toByteArray()).length, records[index].length); --count >= 0;)
                    records[index][count] = bytes[count];

                store.setRecord(index + 2, records[index], 0,
                        records[index].length);
                buffer = null;
            }
            // The cache is dropped even when nothing was written, so load is needed before the
            // next openInput.
            records[index] = null;
        }
    }

    public final DataInputStream openInput() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(records[index]));
    }

    public final DataOutputStream openOutput() throws Exception {
        return new DataOutputStream(buffer = new ByteArrayOutputStream());
    }

    public static boolean hasSavedData() throws Exception {
        try {
            openStore(false);
            try {
                // Any failure, including a missing store, reports no saved data.
                if (store.getNumRecords() > 1)
                    return new String(store.getRecord(1), 0, 5).equals("MFS00");
            } finally {
                closeStore();
            }
        } catch (Exception _ex) {
        }
        return false;
    }

    public static void install(String path) throws Exception {
        openStore(true);
        int numRecords = store.getNumRecords();
        DataInputStream stream;
        (stream = Rand.openStream(path)).skip(5L);
        recordCount = stream.readShort();
        dataSize = stream.readShort();
        header = new byte[stream.readShort()];
        stream.readFully(header);
        stream.close();
        DataInputStream stream1 = Rand.openStream(path);
        // The first dataSize bytes of the stream become the descriptor record.
        byte bs[] = new byte[dataSize];
        stream1.readFully(bs);
        if (numRecords == 0)
            store.addRecord(new byte[5], 0, 5);
        DataInputStream stream2 = new DataInputStream(new ByteArrayInputStream(
                header));
        for (int i = 0; i < recordCount; i++) {
            stream2.readUTF();
            stream2.readInt();
            byte[] bs1 = new byte[stream2.readShort()];
            stream1.readFully(bs1);
            if (i > 0)
                Rand.sleep(1000L);
            // With ids assigned in order from 1, record i + 2 exists when the store already held
            // more than i + 1 records.
            if (1 + i < numRecords)
                store.setRecord(i + 2, bs1, 0, bs1.length);
            else
                store.addRecord(bs1, 0, bs1.length);
        }

        stream2.close();
        // The descriptor is written only after every slot record.
        store.setRecord(1, bs, 0, bs.length);
        stream1.close();
        closeStore();
    }

    public static void open() throws Exception {
        openStore(false);
        DataInputStream stream;
        (stream = new DataInputStream(new ByteArrayInputStream(store
                .getRecord(1)))).skip(5L);
        recordCount = stream.readShort();
        dataSize = stream.readShort();
        header = new byte[stream.readShort()];
        // The store stays open so that load and save can use it.
        records = new byte[recordCount][];
        stream.readFully(header);
        stream.close();
    }

    private static void openStore(boolean create) throws Exception {
        store = RecordStore.openRecordStore("store2", create);
    }

    private static void closeStore() {
        try {
            store.closeRecordStore();
            store = null;
            return;
        } catch (Exception _ex) {
            return;
        }
    }
}
