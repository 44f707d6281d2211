package PribeNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

// Encoding (the protocol leaves it free; this is the plainest one): numbers big-endian, as
// DataOutputStream writes them, and write(byte[],int,long) fills 4 bytes like the int one. A table
// (request body, session) is a u16 count and then that many key/value pairs, each a writeUTF String
// (values as String.valueOf). A page (response body) is a u16 element count and then that many tables.
// convert(String) is UTF-8; convert(byte[]) sends the finished frame as it is.
final class Util
{
    /**
     * save and load must open the same store name.
     */
    private static final String STORE = "PribeNex";
    static Font font;

    static void log(final String tag, final String msg) {
        System.out.println(new StringBuffer().append(tag).append(": ").append(msg).toString());
    }

    // Keeps the serialized session in the record store; null keeps nothing.
    static void save(final byte[] data) {
        if (data == null) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            // The session lives in record 1. RMS numbers records from 1, so the first save adds it
            // and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception ex) {
            // A failed save is only printed, and the stored copy stays as it was.
            ex.printStackTrace();
        }
        finally {
            close(store);
        }
    }

    // The session saved by save(), or null when there is none.
    static Hashtable load() {
        RecordStore store = null;
        try {
            // false means that with no store yet this throws, and load returns null rather than
            // creating a store.
            store = RecordStore.openRecordStore(STORE, false);
            return readTable(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        }
        catch (Exception ex) {
            // Any failure means no saved session, whether the record is missing or the table does
            // not read.
            return null;
        }
        finally {
            close(store);
        }
    }

    private static void close(final RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // null for no table: the request then goes out as a GET with no body.
    static byte[] serialize(final Hashtable table) {
        if (table == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // The count is a u16, so a table must hold at most 65535 entries to read back the
            // same.
            out.writeShort(table.size());
            final Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                final Object key = keys.nextElement();
                // writeUTF takes strings of at most 65535 encoded bytes. A longer one throws, and
                // the whole table serializes to null.
                out.writeUTF(String.valueOf(key));
                out.writeUTF(String.valueOf(table.get(key)));
            }
            out.close();
            return bytes.toByteArray();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // The elements of a page, or null when the data is not a page.
    static Hashtable[] parse(final byte[] data) {
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Empty or short data ends in an EOFException and so returns null. Bytes after the
            // last table are not read.
            final Hashtable[] page = new Hashtable[in.readUnsignedShort()];
            for (int i = 0; i < page.length; ++i) {
                page[i] = readTable(in);
            }
            return page;
        }
        catch (IOException ex) {
            return null;
        }
    }

    private static Hashtable readTable(final DataInputStream in) throws IOException {
        final int n = in.readUnsignedShort();
        final Hashtable table = new Hashtable(n);
        for (int i = 0; i < n; ++i) {
            final String key = in.readUTF();
            // A repeated key keeps the last value read.
            table.put(key, in.readUTF());
        }
        return table;
    }

    // Hands an outside address to the phone's browser.
    static void openUrl(final String url) {
        try {
            // A refused request is only printed. PribeNexApp.instance must be set before this is
            // called.
            PribeNexApp.instance.midlet.platformRequest(url);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static byte[] convert(final String s) {
        try {
            return s.getBytes("UTF-8");
        }
        catch (Exception ex) {
            // This falls back to the platform's default encoding if UTF-8 is refused.
            return s.getBytes();
        }
    }

    static byte[] convert(final byte[] frame) {
        return frame;
    }

    static void write(final byte[] b, final int offset, final int value) {
        // The high byte comes first, so 258 writes 0, 0, 1, 2.
        b[offset] = (byte)(value >>> 24);
        b[offset + 1] = (byte)(value >>> 16);
        b[offset + 2] = (byte)(value >>> 8);
        b[offset + 3] = (byte)value;
    }

    static void write(final byte[] b, final int offset, final short value) {
        b[offset] = (byte)(value >>> 8);
        b[offset + 1] = (byte)value;
    }

    static void write(final byte[] b, final int offset, final long value) {
        // Only the low 32 bits are written, so 4294967301 (2^32 + 5) writes as 0, 0, 0, 5.
        write(b, offset, (int)value);
    }

    static void write(final byte[] b, final int offset, final byte[] src, final int length) {
        // This copies from the start of src, so b needs room up to offset + length.
        System.arraycopy(src, 0, b, offset, length);
    }
}
