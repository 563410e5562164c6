package dev.pritavan.core.config;

/**
 * Channel-geometry strengths. Each term is clamped to 0..1 (NaN counts as 0); {@code OFF} has all
 * of them at zero.
 */
public record HydraulicGeometry(double widthSlope, double widthClimate, double widthVariation, double depthRatio,
        double bendAsymmetry, double channelBars, double deltaMouths) {
    public static final HydraulicGeometry OFF = new HydraulicGeometry(0, 0, 0, 0, 0, 0, 0);

    /** Upper bound of the braided floor depth. */
    public static final double BRAID_BED_DEPTH = 2.2;

    /** Fraction of the given depth used as the braided floor, capped at {@link #BRAID_BED_DEPTH}. */
    private static final double BRAID_FLOOR_FRACTION = 0.7;

    /**
     * A negative depth counts as 0. Depth 2 gives 1.4, and depth 4 gives 2.8, which is capped to
     * 2.2.
     */
    public static double braidFloor(double depth) {
        return Math.min(BRAID_BED_DEPTH, Math.max(0, depth) * BRAID_FLOOR_FRACTION);
    }

    /** Cross-section shape factors: 2/3 for a parabolic section, 1.0 for a flat floor. */
    public static final double SECTION_PARABOLA = 2.0 / 3.0;
    public static final double SECTION_FLAT = 1.0;

    /** Bar share at full strength and the exponent applied to the strength. */
    private static final double BAR_SHARE_FULL = 0.22;

    private static final double BAR_SHARE_POWER = 1.8;

    /** Share of the bar mass that renders as bands. */
    public static final double BAR_BAND_SHARE = 0.75;

    /**
     * The strength is clamped to 0..1 before the power is applied. Full strength gives 0.22 * 0.75
     * = 0.165, and strength 0.5 gives about 0.287 * 0.165 ≈ 0.047.
     */
    public static double expectedBarShare(double fraction) {
        return BAR_SHARE_FULL * Math.pow(fraction < 0 ? 0 : fraction > 1 ? 1 : fraction, BAR_SHARE_POWER)
                * BAR_BAND_SHARE;
    }

    /**
     * Clamping runs before the fields are assigned, so every instance holds values in 0..1. The >
     * 0 checks below therefore treat NaN or negative input as off.
     */
    public HydraulicGeometry {
        widthSlope = clamp(widthSlope);
        widthClimate = clamp(widthClimate);
        widthVariation = clamp(widthVariation);
        depthRatio = clamp(depthRatio);
        bendAsymmetry = clamp(bendAsymmetry);
        channelBars = clamp(channelBars);
        deltaMouths = clamp(deltaMouths);
    }

    private static double clamp(double v) {
        return Double.isNaN(v) ? 0 : Math.max(0, Math.min(1, v));
    }

    /** True when any of widthSlope / widthClimate / widthVariation / deltaMouths is enabled. */
    public boolean shapesNetwork() {
        return widthSlope > 0 || widthClimate > 0 || widthVariation > 0 || deltaMouths > 0;
    }

    /** True when any of depthRatio / bendAsymmetry / channelBars / deltaMouths is enabled. */
    public boolean shapesBed() {
        return depthRatio > 0 || bendAsymmetry > 0 || channelBars > 0 || deltaMouths > 0;
    }
}
