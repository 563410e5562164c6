package dev.pritavan.worldgen;

import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.math.Hashing;

import java.util.Locale;

/**
 * Turns a {@link ColumnPlan} into the river's physical form: the centre depth of the water, the
 * depth the bed is cut to, the slant of its banks and, where the hydraulics allow it, a braided
 * bed of bars and courses. Apart from the timing hook in {@link #bedDepth}, everything here is a
 * function of the column's plan values, the config and the column position.
 */
public final class ChannelBed {

    private ChannelBed() {
    }

    /** Curvature at which a bend's thalweg shift reaches full strength. */
    static final double CURVATURE_SCALE = 0.35;

    private static final double BEND_RATIO_LIMIT = 0.6;
    private static final double UNIT_LIMIT = 1.0;
    private static final double DOWNSTREAM_MIN_WEIGHT = 0.3;
    /** Largest thalweg shift, as a fraction of the half-width, at full bend asymmetry. */
    private static final double SHIFT_NORM = 0.6;
    private static final double SHIFT_SCALE = 0.6;
    private static final double ASYMMETRY_GAIN = 0.8;
    private static final double EXPONENT_GAIN = 0.8;
    /** Thalweg shift from which a shaped bed rounds toward its own skewed edge. */
    private static final double SKEW_THRESHOLD = 0.15;
    /** Slope at which the depth's slope term saturates. */
    private static final double SLOPE_REF = 0.12;
    private static final double SLOPE_DEPTH_WEIGHT = 0.25;
    private static final double POSITION_DEPTH_WEIGHT = 0.25;
    private static final double SLOPE_BLEND = 0.6;
    private static final double SLOPE_LOW = 0.04;
    private static final double UPSLOPE_HIGH = 0.10;
    private static final double UPSLOPE_LOW = 0.04;
    private static final double BRAID_SCALE = 2.0;
    private static final double CURVATURE_GATE_START = 0.35;
    private static final double FULL_WEIGHT = 1.0;
    /** Flat run length at which a channel braids at full strength. */
    static final double FLAT_RUN_REF = 96.0;
    private static final double BRAID_WIDTH_MIN = 2.0;
    private static final double BRAID_WIDTH_MAX = 5.0;
    private static final double ZERO_FLOOR = 0.0;
    private static final double ZERO_CEIL = 0.0;
    private static final double BRAID_DEPTH_CLEAR = 6.0;
    private static final int GROUND_MARGIN = 2;
    private static final double WIDTH_PAD = 1.2;
    private static final double BANK_EXPONENT = 2.2;
    private static final double BRAID_EXPONENT_DROP = 0.75;
    public static final double BRAID_CREST = 2.0;
    private static final double SMOOTH_GAIN = 0.8;
    private static final double NOISE_LIMIT = 0.9;
    private static final double DEEP_OFFSET = -0.4;
    private static final double STEP_SCALE = 3.0;
    private static final double LOCAL_WEIGHT = 0.3;
    private static final double BAR_SPAN_MAX = 1.5;
    private static final double MIN_WIDTH_PAD = 4.0;
    private static final double BRAID_GAIN = 0.4;
    private static final double BAR_SPAN_BASE = 2.0;
    private static final double BAR_SPAN_WIDTH = 4.0;
    private static final double BAR_POSITION_NOISE_SCALE = 96.0;
    private static final double POINT_BAR_LATERAL = 0.3;
    /** Wavelength, in blocks, of the wave across the braided bed. */
    private static final double WAVE_PERIOD = 28.0;
    private static final double NOISE_SCALE_LARGE = 64.0;
    private static final double NOISE_BIAS = 0.28;
    private static final double BAR_SHIFT_PUSH = 1.2;
    /** Distance to the outlet over which delta mouths fade in. */
    private static final double MOUTH_RANGE = 64.0;
    private static final double NOISE_SCALE_MID = 32.0;
    private static final double NOISE_SCALE_SMALL = 16.0;
    private static final double NOISE_SCALE_FINE = 8.0;

