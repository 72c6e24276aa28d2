package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

/**
 * Record of NUL-terminated UTF-8 fields: name, title, unread count, note, then repeating
 * three-field entries whose first field is a numeric stamp.
 */
public final class Conversation {
    public String name;
    public String title;
    public int unread;
    public String note;
    public Vector entries;
    public long maxStamp;
    public long minStamp;
    public boolean parsed;

    public int recordId;

    static {
        MultiME.classLoaded("cb");
    }

    public Conversation() {
        note = "";
    }

    public final boolean parse(byte[] data, int recordId) throws Exception {
        // Bytes after the last NUL are ignored. Non-numeric unread counts or stamps throw out of
        // parse. maxStamp and minStamp are not reset, and start at 0 for a new record.
        int offset = 0;
        this.recordId = recordId;
        entries = new Vector();
        String[] row = null;
        int fieldIdx = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                int len = i - offset;
                byte[] bytes = new byte[len];
                System.arraycopy(data, offset, bytes, 0, bytes.length);
                String str = new String(bytes, "UTF-8");

                if (fieldIdx >= 4) {
                    if (fieldIdx % 3 == 0) {
                        if (row != null) {
                            entries.addElement(row);
                        }
                        row = new String[3];
                    }
                    row[(fieldIdx % 3)] = str;
                    if (fieldIdx % 3 == 0) {
                        long stamp = Long.parseLong(row[0]);
                        if (stamp > maxStamp) maxStamp = stamp;
                        if (stamp < minStamp) minStamp = stamp;
                    }
                } else if (fieldIdx == 0) {
                    name = str;
                } else if (fieldIdx == 1) {
                    title = str;
                } else if (fieldIdx == 2) {
                    unread = Integer.parseInt(str);
                } else if (fieldIdx == 3) {
                    note = str;
                    // Jumping to 5, then incrementing to 6, makes entry fields count 6, 7, 8...,
                    // so % 3 gives slots 0, 1, 2 starting with the stamp.
                    fieldIdx = 5;
                }

                offset = i + 1;
                fieldIdx++;
            }
        }
        if (row != null) {
            entries.addElement(row);
        }
        parsed = true;
        return true;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream baos = null;
        try {
            // Serialize name, title, unread and note, then every field of each entry, all NUL-terminated
			baos = new ByteArrayOutputStream();
			baos.write(name.getBytes("UTF-8"));
			baos.write(0);
			baos.write(title.getBytes("UTF-8"));
			baos.write(0);
			baos.write(String.valueOf(unread).getBytes("UTF-8"));
			baos.write(0);
			baos.write(note.getBytes("UTF-8"));
			baos.write(0);
            // Keep at most the last 22 entries
            while (entries.size() > 22) {
                entries.removeElementAt(0);
            }
            for (int i = 0; i < entries.size(); i++) {
                String[] entry = (String[])entries.elementAt(i);
                for (int j = 0; j < entry.length; j++) {
                    baos.write(entry[j].getBytes("UTF-8"));
                    baos.write(0);
                }
            }
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try { if (baos != null) baos.close(); } catch (IOException e) {}
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cb");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
