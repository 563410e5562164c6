/*
 * Builds, caches and answers queries about per-chunk water flow grids. getOrBuild and
 * buildProvisional run build, which samples a 34×34 block window around the chunk from raw stream
 * tiles, column plans and the river field. Inside that window build grows, bends and smooths the
 * directions and packs the chunk's 16×16 columns into one layer. withProducerLayers then appends
 * layers from registered producers, and cache stores the result in a capped map keyed by chunk.
 * The physics and render queries read the client grids first and this server cache second, with
 * layerAt picking a layer by Y band; INCOMPLETE marks grids built from partial data so the next
 * getOrBuild rebuilds them.
 */
package dev.pritavan.flow;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.diag.MemBytes;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.worldgen.RiverFlowFields;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Per-chunk flow grids shared by physics and rendering.
 *
 * <p>A grid is one or more {@link #LAYER}-byte layers. Each layer holds one
 * angle byte per column ({@link #NONE} = no flow), one packed speed byte per
 * column, and a big-endian int16 Y band (lo, hi) per column. A legacy grid
 * shorter than one layer holds only angles and speeds.
 */
public final class StreamFlowGrid {
    /** The fixed grid footprint: one normal chunk. */
    public static final int SIZE = 16 * 16;
    /** Byte offset of a layer's speed table inside its {@link #LAYER}-byte block. */
    public static final int SPEED_OFF = SIZE;
    /**
     * Byte offset of a layer's packed int16 Y bands ({@link #SIZE} lo's then
     * {@link #SIZE} hi's, big-endian) — see {@link #putBand}.
     */
    public static final int PACKED = SPEED_OFF * 2;
    /**
     * With SIZE 256 the layer layout is angles at 0..255, speeds at 256..511, band lows at
     * 512..1023 and band highs at 1024..1535, two bytes per column for each band.
     */
    public static final int BAND_LO_OFF = PACKED;
    public static final int BAND_HI_OFF = PACKED + SIZE * 2;
    /** Bytes per layer: angle + speed + band-lo + band-hi = 1536. */
    public static final int LAYER = PACKED + SIZE * 4;
    /** {@link #layerAt} sentinel: any layer with flow matches, regardless of its band. */
    public static final int ANY_Y = Integer.MIN_VALUE;
    /**
     * Lowest speed imposedFlow uses when the getter is not a Level.
     */
    public static final double RENDER_MIN_SPEED = 0.25;

    private StreamFlowGrid() {}

    /** Number of depth layers in a grid (1 for a legacy single-layer grid). */
    public static int layerCount(byte[] grid) {
        // A grid of 3072 bytes counts as 2 layers, while a 512-byte legacy grid or a null grid
        // counts as 1.
        return grid != null && grid.length >= LAYER ? grid.length / LAYER : 1;
    }

    public static int bandLo(byte[] grid, int layer, int i) {
        int o = layer * LAYER + BAND_LO_OFF + i * 2;
        // Reads two bytes big-endian, and the cast to short restores the sign: bytes 0xFF, 0xF6
        // give -10.
        return (short) (((grid[o] & 0xFF) << 8) | (grid[o + 1] & 0xFF));
    }

    /**
     * Same decoding as bandLo, read from the high-band table 512 bytes further on.
     */
    public static int bandHi(byte[] grid, int layer, int i) {
        int o = layer * LAYER + BAND_HI_OFF + i * 2;
        return (short) (((grid[o] & 0xFF) << 8) | (grid[o + 1] & 0xFF));
    }

    /**
     * Writes {@code layer}'s band for column index {@code i} ({@code (lx&15)+16*(lz&15)})
     * as big-endian int16s at {@link #BAND_LO_OFF}/{@link #BAND_HI_OFF}.
     */
    public static void putBand(byte[] grid, int layer, int i, int lo, int hi) {
        // Only the low 16 bits of lo and hi are stored, so values outside the short range wrap
        // when bandLo and bandHi read them back.
        int o = layer * LAYER + BAND_LO_OFF + i * 2;
        grid[o] = (byte) (lo >> 8);
        grid[o + 1] = (byte) lo;
        o = layer * LAYER + BAND_HI_OFF + i * 2;
        grid[o] = (byte) (hi >> 8);
        grid[o + 1] = (byte) hi;
    }

    /**
     * The first layer with flow at column {@code i} whose band contains
     * {@code y} ({@link #ANY_Y} matches any band), or -1. A legacy grid has
     * only layer 0.
     */
    public static int layerAt(byte[] grid, int i, int y) {
        // A null or zero-length grid (the cached empty marker) has no layer for any column.
        if (grid != null && grid.length != 0) {
            // A legacy grid has no band table, so any Y matches as long as the column has an
            // angle.
            if (grid.length < LAYER) {
                return grid[i] == NONE ? -1 : 0;
            }
            // Layers are tried in order, so the grid's own layer 0 wins over producer layers whose
            // bands also contain y.
            int n = grid.length / LAYER;
            for (int l = 0; l < n; l++) {
                if (grid[l * LAYER + i] != NONE
                        && (y == ANY_Y || y >= bandLo(grid, l, i) && y <= bandHi(grid, l, i))) {
                    return l;
                }
            }
            return -1;
        }
        return -1;
    }

    public static byte angleOf(byte[] grid, int lx, int lz, int y) {
        // World coordinates are folded to the chunk-local column, so callers can pass either local
        // or absolute x and z.
        int i = (lx & 15) + (lz & 15) * 16;
        int l = layerAt(grid, i, y);
        // The angle byte of layer l sits at offset l*LAYER plus the column index.
        return l < 0 ? NONE : grid[l * LAYER + i];
    }

    /** Band-keyed speed at a column, or 1.0 if there is no flow there. */
    public static double speedOf(byte[] grid, int lx, int lz, int y) {
        // Uses the same column index as angleOf, so speed and angle come from the same matching
        // layer.
        int i = (lx & 15) + (lz & 15) * 16;
        int l = layerAt(grid, i, y);
        if (l < 0) {
            return 1.0;
        }
        int o = l * LAYER + SPEED_OFF + i;
        // A grid too short to hold this layer's speed byte reads as speed 1.0.
        return grid.length <= o ? 1.0 : unpackSpeed(grid[o]);
    }

    /** One extra depth layer: per-column angle, speed and Y band. */
    public record Layer(byte[] angle, byte[] speed, short[] lo, short[] hi) {}

    /** Extra depth layers other sources contribute to {@link #getOrBuild}. */
    @FunctionalInterface
    public interface LayerProducer {
        /**
         * Called once per grid build with the chunk coordinates. Each returned Layer's arrays are
         * read at indices 0..255 in the grid's column order, and the lo and hi arrays set the band
         * that layer answers for.
         */
        List<Layer> layers(ServerLevel level, RiverEngine engine, int cx, int cz);
    }

    /**
     * Copy-on-write, so producers can register while withProducerLayers is iterating without
     * disturbing that loop.
     */
    private static final CopyOnWriteArrayList<LayerProducer> LAYER_PRODUCERS = new CopyOnWriteArrayList<>();
    public static final byte NONE = -1;
    private static final double TWO_PI = 6.283185307179586;
    /**
     * Minimum length a column plan's flow vector must have before it counts as flow, in build,
     * columnFallback and tileOrCompute alike.
     */
    public static final double MIN_FLOW = 0.5;
    /**
     * Declared but not read by any of the methods here.
     */
    private static final int SMOOTH_R = 2;
    /**
     * Width of the edge zone that build thins with the wave threshold; edgeDistance searches this
     * far.
     */
    private static final int FEATHER = 4;
    /** Channels narrower than this keep their feathered edge columns. */
    private static final int WIDE_MIN = 10;
    /**
     * Declared but not read by any of the methods here.
     */
    private static final int Q_DILATE = 1;
    /** Gain of the pull toward the bank tangent. */
    private static final double BANK_FOLLOW = 1.6;
    /** Radius of the bank-normal sample window. */
    private static final int BANK_R = 8;
    /**
     * Number of one-column growth passes build runs; together with FEATHER and BANK_R it sets the
     * window margin m.
     */
    private static final int REACH_BLOCKS = 8;

    public static void registerLayerProducer(LayerProducer producer) {
        // Registration is permanent, and each later grid build calls the producer again.
        LAYER_PRODUCERS.add(producer);
    }

    /**
     * Appends the registered producers' layers after the grid's own layers.
     * A producer that throws is logged and skipped.
     */
    private static byte[] withProducerLayers(ServerLevel level, RiverEngine engine, int cx, int cz, byte[] grid) {
        // Without producers the built grid passes through unchanged, legacy size included.
        if (LAYER_PRODUCERS.isEmpty()) {
            return grid;
        }
        List<Layer> extra = new ArrayList<>();
        for (LayerProducer producer : LAYER_PRODUCERS) {
            try {
                List<Layer> l = producer.layers(level, engine, cx, cz);
                if (l != null) {
                    extra.addAll(l);
                }
            } catch (RuntimeException e) {
                // The producer's layers are dropped but the chunk's grid is still built and
                // cached.
                Constants.LOG.warn("Flow layer producer failed for chunk {},{} (ignored)", cx, cz, e);
            }
        }
        if (extra.isEmpty()) {
            return grid;
        }
        byte[] base = grid;
        // Only a legacy grid shorter than LAYER needs lifting; full grids already carry bands.
        if (base.length < LAYER) {
            // A single-layer grid: lift it to layer 0 with a band open to every Y.
            base = new byte[LAYER];
            Arrays.fill(base, 0, SIZE, NONE);
            // Copies at most the angle and speed tables (512 bytes); a shorter legacy grid leaves
            // the rest of the speed table at zero.
            System.arraycopy(grid, 0, base, 0, Math.min(grid.length, PACKED));
            for (int i = 0; i < SIZE; i++) {
                // Band -32768..32767 contains every Y, and its height is not RIVER_BAND_SPAN, so
                // streamCurrentAt treats the lifted layer as stream current.
                putBand(base, 0, i, -32768, 32767);
            }
        }
        // One base block followed by one LAYER-sized block per extra layer, in producer order.
        byte[] out = new byte[base.length + extra.size() * LAYER];
        System.arraycopy(base, 0, out, 0, base.length);
        // Index of the first free layer, for example 1 after a single-layer base.
        int l = base.length / LAYER;
        for (Layer layer : extra) {
            System.arraycopy(layer.angle(), 0, out, l * LAYER, SIZE);
            System.arraycopy(layer.speed(), 0, out, l * LAYER + SPEED_OFF, SIZE);
            for (int i = 0; i < SIZE; i++) {
                int alo = layer.lo()[i];
                // Example: a producer band of 60..72 is exactly 12 tall, so it is stored as
                // 59..72.
                int ahi = layer.hi()[i];
                // A band exactly RIVER_BAND_SPAN tall would read as the default
                // sea band in streamCurrentAt; widen it by one below.
                putBand(out, l, i, ahi - alo == RIVER_BAND_SPAN ? alo - 1 : alo, ahi);
            }
            l++;
        }
        return out;
    }

    private static final int[] NX4 = {1, -1, 0, 0};
    private static final int[] NZ4 = {0, 0, 1, -1};
    /** Channel steps upstream of a mouth over which the mouth fan fades out. */
    private static final int MOUTH_LOOK = 6;
    /** Strength of the width-asymmetry turn at a mouth without a sea direction. */
    private static final double MOUTH_FAN = 0.9;
    /** Mouth deflection clamp: ±45°. */
    private static final double MOUTH_TURN_MAX = Math.PI / 4.0;
    /** Gain of the flare toward the open side where the channel widens or narrows. */
    private static final double RIVER_FLARE = 1.5;
    /** Flare clamp. */
    private static final double FLARE_MAX_R = 0.5;

    /** Encodes a direction as one of 255 angle steps. */
    public static byte encode(double dx, double dz) {
        // atan2 gives -π..π, and the shift below maps that to 0..2π before quantising.
        double a = Math.atan2(dz, dx);
        if (a < 0.0) {
            a += TWO_PI;
        }
        // Example: direction (0, 1) has angle π/2, which gives round(63.75) = 64.
        int idx = (int) Math.round(a / TWO_PI * 255.0);
        // An angle that rounds up to a full turn (255) wraps to 0, so encode only produces 0..254
        // and never NONE (-1, i.e. 255).
        if (idx >= 255) {
            idx -= 255;
        }
        return (byte) idx;
    }

    private static final double[] LUT_COS = new double[256];
    private static final double[] LUT_SIN = new double[256];
    private static final int MAX_CACHED = 4096;
    private static final byte[] EMPTY;
    private static final ConcurrentHashMap<Long, byte[]> CACHE;
    private static final ConcurrentLinkedQueue<Long> ORDER;
    /** Height of the default band placed around sea level. */
    static final int RIVER_BAND_SPAN = 12;
    private static final int FALL_BAND_REACH = 2;
    private static final Set<Long> INCOMPLETE;
    /** How far a stream direction is pulled toward the river field. */
    public static final double RIVER_PUSH = 0.65;
    private static final double RIVER_TURN_COS_MIN = 0.0;
    private static final RawFlowTiles.Tile STILL_TILE;

    static {
        // Entry b holds the cosine and sine of b/255 of a full turn, matching encode's scale, so
        // byte 64 reads back as about (0.0, 1.0).
        for (int b = 0; b < 256; b++) {
            LUT_COS[b] = Math.cos(b / 255.0 * TWO_PI);
            LUT_SIN[b] = Math.sin(b / 255.0 * TWO_PI);
        }
        // A single shared zero-length array marks chunks known to have no flow, so cacheBytes and
        // the queries can tell it apart by reference or by length.
        EMPTY = new byte[0];
        CACHE = new ConcurrentHashMap<>();
        ORDER = new ConcurrentLinkedQueue<>();
        // Concurrent key set, since builds and queries may touch it from different threads.
        INCOMPLETE = ConcurrentHashMap.newKeySet();
        // Built after the arrays it needs exist; used for unready chunks during provisional
        // builds.
        STILL_TILE = makeStillTile();
    }

    public static Vec3 renderFallbackFlow(BlockGetter level, int x, int y, int z) {
        byte a = angleForPhysics(level, x, y, z);
        if (a != NONE) {
            // A found angle is returned at a fixed speed of 0.25 along that direction.
            return new Vec3(vx(a) * 0.25, 0.0, vz(a) * 0.25);
        }
        // With no angle the render still gets a small +x flow instead of zero.
        return new Vec3(0.25, 0.0, 0.0);
    }

    public static double vx(byte b) {
        // Masking with 0xFF turns the signed byte into a table index 0..255; NONE would read entry
        // 255.
        return LUT_COS[b & 0xFF];
    }

    public static double vz(byte b) {
        return LUT_SIN[b & 0xFF];
    }

    /** Packs a speed in [0, 2] into one byte. */
    public static byte packSpeed(double speed) {
        // Speeds are halved and clamped to [0, 1], so anything above 2 stores as 2 and anything
        // negative as 0.
        double v = speed / 2.0;
        // Example: speed 1.0 gives v = 0.5 and round(127.5) = 128, which unpacks to about 1.004.
        int q = (int) Math.round((v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v) * 255.0);
        return (byte) q;
    }

    public static double unpackSpeed(byte b) {
        // Inverse of packSpeed to within 2/255; byte 0xFF gives exactly 2.0.
        return (b & 0xFF) / 255.0 * 2.0;
    }

    /** Layer-0 speed at a column, or 1.0 if the grid has no speed table. */
    public static double speedOf(byte[] grid, int lx, int lz) {
        // Reads layer 0 only and ignores bands, unlike the four-argument overload.
        int i = SPEED_OFF + (lx & 15) + (lz & 15) * 16;
        return grid != null && grid.length > i ? unpackSpeed(grid[i]) : 1.0;
    }

    public static int cacheEntries() {
        return CACHE.size();
    }

    public static long cacheBytes() {
        // Estimate of heap use: map node cost plus 40 bytes per queue entry, plus each array's
        // size.
        long b = MemBytes.hashMapNodes(CACHE.size()) + ORDER.size() * 40L;
        for (byte[] g : CACHE.values()) {
            // The shared EMPTY marker is counted once at most through the map nodes, not per
            // entry.
            if (g != EMPTY) {
                b += MemBytes.array(g.length, 1);
            }
        }
        return b;
    }

    private static long key(int cx, int cz) {
        // cz is masked to 32 bits so a negative value does not sign-extend over cx: cx = 1, cz =
        // -1 gives 0x1_FFFF_FFFF.
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    /**
     * Whether a column carries stream current at {@code y}: any flow in a
     * legacy grid, otherwise a matching layer whose band is not the default
     * sea band. Checks the client grids, then the server cache.
     */
    public static boolean streamCurrentAt(BlockGetter level, int x, int y, int z) {
        // Local column index in the chunk, shared by both passes.
        int i = (x & 15) + (z & 15) * 16;
        byte[] grid = ClientFlowGrids.gridAt(x >> 4, z >> 4);
        // Pass 0 checks the client grid; pass 1 replaces it with the server cache entry and checks
        // again.
        for (int pass = 0; pass < 2; pass++) {
            if (grid != null && grid.length > 0) {
                if (grid.length < LAYER) {
                    if (grid[i] != NONE) {
                        return true;
                    }
                } else {
                    int l = layerAt(grid, i, y);
                    if (l >= 0) {
                        // The first layer whose band contains y decides: a band exactly
                        // RIVER_BAND_SPAN tall is the default sea band, and any other height
                        // counts as stream current.
                        return bandHi(grid, l, i) - bandLo(grid, l, i) != RIVER_BAND_SPAN;
                    }
                }
            }
            // Fetched at the end of both passes; only pass 0's fetch is checked, by pass 1.
            grid = CACHE.get(key(x >> 4, z >> 4));
        }
        return RTFFlowUnderlay.empty();
    }

    /**
     * The flow vector for water at {@code pos}: vanilla's direction at the
     * given speed for flowing water outside a stream current, otherwise the
     * grid angle at that speed.
     */
    public static Vec3 imposedFlow(BlockGetter level, BlockPos pos, FluidState state, byte angle, double speed,
            Vec3 vanilla) {
        // Getters that are not a Level get at least RENDER_MIN_SPEED, so slow currents stay
        // visible there.
        if (!(level instanceof Level) && speed < RENDER_MIN_SPEED) {
            speed = RENDER_MIN_SPEED;
        }
        // Flowing (non-source) water with a non-zero vanilla vector keeps vanilla's direction
        // unless the column carries a stream current at this Y.
        if (!state.isSource() && vanilla.lengthSqr() > 1e-6
                && !streamCurrentAt(level, pos.getX(), pos.getY(), pos.getZ())) {
            return vanilla.normalize().scale(speed);
        }
        // Otherwise the grid angle sets the direction; the vector is horizontal and has length
        // speed.
        return new Vec3(vx(angle) * speed, 0.0, vz(angle) * speed);
    }

    public static byte angleForPhysics(BlockGetter level, int x, int z) {
        return angleForPhysics(level, x, ANY_Y, z);
    }

    /**
     * The flow angle at a column, or {@link #NONE}: the grids first, then the
     * derived underlay. Only the overworld has flow.
     */
    public static byte angleForPhysics(BlockGetter level, int x, int y, int z) {
        // Only a Level can be checked for dimension; other getters go on to the grids.
        if (level instanceof Level lv && !lv.dimension().equals(Level.OVERWORLD)) {
            return NONE;
        }
        byte own = angleForPhysics(x, y, z);
        if (own != NONE) {
            return own;
        }
        if (RTFFlowUnderlay.empty()) {
            return NONE;
        }
        // Getters that are not a Level are treated as client-side for the underlay lookup.
        boolean client = !(level instanceof Level l) || l.isClientSide();
        return RTFFlowUnderlay.angleAt(client, x, z);
    }

    public static byte angleForEntityPush(BlockGetter level, int x, int z) {
        return angleForEntityPush(level, x, ANY_Y, z);
    }

    /** The direction used to push entities: the grids, else the engine's column plan. */
    public static byte angleForEntityPush(BlockGetter level, int x, int y, int z) {
        if (level instanceof Level lv && !lv.dimension().equals(Level.OVERWORLD)) {
            return NONE;
        }
        byte a = angleForPhysics(x, y, z);
        if (a != NONE) {
            return a;
        }
        return columnFallback(level, x, y, z);
    }

    /** Server-only: the planned flow direction of a channel column, within its water span. */
    private static byte columnFallback(BlockGetter level, int x, int y, int z) {
        // Only a server level has a river engine to plan columns with.
        if (level instanceof ServerLevel server) {
            RiverEngine engine = StreamsWorldgen.engine(server);
            // The plan is only asked for once the engine reports plates ready at this column, with
            // radius 0.
            if (engine != null && engine.platesReadyNear(x + 0.5, z + 0.5, 0.0)) {
                ColumnPlan p = engine.plan(x, z);
                if (!carriesFlow(p)) {
                    return NONE;
                }
                // With a real Y, only the water span from one below the bed to one above the
                // surface counts.
                if (y != ANY_Y && (y < p.bedY() - 1 || y > p.waterSurfaceY() + 1)) {
                    return NONE;
                }
                double fx = p.fluidFlowDirX();
                double fz = p.fluidFlowDirZ();
                double len = Math.sqrt(fx * fx + fz * fz);
                // A vector shorter than MIN_FLOW gives no direction; otherwise it is normalised
                // and encoded.
                return len < MIN_FLOW ? NONE : encode(fx / len, fz / len);
            }
            return NONE;
        }
        return NONE;
    }

    /** Grid-only angle: the client grids, then the server cache. */
    private static byte angleForPhysics(int x, int y, int z) {
        // Client grids take precedence over the server cache for the same column.
        byte a = ClientFlowGrids.angleAt(x, y, z);
        if (a != NONE) {
            return a;
        }
        byte[] grid = CACHE.get(key(x >> 4, z >> 4));
        // The cached EMPTY marker has length 0 and yields NONE without a lookup.
        return grid != null && grid.length != 0 ? angleOf(grid, x, z, y) : NONE;
    }

    public static double speedForPhysics(BlockGetter level, int x, int z) {
        return speedForPhysics(level, x, ANY_Y, z);
    }

    /** Speed at a column, or 1.0 if unknown. */
    public static double speedForPhysics(BlockGetter level, int x, int y, int z) {
        if (level instanceof Level lv && !lv.dimension().equals(Level.OVERWORLD)) {
            return 1.0;
        }
        byte[] cg = ClientFlowGrids.gridAt(x >> 4, z >> 4);
        // A client grid with a speed table is used even when no layer matches y, in which case
        // speedOf returns 1.0 and the server cache is not consulted.
        if (cg != null && cg.length > SPEED_OFF) {
            return speedOf(cg, x, z, y);
        }
        byte[] grid = CACHE.get(key(x >> 4, z >> 4));
        // Server cache fallback; the EMPTY marker and speed-less legacy grids give 1.0.
        return grid != null && grid.length > SPEED_OFF ? speedOf(grid, x, z, y) : 1.0;
    }

    public static boolean carriesFlow(ColumnPlan p) {
        // Flow is carried only by columns the plan marks as inside a channel.
        return p.inChannel();
    }

    public static boolean isIncomplete(int cx, int cz) {
        return INCOMPLETE.contains(key(cx, cz));
    }

    /** The cached grid for a chunk, built in full if missing or only provisional; null if it has no flow. */
    public static byte[] getOrBuild(ServerLevel level, RiverEngine engine, RiverFlowField.BiomeClass classifier,
            RiverFlowField.OrientationField orient, boolean flowRivers, int cx, int cz) {
        long k = key(cx, cz);
        byte[] cached = CACHE.get(k);
        // A cached entry is reused unless it is flagged incomplete, in which case it is rebuilt
        // with readyOnly false.
        if (cached != null && !INCOMPLETE.contains(k)) {
            return cached.length == 0 ? null : cached;
        }
        FlowTrace.gridBuilds.incrementAndGet();
        // A full build waits for nothing and passes no incomplete flag, because readyOnly is
        // false.
        byte[] grid = withProducerLayers(level, engine, cx, cz,
                build(engine, classifier, orient, flowRivers, cx, cz, false, null));
        // Only a chunk with no prior entry is appended to ORDER, so rebuilding a provisional grid
        // does not queue its key twice.
        byte[] out = cache(k, grid, cached == null);
        // Cleared after the rebuild has replaced the provisional grid.
        INCOMPLETE.remove(k);
        return out;
    }

    /**
     * Builds from ready data only; a grid that missed unready regions is
     * marked incomplete so {@link #getOrBuild} rebuilds it later.
     */
    public static byte[] buildProvisional(ServerLevel level, RiverEngine engine, RiverFlowField.BiomeClass classifier,
            RiverFlowField.OrientationField orient, boolean flowRivers, int cx, int cz) {
        long k = key(cx, cz);
        byte[] cached = CACHE.get(k);
        // Any cached grid is returned, complete or not, so a provisional build never overwrites a
        // full one.
        if (cached != null) {
            return cached.length == 0 ? null : cached;
        }
        FlowTrace.gridBuilds.incrementAndGet();
        // One-element array that flowRadReady and build set when they skip unready data.
        boolean[] incomplete = {false};
        byte[] grid = withProducerLayers(level, engine, cx, cz,
                build(engine, classifier, orient, flowRivers, cx, cz, true, incomplete));
        byte[] out = cache(k, grid, true);
        // Flagged after caching so that isIncomplete and getOrBuild see it against the stored
        // grid.
        if (incomplete[0]) {
            INCOMPLETE.add(k);
        }
        return out;
    }

    /** Stores a grid (or {@link #EMPTY} if it has no flow) and evicts the oldest entries past the cap. */
    private static byte[] cache(long k, byte[] grid, boolean newEntry) {
        boolean any = false;
        int layers = layerCount(grid);
        // Stops at the first layer containing any angle, since one is enough to keep the grid.
        for (int l = 0; l < layers && !any; l++) {
            // A legacy grid is scanned from offset 0; layered grids step by LAYER.
            int base = grid.length < LAYER ? 0 : l * LAYER;
            for (int i = 0; i < SIZE && base + i < grid.length; i++) {
                if (grid[base + i] != NONE) {
                    any = true;
                    break;
                }
            }
        }
        // Grids with no flow are replaced by the shared EMPTY marker, so repeated lookups hit the
        // cache without keeping a full array.
        CACHE.put(k, any ? grid : EMPTY);
        // ORDER records insertion order for eviction.
        if (newEntry) {
            ORDER.add(k);
        }
        // Eviction is first-in-first-out by ORDER, and evicted keys also lose their incomplete
        // flag.
        while (CACHE.size() > MAX_CACHED) {
            Long old = ORDER.poll();
            if (old == null) {
                break;
            }
            CACHE.remove(old);
            INCOMPLETE.remove(old);
        }
        // Callers get null for a flowless chunk, matching getOrBuild's contract.
        return any ? grid : null;
    }

    private static RawFlowTiles.Tile makeStillTile() {
        short[] sy = new short[RawFlowTiles.COLUMNS];
        // Short.MIN_VALUE means no surface and no bed, so build gives these columns no band; the
        // one array serves as both surfaceY and bedY.
        Arrays.fill(sy, Short.MIN_VALUE);
        return new RawFlowTiles.Tile(new byte[RawFlowTiles.COLUMNS], new byte[RawFlowTiles.COLUMNS], sy, sy);
    }

    /** River flow angle at a column, or NaN; NaN and flagged incomplete if its region isn't ready. */
    private static double flowRadReady(RiverFlowField.BiomeClass classifier, RiverFlowField.OrientationField orient,
            int x, int z, boolean readyOnly, boolean[] incomplete) {
        // In provisional mode an unready region is reported as no river and marks the build
        // incomplete.
        if (readyOnly && !RiverFlowFields.isRegionReady(x, z)) {
            incomplete[0] = true;
            return Double.NaN;
        }
        return RiverFlowFields.flowRadAt(classifier, orient, x, z);
    }

    private static byte[] build(RiverEngine engine, RiverFlowField.BiomeClass classifier,
            RiverFlowField.OrientationField orient, boolean flowRivers, int cx, int cz, boolean readyOnly,
            boolean[] incomplete) {
        // The margin is 1 + max(8, 4, 8) = 9, so the window reaches past the chunk far enough for
        // growth, feathering and bank sampling plus one guard column.
        int m = 1 + Math.max(REACH_BLOCKS, Math.max(FEATHER, BANK_R));
        // span = 16 + 18 = 34 blocks per side.
        int span = 16 + 2 * m;
        // Window origin in world blocks: for chunk 0 it runs from -9 to 24, which touches chunks
        // -1..1 in each axis.
        int baseX = (cx << 4) - m;
        int baseZ = (cz << 4) - m;

        // Coarse probe for any river field near the window.
        boolean anyRiverNear = false;
        if (flowRivers) {
            // Samples every 8 blocks, clamped to the last index: with span 34, j takes 0, 8, 16,
            // 24, 32 and then 40, which clamps to 33, so the far edge is always probed.
            search: for (int j = 0; j < span + 7; j += 8) {
                int pz = Math.min(j, span - 1);
                for (int i = 0; i < span + 7; i += 8) {
                    int px = Math.min(i, span - 1);
                    // In provisional mode an unready sample also flags the build incomplete.
                    if (!Double.isNaN(flowRadReady(classifier, orient, baseX + px, baseZ + pz, readyOnly, incomplete))) {
                        anyRiverNear = true;
                        break search;
                    }
                }
            }
        }
        // The river field is only sampled per column if the coarse probe found something.
        boolean useRivers = flowRivers && anyRiverNear;
        // The early exit needs no river nearby, no streams within the window's half-diagonal
        // (17·√2 ≈ 24.04 = span*0.7072), and, in provisional mode, ready plates there so the
        // absence is known.
        if (!anyRiverNear
                && (!readyOnly || engine.platesReadyNear(baseX + span / 2.0, baseZ + span / 2.0, span * 0.7072))
                && !engine.anyStreamsNear(baseX + span / 2.0, baseZ + span / 2.0, span * 0.7072)) {
            // Legacy-size grid (angles and speeds only) with every byte NONE; cache stores it as
            // EMPTY.
            byte[] none = new byte[PACKED];
            Arrays.fill(none, NONE);
            return none;
        }
        double[] rawX = new double[span * span];
        double[] rawZ = new double[span * span];
        double[] rawS = new double[span * span];
        boolean[] has = new boolean[span * span];
        boolean[] fromStream = new boolean[span * span];
        short[] rawLo = new short[span * span];
        short[] rawHi = new short[span * span];
        // Short.MIN_VALUE marks columns with no known band; rawHi is only read where rawLo is set.
        Arrays.fill(rawLo, Short.MIN_VALUE);
        // Default band around sea level: sea level 63 gives 53..65, exactly RIVER_BAND_SPAN tall.
        int seaBandLo = engine.config().seaLevel() - 10;
        int seaBandHi = seaBandLo + RIVER_BAND_SPAN;
        double[] riverAngle = null;
        // NaN marks columns the river field does not cover.
        if (useRivers) {
            riverAngle = new double[span * span];
            Arrays.fill(riverAngle, Double.NaN);
        }
        boolean anyRiver = false;
        // Chunk of the window's corner; the 3×3 tiles start here.
        int baseChunkX = baseX >> 4;
        int baseChunkZ = baseZ >> 4;

        // The 3x3 raw stream tiles covering the window.
        RawFlowTiles.Tile[] tiles = new RawFlowTiles.Tile[9];
        for (int tz = 0; tz < 3; tz++) {
            for (int tx = 0; tx < 3; tx++) {
                int tcx = baseChunkX + tx;
                int tcz = baseChunkZ + tz;
                // An unready chunk uses a stored tile if one exists; otherwise it is treated as
                // still water and the build is flagged incomplete.
                if (readyOnly && !engine.platesReadyNear((tcx << 4) + 8.0, (tcz << 4) + 8.0, 9.0)) {
                    RawFlowTiles.Tile existing = RawFlowTiles.get(tcx, tcz);
                    if (existing != null) {
                        tiles[tz * 3 + tx] = existing;
                    } else {
                        incomplete[0] = true;
                        tiles[tz * 3 + tx] = STILL_TILE;
                    }
                } else {
                    // Ready (or full-build) chunks get their tile, computing and storing it if
                    // needed.
                    tiles[tz * 3 + tx] = tileOrCompute(engine, tcx, tcz);
                }
            }
        }

        // Raw per-column stream direction, speed and band, plus the river angle.
        for (int j = 0; j < span; j++) {
            for (int i = 0; i < span; i++) {
                int wx = baseX + i;
                int wz = baseZ + j;
                int idx = j * span + i;
                double ux = 0.0;
                double uz = 0.0;
                double sp = 1.0;
                // Tiles are looked up by the world column's chunk relative to the window corner.
                RawFlowTiles.Tile tile = tileFor(tiles, baseChunkX, baseChunkZ, wx, wz);
                boolean hasFlow;
                if (tile != null) {
                    // Tile arrays are x-major (x*16 + z), unlike the grid's x + z*16 order.
                    int ti = (wx & 15) * 16 + (wz & 15);
                    byte bx = tile.dirX()[ti];
                    byte bz = tile.dirZ()[ti];
                    // A zero vector is the tile's "no flow" value, as in STILL_TILE.
                    hasFlow = bx != 0 || bz != 0;
                    if (hasFlow) {
                        double tl = Math.sqrt((double) bx * bx + (double) bz * bz);
                        // Vector length encodes speed, 127 standing for speed 2: a length of 63.5
                        // reads back as 1.0.
                        sp = tl / 127.0 * 2.0;
                        ux = bx / tl;
                        uz = bz / tl;
                        short ws = tile.surfaceY()[ti];
                        short bd = tile.bedY()[ti];
                        if (ws != Short.MIN_VALUE) {
                            // The band runs from one below the bed to one above the surface;
                            // without a bed, 12 blocks below the surface is used.
                            rawLo[idx] = (short) ((bd != Short.MIN_VALUE ? bd : ws - 12) - 1);
                            rawHi[idx] = (short) (ws + 1);
                        }
                    }
                } else if (readyOnly && !engine.platesReadyNear(wx + 0.5, wz + 0.5, 0.0)) {
                    incomplete[0] = true;
                    hasFlow = false;
                } else {
                    ColumnPlan p = engine.plan(wx, wz);
                    double pfx = p.fluidFlowDirX();
                    double pfz = p.fluidFlowDirZ();
                    double pl = Math.sqrt(pfx * pfx + pfz * pfz);
                    hasFlow = carriesFlow(p) && pl >= MIN_FLOW;
                    if (hasFlow) {
                        ux = pfx / pl;
                        uz = pfz / pl;
                        sp = p.speed();
                        rawLo[idx] = (short) (p.bedY() - 1);
                        rawHi[idx] = (short) (p.waterSurfaceY() + 1);
                    }
                }
                // Only stream columns set fromStream; columns filled from the river field below
                // leave it false.
                if (hasFlow) {
                    rawX[idx] = ux;
                    rawZ[idx] = uz;
                    rawS[idx] = sp;
                    has[idx] = true;
                    fromStream[idx] = true;
                }
                if (useRivers) {
                    // Each column is sampled separately, and in provisional mode an unready region
                    // flags the build incomplete.
                    double a = flowRadReady(classifier, orient, wx, wz, readyOnly, incomplete);
                    if (!Double.isNaN(a)) {
                        riverAngle[idx] = a;
                        anyRiver = true;
                    }
                }
            }
        }

        // Blend the river field in where the quarter-resolution river mask covers the column.
        if (anyRiver) {
            // Quarter-resolution origin with one extra cell of margin on the low side.
            int qBaseX = (baseX >> 2) - 1;
            int qBaseZ = (baseZ >> 2) - 1;
            // Cell count covering the window plus one margin cell on each side, so bilinear
            // samples near the edge have neighbours.
            int qSpanX = ((baseX + span - 1) >> 2) - qBaseX + 1 + 1;
            int qSpanZ = ((baseZ + span - 1) >> 2) - qBaseZ + 1 + 1;
            boolean[] riverQ = new boolean[qSpanX * qSpanZ];
            for (int qj = 0; qj < qSpanZ; qj++) {
                for (int qi = 0; qi < qSpanX; qi++) {
                    int qwx = (qBaseX + qi) << 2;
                    int qwz = (qBaseZ + qj) << 2;
                    // A quarter cell is set when the classifier returns 1 at its corner block or
                    // bridgedNear reports a bridge there.
                    riverQ[qj * qSpanX + qi] = classifier.classify(qwx, qwz) == 1
                            || RiverFlowFields.bridgedNear(qwx, qwz);
                }
            }
            // Float copy of the mask for bilinear sampling.
            float[] rqf = new float[qSpanX * qSpanZ];
            for (int qi = 0; qi < riverQ.length; qi++) {
                rqf[qi] = riverQ[qi] ? 1.0F : 0.0F;
            }
            for (int j = 0; j < span; j++) {
                for (int i = 0; i < span; i++) {
                    int idx = j * span + i;
                    // A column takes the river direction only where the interpolated mask is at
                    // least 0.5, which keeps it inside the river's smoothed outline.
                    if (!Double.isNaN(riverAngle[idx])
                            && bilinearRiver(rqf, qSpanX, qSpanZ, qBaseX, qBaseZ, baseX + i, baseZ + j) >= 0.5) {
                        double a = riverAngle[idx];
                        double rx = Math.cos(a);
                        double rz = Math.sin(a);
                        if (has[idx]) {
                            // Moves the stream direction 65% of the way toward the river
                            // direction. Example: raw (1, 0) and river (0, 1) give (0.35, 0.65).
                            double bx = rawX[idx] + (rx - rawX[idx]) * RIVER_PUSH;
                            double bz = rawZ[idx] + (rz - rawZ[idx]) * RIVER_PUSH;
                            double bl = Math.sqrt(bx * bx + bz * bz);
                            // The blend is kept only if it is long enough and turns less than 90°
                            // from the stream. (0.35, 0.65) has length 0.74 and a positive dot
                            // with (1, 0), so it is kept; an opposite river gives (-0.3, 0) with
                            // length 0.3, so the stream is left unchanged.
                            if (bl >= 0.5 && bx / bl * rawX[idx] + bz / bl * rawZ[idx] > RIVER_TURN_COS_MIN) {
                                rawX[idx] = bx / bl;
                                rawZ[idx] = bz / bl;
                            }
                        } else {
                            // Columns with only river flow take the river direction at speed 1.0.
                            rawX[idx] = rx;
                            rawZ[idx] = rz;
                            rawS[idx] = 1.0;
                            has[idx] = true;
                        }
                    }
                }
            }
        }

        // Grow the flow 8 columns outward by copying a neighbour's values.
        boolean[] core = has.clone();
        // Back buffers, so each pass reads only the previous pass's state and growth advances
        // exactly one column per pass.
        boolean[] hasB = new boolean[span * span];
        double[] rxB = new double[span * span];
        double[] rzB = new double[span * span];
        double[] rsB = new double[span * span];
        boolean[] fsB = new boolean[span * span];
        // Eight passes let flow reach at most 8 columns (4-neighbour steps) from where it started;
        // core keeps the original mask for later stages.
        for (int pass = 0; pass < REACH_BLOCKS; pass++) {
            System.arraycopy(has, 0, hasB, 0, has.length);
            System.arraycopy(rawX, 0, rxB, 0, rawX.length);
            System.arraycopy(rawZ, 0, rzB, 0, rawZ.length);
            System.arraycopy(rawS, 0, rsB, 0, rawS.length);
            System.arraycopy(fromStream, 0, fsB, 0, fromStream.length);
            // The outermost row and column are never filled, which keeps neighbour reads in range.
            for (int j = 1; j < span - 1; j++) {
                for (int i = 1; i < span - 1; i++) {
                    int idx = j * span + i;
                    if (!has[idx]) {
                        // Neighbours are tried in the order +x, -x, +z, -z, and the first one with
                        // flow supplies all values, including its fromStream flag.
                        for (int k = 0; k < 4; k++) {
                            int nidx = (j + NZ4[k]) * span + (i + NX4[k]);
                            if (has[nidx]) {
                                hasB[idx] = true;
                                rxB[idx] = rawX[nidx];
                                rzB[idx] = rawZ[nidx];
                                rsB[idx] = rawS[nidx];
                                fsB[idx] = fromStream[nidx];
                                break;
                            }
                        }
                    }
                }
            }
            // Swap front and back buffers; the old front is overwritten by the next pass's copy.
            boolean[] ht = has;
            has = hasB;
            hasB = ht;
            double[] xt = rawX;
            rawX = rxB;
            rxB = xt;
            double[] zt = rawZ;
            rawZ = rzB;
            rzB = zt;
            double[] st = rawS;
            rawS = rsB;
            rsB = st;
            boolean[] ft = fromStream;
            fromStream = fsB;
            fsB = ft;
        }

        // Mouths: core columns whose flow points two blocks ahead into a non-core sea column.
        double[] mouthX = new double[span * span];
        double[] mouthZ = new double[span * span];
        double[] mouthW = new double[span * span];
        // Index of the mouth each column was reached from, or -1.
        int[] seedOf = new int[span * span];
        Arrays.fill(seedOf, -1);
        ArrayDeque<Integer> mouths = new ArrayDeque<>();
        // A core column is a mouth when the column 2 blocks ahead along its flow is not core and
        // the classifier returns 2 there. Example: direction (0.6, 0.8) checks i+1, j+2.
        for (int j = 1; j < span - 1; j++) {
            for (int i = 1; i < span - 1; i++) {
                int idx = j * span + i;
                if (core[idx]) {
                    double dx = rawX[idx];
                    double dz = rawZ[idx];
                    if (!(dx * dx + dz * dz < 1e-9)) {
                        int ai = i + (int) Math.round(dx * 2.0);
                        int aj = j + (int) Math.round(dz * 2.0);
                        if (ai >= 0 && aj >= 0 && ai < span && aj < span && !core[aj * span + ai]
                                && classifier.classify(baseX + ai, baseZ + aj) == 2) {
                            seedOf[idx] = idx;
                            mouths.add(idx);
                        }
                    }
                }
            }
        }
        // Multi-source breadth-first flood through grown (non-core) flow columns, so each one is
        // claimed by the mouth it is reached from first.
        if (!mouths.isEmpty()) {
            // Flood the grown flow from each mouth; each reached column points away from its mouth.
            ArrayDeque<Integer> sea = new ArrayDeque<>(mouths);
            while (!sea.isEmpty()) {
                int cur = sea.poll();
                int ci0 = cur % span;
                int cj0 = cur / span;
                for (int k = 0; k < 4; k++) {
                    int ni = ci0 + NX4[k];
                    int nj = cj0 + NZ4[k];
                    if (ni >= 1 && nj >= 1 && ni < span - 1 && nj < span - 1) {
                        int nid = nj * span + ni;
                        // Only grown columns are claimed, so the flood cannot travel back up the
                        // channel.
                        if (seedOf[nid] < 0 && !core[nid] && has[nid]) {
                            seedOf[nid] = seedOf[cur];
                            sea.add(nid);
                        }
                    }
                }
            }
            for (int idx = 0; idx < seedOf.length; idx++) {
                if (seedOf[idx] >= 0 && !core[idx]) {
                    // Vector from the mouth to this column in window cells; normalised below.
                    double vx = idx % span - seedOf[idx] % span;
                    double vz = idx / span - seedOf[idx] / span;
                    double vl = Math.hypot(vx, vz);
                    if (vl > 1e-9) {
                        mouthX[idx] = vx / vl;
                        mouthZ[idx] = vz / vl;
                        // Grown columns keep the full weight 1.0, since the upstream pass below
                        // does not visit them.
                        mouthW[idx] = 1.0;
                    }
                }
            }
            // Fade the mouth weight over the channel steps upstream of each mouth.
            int[] up = new int[span * span];
            // Second breadth-first search, this time through core columns, counting steps upstream
            // from the mouths.
            Arrays.fill(up, -1);
            ArrayDeque<Integer> chan = new ArrayDeque<>();
            for (int idx : mouths) {
                up[idx] = 0;
                chan.add(idx);
            }
            // Columns at MOUTH_LOOK steps are labelled but not expanded, so the search stops 6
            // steps in.
            while (!chan.isEmpty()) {
                int cur = chan.poll();
                if (up[cur] >= MOUTH_LOOK) {
                    continue;
                }
                int ci0 = cur % span;
                int cj0 = cur / span;
                for (int k = 0; k < 4; k++) {
                    int ni = ci0 + NX4[k];
                    int nj = cj0 + NZ4[k];
                    if (ni >= 1 && nj >= 1 && ni < span - 1 && nj < span - 1) {
                        int nid = nj * span + ni;
                        // Mouths start at 0 and keep it, and each core column is labelled by its
                        // first (shortest) path.
                        if (up[nid] < 0 && core[nid]) {
                            up[nid] = up[cur] + 1;
                            chan.add(nid);
                        }
                    }
                }
            }
            for (int idx = 0; idx < up.length; idx++) {
                if (up[idx] >= 0) {
                    // Weight 1.0 at a mouth, 0.5 three steps upstream and 0 at six; this
                    // overwrites only core columns.
                    mouthW[idx] = 1.0 - up[idx] / (double) MOUTH_LOOK;
                }
            }
        }

        // Smoothed direction per column of the chunk plus a one-column border.
        int blurR = m - 1;
        // 18×18 = 324 cells: the chunk's 16 columns plus one border column on each side, for the
        // 3×3 smoothing at the end.
        byte[] padded = new byte[324];
        double[] paddedS = new double[324];
        // Columns left NONE here are treated as no flow by the final smoothing and layer.
        Arrays.fill(padded, NONE);
        Arrays.fill(paddedS, 1.0);
        for (int lz = -1; lz <= 16; lz++) {
            for (int lx = -1; lx <= 16; lx++) {
                // Window coordinates: lx from -1 to 16 maps to 8..25, and with blurR = 8 the blur
                // reads 0..33, all inside the window.
                int ci = lx + m;
                int cj = lz + m;
                if (has[cj * span + ci]) {
                    double sx = 0.0;
                    double sz = 0.0;
                    // Weighted vector mean over a 17×17 square, with weight 1/(1 + d²): 1 at the
                    // centre, 0.5 one step away.
                    for (int dj = -blurR; dj <= blurR; dj++) {
                        for (int di = -blurR; di <= blurR; di++) {
                            int idx = (cj + dj) * span + (ci + di);
                            if (has[idx]) {
                                double wgt = 1.0 / (1.0 + di * di + dj * dj);
                                sx += rawX[idx] * wgt;
                                sz += rawZ[idx] * wgt;
                            }
                        }
                    }
                    double dirX = sx;
                    double dirZ = sz;
                    // When nearby directions cancel out, the column's own direction is used.
                    if (dirX * dirX + dirZ * dirZ <= 1e-9) {
                        dirX = rawX[cj * span + ci];
                        dirZ = rawZ[cj * span + ci];
                    }
                    int mi = cj * span + ci;
                    // mouthW is 0 away from mouths, so the turn and its blend weight only apply
                    // near them.
                    double fan = mouthW[mi];
                    if (fan > 0.0) {
                        // Turn toward the mouth's spread direction, or toward the wider side of the channel.
                        double turn;
                        // Core columns near a mouth have no away-from-mouth vector and turn by
                        // width asymmetry instead.
                        if (mouthX[mi] == 0.0 && mouthZ[mi] == 0.0) {
                            double px = -dirZ;
                            double pz = dirX;
                            int runP = perpRun(core, span, ci, cj, px, pz);
                            int runM = perpRun(core, span, ci, cj, -px, -pz);
                            // Example: runP 2 and runM 6 give 0.9 × 4/8 = 0.45 rad; a positive
                            // turn rotates the direction toward (-dirZ, dirX), i.e. toward the +p
                            // side.
                            turn = MOUTH_FAN * ((double) (runM - runP) / Math.max(1, runM + runP));
                        } else {
                            // The signed angle from the current direction to the away-from-mouth
                            // direction, from their cross and dot products.
                            turn = Math.atan2(dirX * mouthZ[mi] - dirZ * mouthX[mi],
                                    dirX * mouthX[mi] + dirZ * mouthZ[mi]);
                        }
                        // The turn is scaled by the fade weight and then clamped to ±45°.
                        turn = Math.max(-MOUTH_TURN_MAX, Math.min(MOUTH_TURN_MAX, turn * fan));
                        double cs = Math.cos(turn);
                        double sn = Math.sin(turn);
                        // Standard 2D rotation of (dirX, dirZ) by turn.
                        double tx = dirX * cs - dirZ * sn;
                        double tz = dirX * sn + dirZ * cs;
                        double tl = Math.hypot(tx, tz);
                        if (tl > 1e-9) {
                            dirX = tx / tl;
                            dirZ = tz / tl;
                        }
                    }
                    // Follow the bank: the mean direction toward non-flow columns is the bank normal.
                    double bnx = 0.0;
                    double bnz = 0.0;
                    int nonFlow = 0;
                    // With BANK_R 8 and the centre at 8..25, reads stay inside 0..33.
                    for (int dj = -BANK_R; dj <= BANK_R; dj++) {
                        for (int di = -BANK_R; di <= BANK_R; di++) {
                            if ((di != 0 || dj != 0) && !has[(cj + dj) * span + (ci + di)]) {
                                double d = Math.sqrt(di * di + dj * dj);
                                bnx += di / d;
                                bnz += dj / d;
                                nonFlow++;
                            }
                        }
                    }
                    if (nonFlow > 0) {
                        double nlen = Math.hypot(bnx, bnz);
                        // asym lies between 0 and 1: near 0 when banks surround the column evenly,
                        // near 1 when the non-flow columns all lie one way.
                        double asym = nlen / nonFlow;
                        if (nlen > 1e-6 && asym > 0.001) {
                            double px = -bnz / nlen;
                            double pz = bnx / nlen;
                            // Chooses the tangent of the two that points along the current
                            // direction, so following the bank never reverses the flow.
                            if (px * dirX + pz * dirZ < 0.0) {
                                px = -px;
                                pz = -pz;
                            }
                            // Example: asym 0.3 gives min(0.85, 0.48) = 0.48 away from mouths; fan
                            // 1 at a mouth removes the bank pull completely.
                            double w = Math.min(0.85, asym * BANK_FOLLOW) * (1.0 - fan);
                            double bx = (1.0 - w) * dirX + w * px;
                            double bz = (1.0 - w) * dirZ + w * pz;
                            double bl = Math.hypot(bx, bz);
                            if (bl > 1e-9) {
                                dirX = bx / bl;
                                dirZ = bz / bl;
                            }
                            // Flare along the bank normal where the channel widens or narrows downstream.
                            int dci = ci + (int) Math.round(dirX * 4.0);
                            int dcj = cj + (int) Math.round(dirZ * 4.0);
                            if (dci >= 0 && dcj >= 0 && dci < span && dcj < span) {
                                // Width change per block: widths 6 then 10 over 4 blocks give 1.0.
                                double dWds = (perpWidth(has, span, dci, dcj, dirX, dirZ)
                                        - perpWidth(has, span, ci, cj, dirX, dirZ)) / 4.0;
                                // Example: dWds 1.0 and asym 0.3 give 0.45, inside the ±0.5 clamp;
                                // a positive flare bends toward the summed non-flow direction, a
                                // negative one away from it.
                                double flare = Math.max(-FLARE_MAX_R, Math.min(FLARE_MAX_R, RIVER_FLARE * dWds * asym));
                                // The bank-normal sum points toward non-flow columns, so the flare
                                // is applied along it.
                                double fx2 = dirX + flare * (bnx / nlen);
                                double fz2 = dirZ + flare * (bnz / nlen);
                                double fl2 = Math.hypot(fx2, fz2);
                                if (fl2 > 1e-9) {
                                    dirX = fx2 / fl2;
                                    dirZ = fz2 / fl2;
                                }
                            }
                        }
                    }
                    // Wide channels get a wavy, feathered edge.
                    double edge = edgeDistance(has, span, ci, cj, FEATHER);
                    // The column is kept if it is at least FEATHER from the edge, lies in a
                    // channel under WIDE_MIN wide, or is farther from the edge than the wave
                    // threshold at its world position; otherwise it stays NONE and the edge
                    // becomes wavy.
                    if (!(edge < FEATHER) || perpWidth(has, span, ci, cj, dirX, dirZ) < WIDE_MIN
                            || !(edge < wave((cx << 4) + lx, (cz << 4) + lz))) {
                        // Speed is copied unchanged from the (grown) raw speed; only direction is
                        // smoothed.
                        padded[lx + 1 + (lz + 1) * 18] = encode(dirX, dirZ);
                        paddedS[lx + 1 + (lz + 1) * 18] = rawS[cj * span + ci];
                    }
                }
            }
        }

        // Final layer: band, 3x3-smoothed angle and speed per column.
        byte[] grid = new byte[LAYER];
        // Angles start as NONE; speeds and bands of columns without flow stay zero.
        Arrays.fill(grid, 0, SIZE, NONE);
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                byte own = padded[lx + 1 + (lz + 1) * 18];
                if (own != NONE) {
                    // Window index of this chunk column.
                    int bi = (lz + m) * span + (lx + m);
                    int lo = rawLo[bi];
                    int hi = rawHi[bi];
                    // Columns that only got flow by growth or from the river field have no band of
                    // their own.
                    if (lo == Short.MIN_VALUE) {
                        // Borrow the nearest band within 3 columns.
                        for (int r = 1; r <= 3 && lo == Short.MIN_VALUE; r++) {
                            // Searches squares of growing radius up to 3 and takes the first band
                            // found in scan order.
                            for (int dj = -r; dj <= r && lo == Short.MIN_VALUE; dj++) {
                                for (int di = -r; di <= r; di++) {
                                    int ni = bi + dj * span + di;
                                    if (ni >= 0 && ni < rawLo.length && rawLo[ni] != Short.MIN_VALUE) {
                                        lo = rawLo[ni];
                                        hi = rawHi[ni];
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The top is raised to the highest band top within a 5×5 neighbourhood, so a
                    // column's band reaches the water surface of its neighbours.
                    if (lo != Short.MIN_VALUE) {
                        for (int dj = -2; dj <= 2; dj++) {
                            for (int di = -2; di <= 2; di++) {
                                int ni = bi + dj * span + di;
                                // Neighbours without a band are skipped; this only ever raises hi.
                                if (ni >= 0 && ni < rawHi.length && rawLo[ni] != Short.MIN_VALUE && rawHi[ni] > hi) {
                                    hi = rawHi[ni];
                                }
                            }
                        }
                    }
                    // A column counts as stream if it or any column within 2 came from a stream
                    // rather than the river field alone.
                    boolean streamColumn = fromStream[bi];
                    for (int dj = -2; dj <= 2 && !streamColumn; dj++) {
                        for (int di = -2; di <= 2 && !streamColumn; di++) {
                            int ni = bi + dj * span + di;
                            streamColumn = ni >= 0 && ni < fromStream.length && fromStream[ni];
                        }
                    }
                    // No band: the default sea band. A real band of the default height is widened
                    // by one below so it stays distinguishable from it.
                    if (lo == Short.MIN_VALUE) {
                        // Example with sea level 63: band 53..65.
                        lo = seaBandLo;
                        hi = seaBandHi;
                        // Near streams the default band becomes 14 tall, so streamCurrentAt still
                        // reports current there.
                        if (streamColumn) {
                            lo--;
                        }
                    } else if (hi - lo == RIVER_BAND_SPAN) {
                        // Example: bed 60 and surface 70 give 59..71, exactly 12 tall, so the band
                        // is stored as 58..71.
                        lo--;
                    }
                    // Band is written even where the angle below falls back to own.
                    putBand(grid, 0, lx + lz * 16, lo, hi);
                    double sx = 0.0;
                    double sz = 0.0;
                    // 3×3 weighted circular mean of the padded angles, which is why padded has a
                    // one-column border.
                    for (int dj = -1; dj <= 1; dj++) {
                        for (int di = -1; di <= 1; di++) {
                            byte b = padded[lx + 1 + di + (lz + 1 + dj) * 18];
                            if (b != NONE) {
                                double wgt = 1.0 / (1.0 + di * di + dj * dj);
                                sx += LUT_COS[b & 0xFF] * wgt;
                                sz += LUT_SIN[b & 0xFF] * wgt;
                            }
                        }
                    }
                    // If the neighbouring angles cancel, the column keeps its own unsmoothed
                    // angle.
                    grid[lx + lz * 16] = sx * sx + sz * sz > 1e-9 ? encode(sx, sz) : own;
                    // Speed is packed from the padded (unsmoothed) speed of this column.
                    grid[SPEED_OFF + lx + lz * 16] = packSpeed(paddedS[lx + 1 + (lz + 1) * 18]);
                }
            }
        }
        return grid;
    }

    /** Bilinear sample of the quarter-resolution river mask at a block. */
    private static double bilinearRiver(float[] rqf, int qSpanX, int qSpanZ, int qBaseX, int qBaseZ, int wx, int wz) {
        // The 1.5 offset puts block 4q+1.5, the centre of quarter cell q, exactly on index q:
        // block 9 in cell qBaseX+2 reads fx = 1.875 - qBaseX.
        double fx = (wx - 1.5) / 4.0 - qBaseX;
        double fz = (wz - 1.5) / 4.0 - qBaseZ;
        int i0 = (int) Math.floor(fx);
        int j0 = (int) Math.floor(fz);
        double tx = fx - i0;
        double tz = fz - j0;
        // Interpolates along x on row j0 and row j0+1, then between those rows along z.
        double a = rqAt(rqf, qSpanX, qSpanZ, i0, j0)
                + (rqAt(rqf, qSpanX, qSpanZ, i0 + 1, j0) - rqAt(rqf, qSpanX, qSpanZ, i0, j0)) * tx;
        double b = rqAt(rqf, qSpanX, qSpanZ, i0, j0 + 1)
                + (rqAt(rqf, qSpanX, qSpanZ, i0 + 1, j0 + 1) - rqAt(rqf, qSpanX, qSpanZ, i0, j0 + 1)) * tx;
        return a + (b - a) * tz;
    }

    private static double rqAt(float[] rqf, int qSpanX, int qSpanZ, int qi, int qj) {
        // Cells outside the mask read as 0, i.e. not river.
        return qi >= 0 && qj >= 0 && qi < qSpanX && qj < qSpanZ ? rqf[qj * qSpanX + qi] : 0.0;
    }

    /** Distance to the nearest non-flow column within {@code r}, else {@code r}. */
    private static double edgeDistance(boolean[] has, int span, int ci, int cj, int r) {
        // The search covers a square of radius r and keeps the nearest Euclidean distance. A gap
        // at (3, 4) is 5 away, which is beyond r = 4, so the result stays 4.
        double best = r;
        for (int dj = -r; dj <= r; dj++) {
            for (int di = -r; di <= r; di++) {
                // Indexes the window directly; callers pass centres at least r from the edge.
                if ((di != 0 || dj != 0) && !has[(cj + dj) * span + (ci + di)]) {
                    double d = Math.sqrt(di * di + dj * dj);
                    if (d < best) {
                        best = d;
                    }
                }
            }
        }
        return best;
    }

    /** Channel width across the given direction, each side capped at 10. */
    private static int perpWidth(boolean[] has, int span, int ci, int cj, double dirX, double dirZ) {
        // A zero direction has no perpendicular, so the width is reported as 0.
        double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (len < 1e-9) {
            return 0;
        }
        double px = -dirZ / len;
        double pz = dirX / len;
        // Centre column plus the run on each side, so the result is 1..21.
        return 1 + perpRun(has, span, ci, cj, px, pz) + perpRun(has, span, ci, cj, -px, -pz);
    }

    /** Flow columns stepped along a direction before leaving the flow, up to 10 (10 past the window edge). */
    private static int perpRun(boolean[] has, int span, int ci, int cj, double px, double pz) {
        int run = 0;
        // Steps are rounded to the nearest cell, so diagonal directions may visit the same cell
        // twice.
        for (int k = 1; k <= 10; k++) {
            int i = ci + (int) Math.round(px * k);
            int j = cj + (int) Math.round(pz * k);
            if (i < 0 || j < 0 || i >= span || j >= span) {
                // Leaving the window counts as a full run of 10, i.e. as if the flow continued.
                return 10;
            }
            if (!has[j * span + i]) {
                return run;
            }
            run++;
        }
        return run;
    }

    /** Smooth edge threshold in [0, 4] varying with world position. */
    private static double wave(int x, int z) {
        // The two sines sum to a value within ±1.7.
        double s = Math.sin(x * 0.14 + z * 0.05) + 0.7 * Math.sin(x * 0.045 - z * 0.17);
        // Maps -1.7..1.7 onto 0..4: s = 0 gives a threshold of 2 blocks.
        return (s / 1.7 + 1.0) * 0.5 * 4.0;
    }

    /** The raw stream tile of a chunk, computed from the engine's column plans and stored if missing. */
    private static RawFlowTiles.Tile tileOrCompute(RiverEngine engine, int cx, int cz) {
        // Tiles already stored are reused, including ones computed by earlier builds.
        RawFlowTiles.Tile tile = RawFlowTiles.get(cx, cz);
        if (tile != null) {
            return tile;
        }
        FlowTrace.tilesComputed.incrementAndGet();
        byte[] dirX = new byte[RawFlowTiles.COLUMNS];
        byte[] dirZ = new byte[RawFlowTiles.COLUMNS];
        short[] surfaceY = new short[RawFlowTiles.COLUMNS];
        short[] bedY = new short[RawFlowTiles.COLUMNS];
        // Short.MIN_VALUE marks columns without surface or bed, as in STILL_TILE.
        Arrays.fill(surfaceY, Short.MIN_VALUE);
        Arrays.fill(bedY, Short.MIN_VALUE);
        int baseX = cx << 4;
        int baseZ = cz << 4;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                ColumnPlan p = engine.plan(baseX + dx, baseZ + dz);
                if (carriesFlow(p)) {
                    double fx = p.fluidFlowDirX();
                    double fz = p.fluidFlowDirZ();
                    double len = Math.sqrt(fx * fx + fz * fz);
                    // Columns outside a channel or with a vector shorter than MIN_FLOW keep a zero
                    // vector, which readers treat as no flow.
                    if (!(len < MIN_FLOW)) {
                        int i = dx * 16 + dz;
                        // Vector length encodes speed: 127 = speed 2.
                        double sc = 127.0 * (p.speed() / 2.0) / len;
                        // Scales the vector so its length is 127 × speed/2: speed 1 gives a length
                        // of 63.5, and build divides that back to 1.0.
                        dirX[i] = (byte) Math.round(fx * sc);
                        dirZ[i] = (byte) Math.round(fz * sc);
                        int ws = p.waterSurfaceY();
                        // A surface outside the short range is stored as missing, so build gives
                        // that column no band.
                        surfaceY[i] = ws >= -32768 && ws <= 32767 ? (short) ws : Short.MIN_VALUE;
                        // The bed is clamped to -32767..32767, keeping it off Short.MIN_VALUE,
                        // which means missing.
                        bedY[i] = (short) Math.max(-32767, Math.min(32767, p.bedY()));
                    }
                }
            }
        }
        tile = new RawFlowTiles.Tile(dirX, dirZ, surfaceY, bedY);
        // Stored for later builds of neighbouring chunks, whose windows share this tile.
        RawFlowTiles.put(cx, cz, tile);
        return tile;
    }

    private static RawFlowTiles.Tile tileFor(RawFlowTiles.Tile[] tiles, int baseChunkX, int baseChunkZ, int wx, int wz) {
        // Offset of the column's chunk from the window's corner chunk, 0..2 inside the 3×3 block.
        int tx = (wx >> 4) - baseChunkX;
        int tz = (wz >> 4) - baseChunkZ;
        if (tx >= 0 && tx <= 2 && tz >= 0 && tz <= 2) {
            return tiles[tz * 3 + tx];
        }
        return null;
    }

    public static byte[] peek(int cx, int cz) {
        // Returns the raw entry without building: null when absent, or the zero-length EMPTY
        // marker for a chunk known to have no flow.
        return CACHE.get(key(cx, cz));
    }

    public static void invalidateArea(int minX, int minZ, int size) {
        // Converts the block square to the range of chunks it touches: minX 10 and size 20 cover
        // blocks 10..29, so chunks 0..1.
        int c0x = minX >> 4;
        int c0z = minZ >> 4;
        int c1x = (minX + size - 1) >> 4;
        int c1z = (minZ + size - 1) >> 4;
        for (int cx = c0x; cx <= c1x; cx++) {
            for (int cz = c0z; cz <= c1z; cz++) {
                // Only the grid entry is removed, so the next getOrBuild or buildProvisional finds
                // it missing and rebuilds.
                CACHE.remove(key(cx, cz));
            }
        }
    }

    public static void clear() {
        // The server side of the underlay is reset along with this grid cache.
        RTFFlowUnderlay.clearServer();
        CACHE.clear();
        ORDER.clear();
    }
}
