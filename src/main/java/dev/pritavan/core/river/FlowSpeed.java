package dev.pritavan.core.river;

/**
 * Flow speed of river water.
 *
 * <p>Speed grows with the cube root of the slope relative to {@link #SLOPE_REF}, is scaled up
 * where the channel narrows (upstream width over local width) and by water depth relative to
 * {@link #DEPTH_REF}, and is clamped to [{@link #MIN}, {@link #MAX}].
 */
public final class FlowSpeed {

    /** Slope at which the slope factor is 1. */
    public static final double SLOPE_REF = 1.0 / 7.0;

    /** Maximum speed. */
    public static final double MAX = 2.0;

    /** Minimum speed. */
    public static final double MIN = 0.25;

    /** Exponent applied to the relative slope. */
    private static final double SLOPE_EXPONENT = 1.0 / 3.0;

    /** Depth at which the depth factor is 1. */
    public static final double DEPTH_REF = 2.0;

    /** Exponent applied to the relative depth. */
    private static final double DEPTH_EXPONENT = 1.0 / 3.0;
    private static final double DEPTH_FACTOR_MIN = 0.65;
    private static final double DEPTH_FACTOR_MAX = 1.35;

    /** Bounds of the upstream-to-local width ratio factor. */
    private static final double RATIO_MIN = 0.6;
    private static final double RATIO_MAX = 1.8;

    private FlowSpeed() {}

    /**
     * Speed of a reach from its slope and the ratio of upstream width to local width; the
     * ratio is only applied when both widths are positive.
     */
    public static double forReach(double slope, double width, double upstreamWidth) {
        // The floor stops zero or negative slopes reaching Math.pow, where a negative base gives
        // NaN. Slope 1/7 gives 1 and slope 8/7 gives 2.
        double pow = Math.pow(Math.max(slope, 1e-4) / SLOPE_REF, SLOPE_EXPONENT);
        double ratioFactor = 1.0;
        // Both widths must be positive, which prevents division by zero; a ratio of 3 is capped at
        // 1.8.
        if (upstreamWidth > 1e-6 && width > 1e-6) {
            ratioFactor = clamp(upstreamWidth / width, RATIO_MIN, RATIO_MAX);
        }
        return clamp(pow * ratioFactor, MIN, MAX);
    }

    /** Multiplier for water depth, relative to {@link #DEPTH_REF}. */
    public static double depthFactor(double depth) {
        // Depth is floored at 0.5. Depth 2 gives 1, and depth 16 gives 2, which is clamped to
        // 1.35.
        return clamp(Math.pow(Math.max(depth, 0.5) / DEPTH_REF, DEPTH_EXPONENT),
                DEPTH_FACTOR_MIN, DEPTH_FACTOR_MAX);
    }

    /** A base speed scaled by {@link #depthFactor} and clamped to [{@link #MIN}, {@link #MAX}]. */
    public static double at(double slope, double depth) {
        // The slope is multiplied as is, without the SLOPE_REF scaling or cube root that forReach
        // applies.
        return clamp(slope * depthFactor(depth), MIN, MAX);
    }

    private static double clamp(double value, double lo, double hi) {
        return value < lo ? lo : (value > hi ? hi : value);
    }
}