    /**
     * How far the thalweg slides toward the outside of a bend, as a signed fraction of the
     * channel's half-width. Zero without bend asymmetry or without a lateral coordinate.
     */
    public static double thalwegShift(ColumnPlan plan, StreamsConfig config, double t) {
        HydraulicGeometry h = config.hydraulics();
        if (h == null || h.bendAsymmetry() <= 0.0 || !plan.hasLateral()) {
            return 0.0;
        }
        double curvature = Math.abs(plan.curvature());
        // Full strength at curvature 0.35 or more. Past 0.6, bendSoft fades the shift out, and it
        // is gone by 1.0. With asymmetry 1, curvature 0.35 and t at 1, the shift is -0.6; at t 0
        // it is -0.18.
        double bendStrength = Math.clamp(curvature / CURVATURE_SCALE, 0.0, 1.0);
        double bendSoft = ChannelBed.smoothstepDown(curvature, BEND_RATIO_LIMIT, UNIT_LIMIT);
        double downstream = DOWNSTREAM_MIN_WEIGHT + (1.0 - DOWNSTREAM_MIN_WEIGHT) * Math.clamp(t, 0.0, 1.0);
        // The shift points away from the side the curvature bends toward.
        double sign = plan.curvature() > 0.0 ? -1.0 : 1.0;
        return h.bendAsymmetry() * SHIFT_NORM * bendStrength * bendSoft * downstream * sign;
    }

    /**
     * The wet core's centre depth, in cells: the base {@linkplain StreamsConfig#streamDepth depth
     * ratio} of the plan's width, varied by the {@linkplain HydraulicGeometry#depthRatio depth
     * dial} with the bed slope and the position {@code t}.
     */
    public static double centreDepth(ColumnPlan plan, StreamsConfig config, double t) {
        double depth = 2.0 * plan.width() * config.streamDepth();
        HydraulicGeometry h = config.hydraulics();
        if (h == null || !(h.depthRatio() > 0.0)) {
            return depth;
        }
        double u = Math.min(1.0, Math.max(0.0, plan.slope()) / SLOPE_REF);
        double position = Math.max(0.0, Math.min(1.0, t));
        // Slope and position each move the depth by up to ±0.25 * depthRatio. Width 4 and
        // streamDepth 0.25 give 2; with depthRatio 1 the result spans 1 to 3.
        return depth * (1.0 + h.depthRatio() * (SLOPE_DEPTH_WEIGHT * (2.0 * u - 1.0)
                + POSITION_DEPTH_WEIGHT * (2.0 * position - 1.0)));
    }

    /**
     * Depth at this column in cells, never below zero for a plain bowl. Without bed shaping the
     * cross-section is a parabola over lateral = distance / width, clipped to 1: width 4 and
     * streamDepth 0.5 give a centre depth of 4, and at lateral 0.5 that becomes 4 * 0.75 = 3.
     */
    public static int bowl(ColumnPlan plan, StreamsConfig config, double t) {
        double lateral = plan.width() > 1e-6 ? Math.min(1.0, plan.distance() / plan.width()) : 1.0;
        HydraulicGeometry h = config.hydraulics();
        if (h != null && h.shapesBed()) {
            double depth = shiftedDepth(plan, config, t, 1.0);
            double shift = thalwegShift(plan, config, t);
            double side = plan.hasLateral() ? plan.lateral() : lateral;
            boolean deep = shift != 0.0 && (side - shift) * shift < 0.0;
            // A clearly skewed bed rounds down on the far side of the thalweg and up elsewhere;
            // a nearly centred one rounds to the nearest cell.
            if (Math.abs(shift) >= SKEW_THRESHOLD) {
                // When the bed is clearly skewed, it rounds down on the side of the thalweg
                // opposite the shift and up on every other column.
                return deep ? (int) Math.floor(depth) : (int) Math.ceil(depth);
            }
            return (int) Math.round(depth);
        }
        int depth = Math.max(1, (int) Math.round(2.0 * plan.width() * config.streamDepth()));
        return (int) Math.round(depth * (1.0 - lateral * lateral));
    }

    /**
     * The bed's depth budget, in cells: the rounded centre depth scaled up by the strength of the
     * thalweg shift.
     */
    private static double scaledBedDepth(ColumnPlan plan, StreamsConfig config, double t) {
        // Rounded the same way as the base in shiftedDepth, so shifted / budget stays within [0,
        // 1].
        double depth = Math.max(1L, Math.round(centreDepth(plan, config, t)));
        double strength = Math.abs(thalwegShift(plan, config, t)) / SHIFT_NORM;
        // At full shift the budget is 1.6 times the rounded centre depth.
        return depth * (1.0 + SHIFT_SCALE * strength);
    }

