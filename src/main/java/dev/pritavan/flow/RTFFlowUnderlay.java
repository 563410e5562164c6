package dev.pritavan.flow;

/**
 * RTF flow underlay per chunk, kept separately for the client and the server
 * side: RTF's packed flow field converted to the per-column angle byte grid.
 */
public final class RTFFlowUnderlay {
    private RTFFlowUnderlay() {}

    private static final int MAX = 16_384;

    private static long key(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    private static final java.util.concurrent.ConcurrentHashMap<Long, byte[]>
            CLIENT = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.ConcurrentHashMap<Long, byte[]>
            SERVER = new java.util.concurrent.ConcurrentHashMap<>();

    private static java.util.concurrent.ConcurrentHashMap<Long, byte[]> side(boolean client) {
        return client ? CLIENT : SERVER;
    }

    // ---- converter ----

    /** Convert a 256-byte RTF packed flow field to the byte grid, or null when
     *  the input is not 256 bytes or no cell has a direction. Cells whose top
     *  three bits are zero become -1 (no flow); others map their low five bits
     *  onto the 0..255 angle range. */
    public static byte[] convert(byte[] raw) {
        if (raw == null || raw.length != 256) return null;
        byte[] out = null;
        for (int i = 0; i < 256; i++) {
            int b = raw[i] & 0xFF;
            if ((b >>> 5) == 0) {           // no direction in this cell
                if (out != null) out[i] = (byte) 0xFF;
                continue;
            }
            if (out == null) {               // lazy: stay null if NO cell has direction
                out = new byte[256];
                // Cells before the first directional one were skipped while out was null; they are
                // back-filled with -1 here.
                java.util.Arrays.fill(out, 0, i, (byte) 0xFF);
            }
            // Five bits give 32 steps of about 8: low bits 16 map to 128 (byte -128), 31 to 247. A
            // directional cell therefore never yields 0xFF, the no-flow value.
            out[i] = (byte) Math.round(((b & 31) * 255.0) / 32.0);
        }
        return out;
    }

    // ---- stores ----

    /** Whether a grid is stored for this chunk on the given side. */
    public static boolean has(boolean client, int cx, int cz) {
        return side(client).containsKey(key(cx, cz));
    }

    /** Store a byte grid; evicts an arbitrary slice once the side outgrows MAX. */
    public static void put(boolean client, int cx, int cz, byte[] grid) {
        var m = side(client);
        m.put(key(cx, cz), grid);
        if (m.size() > MAX) {
            var it = m.keySet().iterator();
            // Once over MAX, trims to MAX - MAX / 4 = 12,288 entries in iteration order.
            while (m.size() > MAX - MAX / 4 && it.hasNext()) {
                it.next(); it.remove();
            }
        }
    }

    public static void remove(boolean client, int cx, int cz) {
        side(client).remove(key(cx, cz));
    }

    public static void clearClient() { CLIENT.clear(); }
    public static void clearServer() { SERVER.clear(); }

    // ---- read ----

    /** Stored angle at a column: -1 when no grid is stored, else the grid's byte. */
    public static byte angleAt(boolean client, int x, int z) {
        byte[] g = side(client).get(key(x >> 4, z >> 4));
        // Index is x + 16·z within the chunk; & 15 keeps negatives in range, e.g. x = -1 gives
        // column 15.
        return g == null ? -1 : g[(x & 15) + ((z & 15) << 4)];
    }

    public static boolean empty() { return CLIENT.isEmpty() && SERVER.isEmpty(); }
}
