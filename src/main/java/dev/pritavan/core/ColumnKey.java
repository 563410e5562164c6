package dev.pritavan.core;

/**
 * One packed, mixed 64-bit key that is a pure function of the column
 * coordinates. Shared (via {@link #of}) so that every caller packs and
 * mixes a pair the same way.
 */
public final class ColumnKey {
    private ColumnKey() {
    }

    public static long of(final int x, final int z) {
        return mix(pack(x, z));
    }

    public static long pack(final int x, final int z) {
        // Masking z to 32 bits keeps its sign extension from flipping x's bits, so distinct pairs
        // always pack to distinct keys.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * The xor-shifts and multiplies carry high bits into low ones, so a low-bit mask of the result
     * depends on both coordinates.
     */
    public static long mix(final long h0) {
        long h = h0;
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return h ^ (h >>> 33);
    }
}
