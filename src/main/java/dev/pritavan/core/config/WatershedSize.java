package dev.pritavan.core.config;

import java.util.Locale;

/**
 * How big a watershed is, in blocks. A preset name from a config written before the size took over
 * is still accepted and translated (See {@link #formerPresetBlocks}).
 */
public enum WatershedSize {

    /** The smallest size, and what the former POTATO preset collected. */
    BLOCKS_512(512),

    BLOCKS_768(768),

    /** What the former HIGH preset collected. */
    BLOCKS_1024(1024),

    /** What the former EXTREME preset collected. */
    BLOCKS_1536(1536),

    /** What the former MAX preset collected (See {@link #formerPresetBlocks}). */
    BLOCKS_2048(2048),

    BLOCKS_4096(4096),

    BLOCKS_8192(8192);

    /** What ships as the default, and what an unrecognized or absent value reads as. */
    public static final WatershedSize DEFAULT = BLOCKS_768;

    private final int blockCount;

    WatershedSize(int blockCount) {
        this.blockCount = blockCount;
    }

    public int blocks() {
        return this.blockCount;
    }

    /**
     * The size whose block count is nearest, rounding a hand-edited value to the available sizes.
     * Zero or negative values read as {@link #DEFAULT}.
     */
    public static WatershedSize nearest(int blocks) {
        if (blocks <= 0) {
            return DEFAULT;
        }
        // Starting from DEFAULT does not bias the result: the first size always beats MAX_VALUE.
        // The strict < sends a tie to the smaller size, so 640 (128 from both 512 and 768) reads
        // as BLOCKS_512.
        WatershedSize best = DEFAULT;
        int bestDelta = Integer.MAX_VALUE;
        for (WatershedSize size : values()) {
            final int delta = Math.abs(size.blocks() - blocks);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = size;
            }
        }
        return best;
    }

    /**
     * The block count a former preset name collected, or the {@link #DEFAULT} size's when the name is
     * not one of the four former presets.
     */
    public static int formerPresetBlocks(String preset) {
        // Null and blank both fall through to the default. Locale.ROOT keeps upper-casing
        // independent of the JVM's default locale.
        switch (preset == null ? "" : preset.trim().toUpperCase(java.util.Locale.ROOT)) {
            case "POTATO":
                return 512;
            case "HIGH":
                return 1024;
            case "EXTREME":
                return 1536;
            case "MAX":
                return 2048;
            default:
                return DEFAULT.blocks();
        }
    }

    /**
     * Parses a persisted value: the size's own name or its block count, or any other block count a
     * hand-edited file may carry (rounded to the nearest size). Anything unrecognized reads as
     * {@link #DEFAULT} instead of throwing.
     */
    public static WatershedSize parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return DEFAULT;
        }
        final String key = value.trim().toUpperCase(java.util.Locale.ROOT);
        for (WatershedSize size : values()) {
            // After upper-casing, "blocks_768" and "768" both match BLOCKS_768 here.
            if (size.name().equals(key) || Integer.toString(size.blocks()).equals(key)) {
                return size;
            }
        }
        try {
            // Other numbers round to the nearest size, so "1000" gives BLOCKS_1024. Zero and
            // negatives read as DEFAULT through nearest. A number too large for an int throws and
            // lands in the catch.
            return nearest(Integer.parseInt(key));
        } catch (NumberFormatException unknown) {
            return DEFAULT;
        }
    }
}
