package dev.pritavan.core.math;

/**
 * Counter-based integer hashing to values in [0, 1). It is a counter mixer, not a stateful
 * generator, so any value can be computed independently of any other from its inputs alone.
 */
public final class Hashing {

    private Hashing() {
    }

    // 64-bit mixing constants (SplitMix64's finalizer weights).
    private static final long mixOne = -4658895280553007687L;
    private static final long mixTwo = -7723592293110705685L;

    // Per axis hashing constants, distinct odd 64 bit values.
    private static final long multiplierOne = -7046029254386353131L;
    private static final long multiplierTwo = -3335678366873096957L;
    private static final long multiplierThree = -6884282663029611473L;

    // Final quad term constant.
    private static final long multiplierFour = -1800455987208640293L;

    /**
     * Avalanche mix: two xor-shift and multiply folds and a final xor-shift, so a change anywhere in
     * the input reaches the whole output.
     */
    public static long mix(long x) {
        // mix(0) is 0, so hash(0, 0, 0) is 0 and unit(0, 0, 0) is 0.0.
        x = (x ^ (x >>> 30)) * mixOne;
        x = (x ^ (x >>> 27)) * mixTwo;
        return x ^ (x >>> 31);
    }

    /**
     * 3d counter: the coordinates are weighted, combined and mixed.
     */
    public static long hash(long a, long b, long c) {
        // Distinct odd multipliers weight each axis before the xor, so swapping a and b changes
        // the result. Multiplying by an odd value is a bijection modulo 2^64.
        return mix(mix(mix(a * multiplierOne ^ b * multiplierTwo) ^ c * multiplierThree));
    }

    /**
     * 4d counter: the 3d hash with the fourth coordinate folded in and mixed once more.
     */
    public static long hash(long a, long b, long c, long d) {
        // d enters only after the 3d hash is fully mixed, and the outer mix spreads it across all
        // bits.
        return mix(hash(a, b, c) ^ d * multiplierFour);
    }

    /**
     * Maps a hash value onto [0, 1) by taking its top 53 bits as the fraction.
     */
    public static double toUnit(long z) {
        // 64 - 11 = 53 bits fill a double's mantissa exactly, so every result is exact. The
        // largest is (2^53 - 1) / 2^53, which is below 1.
        return (z >>> 11) * 0x1.0p-53;
    }

    /**
     * Uniform [0, 1) from a 3d counter.
     */
    public static double unit(long a, long b, long c) {
        return toUnit(hash(a, b, c));
    }

    /**
     * Uniform [0, 1) from a 4d counter.
     */
    public static double unit(long a, long b, long c, long d) {
        return toUnit(hash(a, b, c, d));
    }
}
