/*
 * Stores a 3-bit status for each message index in a sparse map of BitSets, grouping indices eight
 * to a block keyed by index / 8. setStatus creates a block on first use, pre-filled so every slot
 * reads status 4, and getStatus also reports 4 for any index whose block is absent. remove marks
 * an index 7 and drops its block once all eight slots hold 7, so those indices then read as not
 * loaded again.
 */
package pelvibex.jms.gms.qgms.def5.util;

import pelvibex.jms.gms.qgms.IQGMSConstants;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;

public class QGMSBitSet implements Serializable, IQGMSConstants {
    /**
     * Returned by getStatus when an index has no block; it is also the status initPattern gives
     * each slot of a new block.
     */
    public static byte QGMS_STATUS_NOT_FOUND = 4 /*00000100*/;

    /**
     * Maps a Long block key (index / 8) to a BitSet holding eight 3-bit slots in bits 1 to 24; bit
     * 0 is never used.
     */
    private Hashtable blocks = null;


    /**
     * Indices 0 to 7 fill block 0 and index 8 opens block 1; removing all nine drops block 0, but
     * block 1 stays because its other seven slots still hold 4.
     */
    public static void main(String[] args) {
        QGMSBitSet lb = new QGMSBitSet();
        int range = 9;
        for (long i = 0; i < range; i++) {
            lb.setStatus(i, (byte) 1);
            System.out.println(lb);
        }

        for (long i = 0; i < range; i++) {
            lb.remove(i);
            System.out.println(lb);
        }
    }

    public byte getStatus(long gmsIndex) {
        Long blockKey = blockKey(gmsIndex);
        int bitOffset = bitOffset(gmsIndex);

        BitSet currentBlock = (BitSet) blocks.get(blockKey);

        if (currentBlock == null) return QGMS_STATUS_NOT_FOUND;

        // The three bits carry weights 1, 2 and 4; for example, index 9 is in block 1 at offset 4,
        // so bits 4, 5 and 6 give the status.
        boolean firstBit = currentBlock.get(bitOffset);
        boolean secondBit = currentBlock.get(bitOffset + 1);
        boolean thirdBit = currentBlock.get(bitOffset + 2);

        byte result = (byte) 0;
        if (firstBit) result = (byte) (result | 1);
        if (secondBit) result = (byte) (result | 2);
        if (thirdBit) result = (byte) (result | 4);

        return result;
    }

    public String getStatusAsString(long gmsIndex) {
        byte status = getStatus(gmsIndex);
        // Statuses 3, 5 and 6 have no name and fall through to ERROR STATUS.
        if (status == 7) return "DELETED     ";
        else if (status == 1) return "DELIVERED   ";
        else if (status == 2) return "ROLLEDBACK   ";
        else if (status == QGMS_STATUS_NOT_FOUND) return "NOT LOADED  ";
        else if (status == 0) return "UNDELIVERED ";

        return "ERROR STATUS";
    }

    public void setStatus(long gmsIndex, byte status) {
        // Only 0 to 7 fit in the three bits of a slot.
        if (status < 0 || status > 7)
            throw new IllegalArgumentException("Invalid message status " + status + " for index " + gmsIndex);

        Long blockKey = blockKey(gmsIndex);
        int bitOffset = bitOffset(gmsIndex);

        BitSet currentBlock = (BitSet) blocks.get(blockKey);

        if (currentBlock == null) {
            currentBlock = new BitSet(24);
            initPattern(currentBlock);
            blocks.put(blockKey, currentBlock);
        }

        currentBlock.set(bitOffset, hasStatusBit(0, status));
        currentBlock.set(bitOffset + 1, hasStatusBit(1, status));
        currentBlock.set(bitOffset + 2, hasStatusBit(2, status));
    }

    /**
     * Counts blocks, not indices, and each block covers up to eight indices.
     */
    public int size() {
        if (blocks.size() > 0) {
            return blocks.size();
        }
        return 0;
    }

    public void remove(long messageIndex) {
        setStatus(messageIndex, (byte) 7);

        //check if all messages in the block were removed
        // if yes delete the block
        Long blockKey = blockKey(messageIndex);
        BitSet currentBlock = (BitSet) blocks.get(blockKey);
        if (currentBlock == null) return;

        // nextClearBit(1) is 25 only when bits 1 to 24 are all set, which means every slot in the
        // block holds status 7.
        if (currentBlock.nextClearBit(1) == 25) {
            blocks.remove(blockKey);
        }
    }

    public void removeRange(long startIndex, long endIndex) {
        for (long i = startIndex; i <= endIndex; i++) {
            remove(i);
        }
    }

    public void clear() {
        blocks.clear();
    }

    public String toString() {
        if (blocks == null) return "No Messages";
        StringBuffer buffer = new StringBuffer();
        // Hashtable enumeration order is not index order, so blocks can print in any order.
        Enumeration enumeration = blocks.keys();
        while (enumeration.hasMoreElements()) {
            Long blockKey = (Long) enumeration.nextElement();
            for (int i = 0; i < 8; i++) {
                long key = blockKey.longValue() * 8 + i;
                buffer.append("\n\t").append(key).append(" -> ").append(getStatusAsString(key)).append(", ");
            }
        }
        return buffer.toString();
    }

    private void initPattern(BitSet currentBlock) {
        currentBlock.clear();
        // Setting bits 3, 6, ..., 24 sets the third bit of each slot, so every slot starts at
        // status 4.
        for (int i = 1; i <= 24; i++) {
            if (i % 3 == 0)
                currentBlock.set(i, true);
        }
        return;
    }

    private Long blockKey(long messageIndex) {
        return new Long(messageIndex / 8);
    }

    // each index in a block uses 3 status bits, starting at bit 1
    private int bitOffset(long gmsIndex) {
        // For example, index 13 gives (13 % 8) * 3 + 1 = 16, so its status uses bits 16 to 18.
        return (((int) ((gmsIndex % 8) * 3)) + 1);
    }

    private boolean hasStatusBit(int position, byte value) {
        switch (position) {
            case 0:
                return (value & 1) == 1;
            case 1:
                return (value & 2) == 2;
            case 2:
                return (value & 4) == 4;
            default:
                return false;
        }
    }

    public QGMSBitSet() {
        blocks = new Hashtable();
    }
}
