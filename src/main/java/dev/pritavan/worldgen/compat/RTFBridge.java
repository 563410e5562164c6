package dev.pritavan.worldgen.compat;

import dev.pritavan.Constants;
import dev.pritavan.core.ColumnKey;
import dev.pritavan.flow.RTFFlowUnderlay;
import dev.pritavan.platform.Services;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads ReTerraForged's (and FreeTerraForged's) terrain from outside the mod: column heights,
 * river cells and their {@code riverWaterLevel}, and the flow field of its own rivers.
 *
 * <p>Their classes are reached by name only, never imported directly, so that this mod does not
 * link against them. {@link #loadSurface} resolves them once; when that fails the bridge reports
 * itself absent through {@link #available()}, and {@link #handleFor} returns null. The
 * {@code reterraforgedCompat} toggle and the {@code pritavan.nortf} system property
 * switch the bridge off.
 */
public final class RTFBridge {
    /**
     * Static access only.
     */
    private RTFBridge() {}

    /**
     * Bridge surfaces to try, in order: ReTerraForged first, then FreeTerraForged. Both expose the
     * same classes under a {@code world.worldgen.} package, so one reflective set resolves them;
     * whichever mod is installed hits first. Each element is
     * {@code {packagePrefix, randomStateSimpleName, flowFieldAccessor}}.
     */
    private static final String[][] bridgeCandidates = {
            {"raccoonman.reterraforged",   "RTFRandomState", "reterraforged$getFlowField"},
            {"etcodehome.freeterraforged", "FTFRandomState", "freeterraforged$getFlowField"},
    };

    /**
     * Double-checked init: surface is written before the volatile initialized flag, so a reader
     * that sees initialized also sees surface. Resolution runs once per JVM and a miss is never
     * retried.
     */
    private static volatile boolean initialized;
    private static volatile Surface surface;

    private static Surface loadSurface() {
        if (!initialized) synchronized (RTFBridge.class) {
            if (!initialized) {
                // The system property disables the bridge without touching the other mod's classes.
                if (!Boolean.getBoolean("pritavan.nortf")) {
                    // The first candidate that resolves wins; if none does, surface stays null.
                    for (String[] candidate : bridgeCandidates) {
                        try {
                            // The constructor throws on any missing required member, so a Surface
                            // exists only fully resolved.
                            surface = new Surface(candidate);
                            Constants.LOG.debug("Streams Reflowing: ReTerraForged bridge available "
                                    + "({}{}).", candidate[0],
                                    surface.flowHolderClass == null ? ", no flow field" : "");
                            break;
                        } catch (ReflectiveOperationException | LinkageError e) {
                            // A miss is expected for the mod that is not installed; the warning
                            // in warnIfUnreadable reports when a loaded mod could not be read.
                            surface = null;
                            Constants.LOG.debug("Streams Reflowing: no ReTerraForged bridge for {} "
                                    + "({}).", candidate[0], e.toString());
                        }
                    }
                    // Not reached when the system property disabled the bridge, so no warning
                    // then.
                    warnIfUnreadable(surface);
                }
                initialized = true;
            }
        }
        return surface;
    }

    /**
     * Warns when one of the supported mods is loaded but no bridge resolved. Reading the
     * loader's list is best-effort and gives up silently on failure.
     */
    private static void warnIfUnreadable(Surface bridge) {
        if (bridge != null) return;
        boolean present;
        try {
            present = false;
            // Checks every id without short-circuit; a loader failure skips the warning entirely.
            for (String id : modIds) present |= Services.PLATFORM.isModLoaded(id);
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        if (present) {
            Constants.LOG.warn("Streams Reflowing: ReTerraForged is installed but this build of it "
                    + "could not be read, so its terrain, its rivers and their current are all being "
                    + "left alone. This usually means the two mods need a compatibility update -- "
                    + "please report it.");
        }
    }

    /** Mod ids checked when no bridge resolved. */
    private static final String[] modIds = {"reterraforged", "freeterraforged"};

    /** The resolved members of whichever generator chain is installed. */
    private static final class Surface {
        final Class<?> generatorClass;          // RTFRandomState / FTFRandomState
        final Method generatorContextMethod;
        final Field lookupField, levelsField, levelScaleField;
        final Method applyCellMethod;
        final Constructor<?> cellConstructor;
        final Field cellHeightField, cellTerrainField, riverLevelField;
        final Object riverTerrain;
        // Flow field members; all null when the build does not publish them.
        final Class<?> flowHolderClass;         // IFlowFieldHolder; null if absent
        final Method flowFieldMethod, hasRiversMethod, rawGridMethod;

        Surface(String[] candidate) throws ReflectiveOperationException {
            // For example "raccoonman.reterraforged" gives
            // "raccoonman.reterraforged.world.worldgen.GeneratorContext" below.
            String pkg = candidate[0] + ".world.worldgen.";
            Class<?> generator = Class.forName(pkg + candidate[1]);
            Class<?> context   = Class.forName(pkg + "GeneratorContext");
            Class<?> lookup    = Class.forName(pkg + "cell.heightmap.WorldLookup");
            Class<?> levels    = Class.forName(pkg + "cell.heightmap.Levels");
            Class<?> cell      = Class.forName(pkg + "cell.Cell");
            Class<?> terrain   = Class.forName(pkg + "cell.terrain.TerrainType");

            generatorClass        = generator;
            generatorContextMethod = generator.getMethod("generatorContext");
            lookupField = context.getField("lookup");
            levelsField = context.getField("levels");
            // The height scale: terrainScaleFactor where it exists, worldHeight otherwise.
            Field scale;
            try {
                scale = levels.getField("terrainScaleFactor");
            } catch (NoSuchFieldException e) {
                scale = levels.getField("worldHeight");
            }
            levelScaleField = scale;

            // getMethod and getField resolve public members only.
            applyCellMethod  = lookup.getMethod("applyCell", cell, int.class, int.class, boolean.class);
            cellConstructor  = cell.getConstructor();
            cellHeightField  = cell.getField("height");
            cellTerrainField = cell.getField("terrain");
            riverLevelField  = cell.getField("riverWaterLevel");
            // A static constant; river cells are later recognised by identity against it.
            riverTerrain     = terrain.getField("RIVER").get(null);

            // Flow members are optional: a failure here leaves the rest of the surface usable.
            Class<?> holder = null; Method flowField = null, hasRivers = null, rawGrid = null;
            try {
                holder = Class.forName(pkg + "IFlowFieldHolder");
                Class<?> field = Class.forName(pkg + "ChunkFlowField");
                flowField = holder.getMethod(candidate[2]);
                hasRivers = field.getMethod("hasRivers");
                rawGrid = field.getMethod("getRawGrid");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // builds published without flow keep working, minus their current
                holder = null;
                flowField = null;
                hasRivers = null;
                rawGrid = null;
            }
            flowHolderClass = holder;
            flowFieldMethod = flowField;
            hasRiversMethod = hasRivers;
            rawGridMethod = rawGrid;
        }
    }

    /**
     * Whether ReTerraForged's flow surface is reachable at all: toggle on, a surface resolved,
     * and that surface flow-capable.
     */
    public static boolean available() {
        Surface s = loadSurface();
        // The toggle is read on every call and is not cached; the surface resolves even when the
        // toggle is off.
        return Services.PLATFORM.reterraforgedCompat() && s != null && s.flowHolderClass != null;
    }

    /**
     * The flow underlay for {@code generator}, read live from its flow field and converted, or
     * null when the bridge is off or flow-less, the generator is not a flow holder, it has no
     * rivers, or reflection fails. Not cached.
     */
    public static byte[] flowUnderlay(Object generator) {
        if (!Services.PLATFORM.reterraforgedCompat()) return null;
        Surface S = loadSurface();
        try {
            if (S == null || S.flowHolderClass == null || generator == null || !S.flowHolderClass.isInstance(generator)) return null;
            Object field = S.flowFieldMethod.invoke(generator);
            // A flow field without rivers gives null rather than an empty underlay.
            if (field == null || !(boolean) S.hasRiversMethod.invoke(field)) return null;
            return RTFFlowUnderlay.convert((byte[]) S.rawGridMethod.invoke(field));
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * A cached handle reading heights and rivers from the generator's context, or null when the
     * bridge is off, unresolved, or the generator is not a supported one. When the generator's
     * context is not available yet, nothing is cached and null is returned.
     */
    public static Handle handleFor(Object generator) {
        if (!Services.PLATFORM.reterraforgedCompat()) return null;
        Surface S = loadSurface();
        if (S == null || generator == null) return null;
        // WeakHashMap is not thread-safe, hence the lock; entries drop once the generator is
        // collected.
        synchronized (handleCache) {
            Object cached = handleCache.get(generator);
            // NO_HANDLE marks a cached failure, which get() alone could not tell apart from a
            // missing key.
            if (cached != null) return cached == NO_HANDLE ? null : (Handle) cached;
        }

        // Built outside the lock, so two threads may both build a handle; the last put wins.
        Handle handle = null;
        boolean slowPath = false;      // not cached: context not available yet, retry on a later call
        try {
            if (S.generatorClass.isInstance(generator)) {
                Object ctx = S.generatorContextMethod.invoke(generator);
                if (ctx == null) { slowPath = true; } // read before the context was published
                else {
                Object lookup = S.lookupField.get(ctx);
                Object levels = S.levelsField.get(ctx);
                // A null lookup or levels leaves handle null, and that result is cached as
                // NO_HANDLE for this generator.
                if (lookup != null && levels != null) {
                    handle = new Handle(S, lookup, S.levelScaleField.getInt(levels));
                    Constants.LOG.info("Streams Reflowing: reading terrain and rivers from ReTerraForged for this world.");
                    // Warn once when the build publishes no flow field for its rivers.
                    if (S.flowHolderClass == null && RTFBridge.flowWarned.compareAndSet(false, true)) {
                        Constants.LOG.warn("Streams Reflowing: this build of ReTerraForged does not "
                                + "publish the flow of its own rivers, so those rivers will look still. "
                                + "Streams' own rivers are unaffected. If you expected a current there, "
                                + "please report this line.");
                    }
                }
                }
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // A reflective failure is cached as NO_HANDLE and not retried for this generator.
            Constants.LOG.debug("Streams Reflowing: RTF handle failed ({}).", e.toString());
        }
        // Only the missing-context case stays uncached, so a later call can still resolve it.
        if (slowPath) { warnSlowPath(); return null; } // do not cache, retry on a later call
        synchronized (handleCache) { handleCache.put(generator, handle == null ? NO_HANDLE : handle); }
        return handle;
    }
    private static final AtomicBoolean flowWarned = new AtomicBoolean();
    private static final Map<Object, Object> handleCache = new WeakHashMap<>();
    private static final Object NO_HANDLE = new Object();
    private static final AtomicBoolean slowPathWarned = new AtomicBoolean();

    /** Warns once that the generator's context was not available. */
    private static void warnSlowPath() {
        if (slowPathWarned.compareAndSet(false, true)) {
            Constants.LOG.warn("Streams Reflowing: ReTerraForged is installed but its terrain was not "
                    + "available when this world's streams were prepared, so heights are being read the "
                    + "slow way. If stream generation is slow here, please report this line.");
        }
    }

    /** Reads columns from one lookup; queries reuse one {@code cell.Cell} per thread, not an allocation each. */
    public static final class Handle {
        private final Surface S;
        private final Object lookup;
        private final int scale;
        /**
         * applyCell writes into the cell it is given, so each thread needs its own to keep reads
         * apart.
         */
        private final ThreadLocal<Object> cellPool;

        /** Column cache bound; both caches are cleared when it is reached. */
        private static final int MAX_CACHE_SIZE = 400000;
        private final Map<Long, Long> packedCache = new ConcurrentHashMap<>();

        /** Scaled river water level per river column. */
        private final Map<Long, Float> riverSurfaceCache = new ConcurrentHashMap<>();

        Handle(Surface surface, Object lookup, int scale) {
            this.S = surface;
            this.lookup = lookup;
            this.scale = scale;
            // A constructor failure surfaces as IllegalStateException on that thread's first
            // query.
            this.cellPool = ThreadLocal.withInitial(() -> {
                try { return S.cellConstructor.newInstance(); }
                catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            });
        }

        /** Reads one column through {@code applyCell} and caches its packed height and river flag. */
        private long sampleColumn(int x, int z) {
            try {
                Object cel = cellPool.get();
                S.applyCellMethod.invoke(lookup, cel, x, z, false);
                // The cell height is scaled once here; with a scale of 256, 0.5 reads as 128.0.
                float h = S.cellHeightField.getFloat(cel) * scale;
                boolean r = S.cellTerrainField.get(cel) == S.riverTerrain;
                // The height's bits in the high 32, the river flag in bit 0.
                long packed = ((long) Float.floatToIntBits(h) << 32) | (r ? 1L : 0L);
                // Stored before the size check, so a clear right after can drop it while the
                // packed entry survives; riverSurface re-samples for that case.
                if (r) riverSurfaceCache.put(ColumnKey.of(x, z), S.riverLevelField.getFloat(cel) * scale);
                // Cleared wholesale when full.
                if (packedCache.size() >= MAX_CACHE_SIZE) {
                    packedCache.clear();
                    riverSurfaceCache.clear();
                }
                packedCache.put(ColumnKey.of(x, z), packed);
                return packed;
            } catch (ReflectiveOperationException e) {
                // Callers of height, river and riverSurface see this as an unchecked exception.
                throw new IllegalStateException("RTF bridge invocation failed", e);
            }
        }

        private long cachedColumn(int x, int z) {
            Long packed = packedCache.get(ColumnKey.of(x, z));
            // Two threads can sample the same column at once; both write the same value.
            return packed != null ? packed : sampleColumn(x, z);
        }

        public double height(int x, int z) {
            return Float.intBitsToFloat((int) (cachedColumn(x, z) >>> 32));
        }

        /** Whether the column is a river cell. */
        public boolean river(int x, int z) {
            return (cachedColumn(x, z) & 1) != 0;
        }

        /** The river water level at a river column, NaN elsewhere. */
        public double riverSurface(int x, int z) {
            if ((cachedColumn(x, z) & 1) == 0) return Double.NaN;
            Float surface = riverSurfaceCache.get(ColumnKey.of(x, z));
            // The packed entry can outlive its river level after a clear, so the column is sampled
            // again.
            if (surface == null) { sampleColumn(x, z); surface = riverSurfaceCache.get(ColumnKey.of(x, z)); }
            // Still NaN if another thread cleared the cache between the sample and this read.
            return surface != null ? surface : Double.NaN;
        }
    }

}