    /**
     * The bed depth at this column for a thalweg shift scaled by {@code drive}: a parabolic
     * cross-section centred on the shifted thalweg, steeper on the side away from the bend.
     */
    static double shiftedDepth(ColumnPlan plan, StreamsConfig config, double t, double drive) {
        double lateral = plan.width() > 1e-6 ? Math.min(1.0, plan.distance() / plan.width()) : 1.0;
        int base = Math.max(1, (int) Math.round(centreDepth(plan, config, t)));
        double shift = thalwegShift(plan, config, t) * drive;
        double side = plan.hasLateral() ? plan.lateral() : lateral;
        // Distance from the shifted thalweg to the bank edge on the column's side, so that
        // fraction reaches 1 exactly at that edge.
        double toward = side - shift >= 0.0 ? 1.0 - shift : 1.0 + shift;
        double fraction = toward > 1e-6
                ? Math.min(1.0, Math.abs(side - shift) / toward)
                : 1.0;
        double strength = Math.abs(shift) / SHIFT_NORM;
        double scale = 1.0 + SHIFT_SCALE * strength;
        boolean deep = shift != 0.0 && (side - shift) * shift < 0.0;
        // On the side of the thalweg opposite the shift, the parabola is raised to a power of up
        // to 1.8, which thins it: at fraction 0.5, 0.75 drops to about 0.60.
        double skew = deep ? Math.pow(1.0 - fraction * fraction, 1.0 + EXPONENT_GAIN * strength) : (1.0 - fraction * fraction);
        return base * scale * skew;
    }

    /**
     * The bed's bank slant at a column: 1 for a symmetric bowl, otherwise shallower or steeper
     * depending on which side of the bend the column lies.
     */
    public static double bankSlopeFactor(ColumnPlan plan, StreamsConfig config, double t) {
        HydraulicGeometry h = config.hydraulics();
        if (h == null || h.bendAsymmetry() <= 0.0 || !plan.hasLateral()) {
            return 1.0;
        }
        double in = Math.abs(plan.curvature());
        double strength = Math.clamp(in / CURVATURE_SCALE, 0.0,1.0)
                * ChannelBed.smoothstepDown(in, BEND_RATIO_LIMIT, UNIT_LIMIT)
                * (DOWNSTREAM_MIN_WEIGHT + (1.0 - DOWNSTREAM_MIN_WEIGHT) * Math.clamp(t,0.0,1.0));
        // Negative when lateral and curvature share a sign. The factor ranges over 1 ± 0.8 *
        // bendAsymmetry.
        double sign = plan.lateral() * plan.curvature() > 0.0 ? -1.0 : 1.0;
        return 1.0 + h.bendAsymmetry() * ASYMMETRY_GAIN * strength * sign;
    }

