package dev.pritavan.client;

/**
 * Settings and key packing for the particle light cache.
 */
public final class ParticleLight {
    /** How many ticks a cached sample is kept before it is re-read. */
    public static final int REFRESH_TICKS = 8;

    /** Disabled via -Dstreamsreflowing.nolightcache=true. */
    public static final boolean ENABLED = !Boolean.getBoolean("pritavan.nolightcache");

    private ParticleLight() {
    }

    /** Packs the block position: x in the top 26 bits, y in the next 12, z in the low 26. */
    public static long key(final double x, final double y, final double z) {
        // Floor, not a cast, so negative coordinates land in their own block: -0.5 becomes -1.
        final long bx = (long) Math.floor(x);
        final long by = (long) Math.floor(y);
        final long bz = (long) Math.floor(z);

        // Two's-complement masks keep x and z in -33554432..33554431 and y in -2048..2047. Values
        // outside these ranges wrap and share keys.
        return (bx & 0x3FFFFFFL) << 38 | (by & 0xFFFL) << 26 | (bz & 0x3FFFFFFL);
    }
}
