/*
 * Holds a set of 4-byte ids, stored as big-endian ints in insertion order, which Simple XML writes
 * as id elements under an ids root. getNextId walks the list with a cursor that reset rewinds.
 */
package it.zenralor.app.files;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ids")
public class IdHolder {

    @ElementList(inline = true, entry = "id")
    private ArrayList<Integer> container;
    /**
     * Index of the id that getNextId returns next.
     */
    int pointer = 0;
    /**
     * Set by every addId call, even one that adds a duplicate or throws.
     */
    boolean changed;

    public IdHolder() {
        container = new ArrayList<Integer>();
    }

    /**
     * Example: {0x00, 0x00, 0x01, 0x02} packs to 258; an id already present is not added and the
     * call returns false.
     */
    public boolean addId(byte[] id) {
        changed = true;
        if (id == null || id.length != 4)
            throw new IllegalArgumentException("Invalid id passed to addId() " + Arrays.toString(id));
        boolean added = true;
        int toAdd = pack(id);
        if (!container.contains(toAdd))
            container.add(toAdd);
        else
            added = false;

        return added;
    }

    /**
     * Returns null once the cursor has passed the last id.
     */
    public byte[] getNextId() {
        if (pointer < container.size()) {
            byte[] result = unpack(container.get(pointer));
            pointer++;
            return result;
        } else {
            return null;
        }
    }

    public boolean hasChanged() {
        return changed;
    }

    private int pack(byte[] in) {
        return ByteBuffer.wrap(in).getInt();
    }

    private byte[] unpack(int in) {
        return ByteBuffer.allocate(4).putInt(in).array();
    }

    public void reset() {
        pointer = 0;
    }
}