    /**
     * How strongly the channel braids at this column, in [0,1]: the product of gates on
     * coherence, width, slope, upstream slope, ground clearance, outlet distance and curvature,
     * weighted by climate and flat run and scaled by the channel-bar and delta-mouth dials.
     */
    public static double braidIndex(ColumnPlan plan, StreamsConfig config, double t, double wetness, double coldness, int bed, int surface) {
        HydraulicGeometry h = config.hydraulics();
        if (h == null || (h.channelBars() <= 0.0 && h.deltaMouths() <= 0.0) || !plan.inChannel() || !plan.hasLateral() || plan.source()) {
            return 0.0;
        }
        double width = plan.width();
        if (plan.distToJunction() < 0.0) {
            return 0.0;
        }
        // Submerged columns skip the slope gates, the flat-run weight and the mouth fade.
        boolean submerged = plan.waterSurfaceY() <= config.seaLevel();
        // Coherence is 1 at t 0 and falls to 0 by t 0.6.
        double coherence = clamp01((0.6 - t) / 0.6);
        double widthStrength = clamp01((width - BRAID_WIDTH_MIN) / (BRAID_WIDTH_MAX - BRAID_WIDTH_MIN));
        double slopeGate = submerged ? 1.0 : smoothstepDown(plan.slope(), 0.0, SLOPE_LOW);
        double upstreamGate = submerged ? 1.0 : smoothstepDown(plan.upstreamSlope(), UPSLOPE_LOW, UPSLOPE_HIGH);
        // Passes fully while bed - surface is 2 or less and is closed from 4.
        double groundGate = smoothstepDown(bed - surface, GROUND_MARGIN, 4.0);
        // A distance of Double.MAX_VALUE means there is no outlet, so the gate stays open.
        double outletGate = !submerged && plan.distToOutlet() != Double.MAX_VALUE
                ? smoothstepUp(plan.distToOutlet(), 0.0, 12.0)
                : 1.0;
        // The curvature allowed falls as the channel widens: width 2 allows about 1.67, width 10
        // about 0.83.
        double curvatureLimit = Math.max(MIN_WIDTH_PAD, width) / (WIDTH_PAD * width);
        double curvatureGate = smoothstepDown(
                Math.abs(plan.curvature()) * smoothstepDown(Math.abs(plan.curvature()), BEND_RATIO_LIMIT, UNIT_LIMIT),
                curvatureLimit * CURVATURE_GATE_START, curvatureLimit);
        // Climate weight: fully dry gives 1, and fully wet and warm gives 0.55.
        double climate = Math.min(1.0, 0.55 + 0.45 * (1.0 - clamp01(wetness)) + 0.35 * clamp01(coldness));
        double potential = coherence * widthStrength * slopeGate * upstreamGate * groundGate * outletGate * curvatureGate;
        double index = potential * climate * (submerged ? 1.0 : Math.min(1.0, plan.flatRun() / FLAT_RUN_REF))
                * Math.sqrt(h.channelBars());
        if (h.deltaMouths() > 0.0) {
            // Delta mouths braid regardless of climate, fading in toward the outlet.
            double mouth = 1.0;
            if (!submerged) {
                double near = plan.distToOutlet() < MOUTH_RANGE ? 1.0 - plan.distToOutlet() / MOUTH_RANGE : 0.0;
                // Smoothstep of proximity to the outlet: at 32 blocks, within a range of 64, it is
                // 0.5.
                mouth = near * near * (3.0 - 2.0 * near);
            }
            index = Math.max(index, potential * mouth * Math.sqrt(h.deltaMouths()));
        }
        return clamp01(index);
    }

    /** One-line report of the braid index and every input and limit that feeds it. */
    public static String braidDiag(ColumnPlan plan, StreamsConfig config, double t, double wetness, double coldness, int bed,
            int surface, double emergence) {
        HydraulicGeometry h = config.hydraulics();
        double width = plan.width();
        double braidIndex = braidIndex(plan, config, t, wetness, coldness, bed, surface);
        // Locale.ROOT keeps the decimal point the same whatever the default locale. If hydraulics
        // are null, both dials print as 0.
        return String.format(Locale.ROOT,
                "BRAID index=%.3f emerge=%.3f | dial bars=%.2f delta=%.2f | coh=%.2f(max %.2f) wet=%.2f cold=%.2f | w=%.2f(min %.1f full %.1f) slope=%.4f(max %.3f) upSlope=%.3f(max %.2f) flatRun=%.0f(ref %.0f) | distJunction=%s(clear %.1f) distOutlet=%s(clear %.1f) ground-surface=%d(min -%d) | lateral=%.2f curv=%.3f(max %.2f for this width) source=%s inChannel=%s",
                braidIndex, braidIndex * clamp01(emergence),
                h == null ? 0.0 : h.channelBars(),
                h == null ? 0.0 : h.deltaMouths(), t, 0.6,
                wetness, coldness, width, BRAID_WIDTH_MIN, BRAID_WIDTH_MAX,
                plan.slope(), SLOPE_LOW, plan.upstreamSlope(),
                UPSLOPE_HIGH, plan.flatRun(), FLAT_RUN_REF,
                plan.distToJunction() == Double.MAX_VALUE ? "far"
                        : String.format(Locale.ROOT, "%.1f", plan.distToJunction()),
                Math.max(ZERO_FLOOR, ZERO_CEIL * width),
                plan.distToOutlet() == Double.MAX_VALUE ? "far"
                        : String.format(Locale.ROOT, "%.1f", plan.distToOutlet()), BRAID_DEPTH_CLEAR,
                surface - bed, GROUND_MARGIN, plan.lateral(),
                plan.curvature(), Math.max(MIN_WIDTH_PAD, width) / (WIDTH_PAD * width),
                plan.source(), plan.inChannel());
    }

