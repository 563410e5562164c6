package dev.pritavan.core.diag;

/**
 * Rough memory sizing for large working structures, assuming a HotSpot layout with compressed
 * headers and 8-byte alignment.
 */
public final class MemBytes {

    private MemBytes() {
    }

    /**
     * Rounds up to the 8-byte object alignment.
     */
    public static long align(long raw) {
        // Adding 7 and clearing the low three bits rounds up, so 17 becomes 24 and 16 stays 16.
        return (raw + 7) & ~7L;
    }

    /**
     * A primitive array: 16-byte header, elements, alignment.
     */
    public static long array(long length, int elementBytes) {
        return align(16 + length * elementBytes);
    }

    /**
     * A typical object: 12-byte compressed header, fields, alignment.
     */
    public static long object(int fieldBytes) {
        return align(12 + fieldBytes);
    }

    /**
     * A java.util.HashMap holding the given number of entries: 48 bytes per node, plus a table of
     * 4-byte slots sized at 1.34 slots per entry plus 16.
     */
    public static long hashMapNodes(long entries) {
        // With 100 entries, the table has 150 slots and costs 616 bytes, and the nodes cost 4800,
        // for 5416 in all.
        final long table = (long) (entries * 1.34) + 16;
        return entries * 48 + array(table, 4);
    }

}