    /** The depth the bed is cut to at this column, in cells; timed into the carve census. */
    public static int bedDepth(ColumnPlan plan, StreamsConfig config, double t, double wetness, double coldness, long seed,
            int x, int z, int bed, int surface, double emergence) {
        long nanoTime = System.nanoTime();
        // The finally block records the timing even when the computation throws.
        try {
            return computeBedDepth(plan, config, t, wetness, coldness, seed, x, z, bed, surface, emergence);
        } finally {
            CarveCensus.bedEval(nanoTime);
        }
    }

    private static int computeBedDepth(ColumnPlan plan, StreamsConfig config, double t, double wetness, double coldness,
            long seed, int x, int z, int bed, int surface, double emergence) {
        double braidIndex = braidIndex(plan, config, t, wetness, coldness, bed, surface);
        // Bar sizing uses the index scaled by emergence, but whether the column braids at all
        // depends only on the raw index.
        double emerged = braidIndex * clamp01(emergence);
        if (braidIndex <= 0.0) {
            return Math.max(1, bowl(plan, config, t));
        }
        // The square root lifts weak braiding, so an index of 0.25 acts as 0.5.
        double braid = Math.sqrt(braidIndex);
        double shifted = shiftedDepth(plan, config, t, 1.0);
        double budget = Math.max(1e-6, scaledBedDepth(plan, config, t));
        double profile = clamp01(shifted / budget);
        // Braiding pulls the bed toward a shallow common floor and flattens its profile.
        double floor = budget * (1.0 - braid) + HydraulicGeometry.braidFloor(budget) * braid;
        // At full braid the exponent falls to 0.25, so a profile of 0.5 becomes about 0.84 and the
        // courses flatten out. Never shallower than one cell.
        double courseDepth = Math.max(1.0, floor * Math.pow(profile, 1.0 - BRAID_EXPONENT_DROP * braid));
        double phase = valueNoise(seed, x, z, NOISE_SCALE_LARGE, 45) * 6.283185307179586;
        double wave = Math.sin(plan.lateral() * plan.width() * 6.283185307179586 / WAVE_PERIOD + phase);
        double barNoise = 0.7 * fractalNoise(seed, x, z) + 0.3 * wave;
        // Bars need noise above this threshold. With emerged at 0 it is 0.9, so bars are rare, and
        // at full emergence it is -0.4.
        double barThreshold = NOISE_LIMIT - 1.3 * Math.sqrt(clamp01(emerged));
        // Where across the channel the bar band sits, pushed away from the thalweg shift.
        double barPosition = clamp01(clamp01((valueNoise(seed, x, z, BAR_POSITION_NOISE_SCALE, 44) - NOISE_BIAS)
                / Math.max(0.05, 0.43999999999999995)) - thalwegShift(plan, config, t) * BAR_SHIFT_PUSH);
        // Share of the [-1, 1] lateral range covered by the bar band, capped at 1.5. Width 4 gives
        // 1, width 8 gives the cap, and a width of 2 or less gives 0, which means no bars.
        double barSpan = Math.min(BAR_SPAN_MAX, Math.max(0.0, BAR_SPAN_BASE - BAR_SPAN_WIDTH / Math.max(1e-6, plan.width())));
        // The band start leaves room for the whole span, so the band always stays within [-1, 1].
        double barStart = -1.0 + (2.0 - barSpan) * barPosition;
        double barRamp = Math.min(MIN_WIDTH_PAD, barSpan * plan.width() * 0.5);
        double insideBar = Math.min(plan.lateral() - barStart, barStart + barSpan - plan.lateral()) * plan.width();
        double barWeight = barSpan > 0.0 && barRamp > 1e-6 ? clamp01(insideBar / barRamp) : 0.0;
        // Bar lift is at most 2 cells and at most one cell above the gap between surface and bed.
        double barLift = Math.max(0.0, Math.min(Math.min(2.0, surface - bed + 1.0), barRamp / STEP_SCALE));
        double barHeight;
        if (barNoise > barThreshold) {
            barHeight = (courseDepth + barLift) * smoothstep(clamp01((barNoise - barThreshold) / SMOOTH_GAIN));
        } else {
            // Below the threshold the noise deepens the course instead, by at most 30% of the
            // braid index.
            barHeight = -(courseDepth + barLift) * LOCAL_WEIGHT * braidIndex * clamp01((barThreshold - barNoise) / 0.5);
        }
        double weightedBar = barHeight * barWeight;
        // Inside the bar band the course is cut and the bar subtracted. Outside it, the scaled
        // floor tapers to zero over the two blocks nearest each bank.
        double depth = (courseDepth - weightedBar) * barWeight + Math.max(courseDepth,
                floor * (1.0 + BRAID_GAIN * emerged) * clamp01((1.0 - Math.abs(plan.lateral())) * plan.width() / 2.0))
                * (1.0 - barWeight);
        // Only a raised bar may leave the bed shallower than one cell. Plain courses are held to
        // one.
        if (depth < 1.0 && (weightedBar <= 0.0 || barWeight <= 0.0)) {
            depth = 1.0;
        }
        return (int) Math.round(depth);
    }

    /** Three octaves of value noise, remapped to [-1, 1]. */
    private static double fractalNoise(long seed, int x, int z) {
        return 2.0 * (0.6 * valueNoise(seed, x, z, NOISE_SCALE_MID, 43) + 0.3 * valueNoise(seed, x, z, NOISE_SCALE_SMALL, 41)
                + 0.1 * valueNoise(seed, x, z, NOISE_SCALE_FINE, 42)) - 1.0;
    }

    /** Smoothly interpolated lattice noise in [0, 1] with the given cell size and salt. */
    private static double valueNoise(long seed, int x, int z, double scale, int salt) {
        double fx = x / scale;
        double fz = z / scale;
        int cellX = (int) Math.floor(fx);
        int cellZ = (int) Math.floor(fz);
        double dx = fx - cellX;
        double dz = fz - cellZ;
        double sx = dx * dx * (3.0 - 2.0 * dx);
        double sz = dz * dz * (3.0 - 2.0 * dz);
        double corner00 = Hashing.unit(seed, cellX, cellZ, salt);
        double corner10 = Hashing.unit(seed, cellX + 1, cellZ, salt);
        double corner01 = Hashing.unit(seed, cellX, cellZ + 1, salt);
        // Bilinear blend with smoothstep weights, so value and slope match across cell borders.
        // Flooring keeps the cells correct for negative coordinates.
        return (corner00 + (corner10 - corner00) * sx) * (1.0 - sz)
                + (corner01 + (Hashing.unit(seed, cellX + 1, cellZ + 1, salt) - corner01) * sx) * sz;
    }

    private static double smoothstep(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    private static double clamp01(double value) {
        return value < 0.0 ? 0.0 : value > 1.0 ? 1.0 : value;
    }

    /** 1 at or below {@code low}, 0 at or above {@code high}, smooth in between. */
    private static double smoothstepDown(double value, double low, double high) {
        // If the range is empty or inverted, this becomes a hard step at low.
        if (high <= low) {
            return value <= low ? 1.0 : 0.0;
        }
        double s = clamp01((high - value) / (high - low));
        return s * s * (3.0 - 2.0 * s);
    }

    /** 0 at or below {@code low}, 1 at or above {@code high}, smooth in between. */
    private static double smoothstepUp(double value, double low, double high) {
        if (high <= low) {
            return value >= high ? 1.0 : 0.0;
        }
        double s = clamp01((value - low) / (high - low));
        return s * s * (3.0 - 2.0 * s);
    }

    public static double overlapFactor(ColumnPlan plan) {
        if (plan != null && plan.inCorridor() && !(plan.width() <= 1e-6)) {
            // Returns 0 within one width of the corridor line and 1 beyond two widths; at 1.5
            // widths it is 0.5. A null plan, a plan outside the corridor or a zero width gives 1.
            return smoothstepUp(plan.distance() / plan.width(), 1.0, 2.0);
        }
        return 1.0;
    }

    /** Whether the column lies on the inner bank of a tight enough bend to form a point bar. */
    public static boolean onPointBar(ColumnPlan plan, StreamsConfig config) {
        HydraulicGeometry h = config.hydraulics();
        if (h != null && !(h.bendAsymmetry() <= 0.0) && plan.hasLateral() && plan.inChannel()) {
            // A column counts only if it lies on the side the curvature bends toward, more than
            // 30% of the way out from the centre line, with curvature of at least about 0.14.
            return Math.abs(plan.curvature()) >= 0.13999999999999999 && plan.lateral() * plan.curvature() > 0.0
                    && Math.abs(plan.lateral()) > POINT_BAR_LATERAL;
        }
        return false;
    }
}
