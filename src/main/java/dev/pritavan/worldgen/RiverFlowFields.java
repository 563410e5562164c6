package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.diag.MemBytes;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.flow.FlowTrace;
import dev.pritavan.flow.StreamFlowGrid;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

/**
 * Process-wide registry of {@link RiverFlowField}s, one per square region.
 *
 * <p>Lookups ({@link #dirAt}, {@link #flowRadAt}, {@link #bridgedNear}) only read fields already
 * in memory and answer {@code -1}/{@code NaN}/{@code false} when there is none;
 * {@link #ensureRegion} builds (or loads from the on-disk cache) the field for a region.
 *
 * <p>The biome classifier is a bounded, per-level memo over the level's own
 * {@link Climate.Sampler} (see {@link #classifierFor}).
 */
public final class RiverFlowFields {

    /** Side of one square region in blocks, resolved lazily from the platform's drainage-size
     *  option; {@code -1} until then. */
    private static volatile int regionSizeCache = -1;
    private static final int GRID_CELLS = 512;
    private static final int GRID_SPACING = 8;
    private static final int ALIGN_LONG_TRIP = 2;

    /** Regions kept in memory; the oldest-built are evicted past this. */
    private static final int MAX_CACHED_REGIONS = 256;

    private static final ConcurrentHashMap<Long, RiverFlowField> regions = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<Long> regionOrder = new ConcurrentLinkedQueue<>();

    /** Wet-column probe handed to every build (see {@link RiverFlowField}). */
    private static volatile RiverFlowField.WaterProbe waterProbe;

    /** Underground-channel probe handed to every build (see {@link RiverFlowField}). */
    private static volatile RiverFlowField.DeepChannelProbe deepChannelProbe;

    /** Deep-density evaluations this session: computed vs. answered from the memo. Reported
     *  with every field build. */
    public static final java.util.concurrent.atomic.LongAdder DEEP_DENSITY_COMPUTED =
            new java.util.concurrent.atomic.LongAdder();

    public static final java.util.concurrent.atomic.LongAdder DEEP_DENSITY_MEMO =
            new java.util.concurrent.atomic.LongAdder();

    /** Leading bytes of every cache file: "SRF1" in ASCII. */
    private static final int FILE_MAGIC = 0x53524631;

    /** Cache file format version; a file with another version is rebuilt. */
    private static final int FILE_VERSION = 29;

    private static volatile Path storeDir;

    private static volatile long storeSeed;

    private static final Map<ServerLevel, RiverFlowField.BiomeClass> classifiers = new ConcurrentHashMap<>();
    /** Warm-set ceiling for the classifier memo, in quart-column entries. */
    private static final int MAX_MEMO_ENTRIES = 1 << 18;

    private static final java.util.List<java.lang.ref.WeakReference<ConcurrentHashMap<Long, Byte>>> memoMaps =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * A racing first call may resolve twice; both compute from the same option. Tier 2 gives 1024,
     * tier 3 gives 2048, and any other tier gives 512. Once positive, the value is never re-read;
     * clear does not reset it.
     */
    private static int resolveRegionSize() {
        int cached = regionSizeCache;
        if (cached <= 0) {
            int tier = dev.pritavan.platform.Services.PLATFORM.riverDrainageSize();
            cached = switch (tier) {
                case 2 -> 1024;
                case 3 -> 2048;
                default -> 512;
            };
            regionSizeCache = cached;
        }
        return cached;
    }


    private RiverFlowFields() {}

    /** Direction at `(x, z)` from the region's cached field, or `-1` when none. */
    public static int dirAt(RiverFlowField.BiomeClass biome, RiverFlowField.OrientationField orient, int x, int z) {
        // floorDiv, not division, so x=-1 lands in region -1 rather than 0 (size 512).
        var field = cachedField(Math.floorDiv(x, resolveRegionSize()), Math.floorDiv(z, resolveRegionSize()));
        return field == null ? -1 : field.dirAt(x, z);
    }

    /** Flow tangent angle at `(x, z)` from the region's cached field, or `NaN` when no field. */
    public static double flowRadAt(RiverFlowField.BiomeClass biome, RiverFlowField.OrientationField orient, int x, int z) {
        var field = cachedField(Math.floorDiv(x, resolveRegionSize()), Math.floorDiv(z, resolveRegionSize()));
        return field == null ? Double.NaN : field.flowRadAt(x, z);
    }

    /** Whether the region's cached field reports a bridge near `(x, z)`; false when no field. */
    public static boolean bridgedNear(int x, int z) {
        var field = cachedField(Math.floorDiv(x, resolveRegionSize()), Math.floorDiv(z, resolveRegionSize()));
        return field != null && field.bridgedNear(x, z);
    }

    /** Registers the wet-column probe used by later builds. */
    public static void setWaterProbe(RiverFlowField.WaterProbe probe) {
        waterProbe = probe;
    }

    /** Registers the underground-channel probe used by later builds and {@link #deepMap}. */
    public static void setDeepChannelProbe(RiverFlowField.DeepChannelProbe probe) {
        deepChannelProbe = probe;
    }

    /** Whether `(x, z)` is inside an underground channel (see {@link RiverFlowField.DeepChannelProbe}).
     */
    public static boolean deepChannelAt(int x, int z) {
        var probe = deepChannelProbe;
        return probe != null && probe.channelAt(x, z);
    }

    /** Whether an underground-channel probe is registered at all. */
    public static boolean deepProbeReady() {
        return deepChannelProbe != null;
    }

    /**
     * Draws a patch of the verdict grid (see {@link RiverFlowField.DeepChannelProbe#verdictAt}) to
     * the log. Each character is one cell at {@link #GRID_SPACING} blocks across:
     *
     * <pre>
     *   #   a roofed channel
     *   o   an open channel     (shallow, bracketed by banks)
     *   r   open shallow water  (unbracketed)
     *   ~   deep water
     *   .   solid at river level
     *   +   the column you asked about, at the centre
     * </pre>
     *
     * @param radius cells out to the side, clamped to {@code [4, 48]}
     */
    public static void deepMap(int x, int z, int radius) {
        var probe = deepChannelProbe;
        if (probe == null) {
            Constants.LOG.info("[SR-DEEPMAP] no underground probe on this world (its generator cannot be asked)");
            return;
        }
        // The radius clamp turns 0 into 4, a 9x9 patch, and 100 into 48, 97 characters per row.
        int r = Math.max(4, Math.min(48, radius));
        int spacing = GRID_SPACING;
        Constants.LOG.info("[SR-DEEPMAP] underground channel around ({},{}), one char per {} blocks",
                x, z, spacing);
        Constants.LOG.info(
                "[SR-DEEPMAP] '#'=roofed channel  'o'=open channel (shallow, bracketed by banks)  "
                        + "'r'=open shallow water, unbracketed  '~'=deep water  '.'=solid at river level  '+'=the column you asked about");
        StringBuilder row = new StringBuilder();
        for (int dz = -r; dz <= r; dz++) {
            row.setLength(0);
            for (int dx = -r; dx <= r; dx++) {
                int cellX = x + dx * spacing;
                int cellZ = z + dz * spacing;
                // Verdict 0 is roofed and 1 is open water; anything else prints as solid.
                int ch = switch (probe.verdictAt(cellX, cellZ)) {
                    case 0 -> '#';
                    case 1 -> {
                        // Shallow open water counts as a channel only when dry ground lies within
                        // three cells on both sides along one axis.
                        int floor = probe.floorClass(cellX, cellZ);
                        if (floor == 2) {
                            yield '~';
                        }
                        // floorClass 0 is dry, 1 is shallow, 2 is deep. A floor value outside 1
                        // and 2 under open water prints 'r'.
                        if (floor == 1) {
                            boolean bracketed = false;
                            // Either axis suffices, but on that axis both the minus and the plus
                            // side need dry ground.
                            for (int axis = 0; axis < 2 && !bracketed; axis++) {
                                boolean near = false, far = false;
                                for (int k = 1; k <= 3; k++) {
                                    if (probe.floorClass(cellX - (axis == 0 ? k * spacing : 0),
                                                    cellZ - (axis == 1 ? k * spacing : 0)) == 0) near = true;
                                    if (probe.floorClass(cellX + (axis == 0 ? k * spacing : 0),
                                                    cellZ + (axis == 1 ? k * spacing : 0)) == 0) far = true;
                                }
                                bracketed = near && far;
                            }
                            yield bracketed ? 'o' : 'r';
                        }
                        yield 'r';
                    }
                    default -> '.';
                };
                // The centre marker overrides whatever the verdict was.
                if (dx == 0 && dz == 0) ch = '+';
                row.append((char) ch);
            }
            Constants.LOG.info("[SR-DEEPMAP] {}", row);
        }
    }

    /** The cached field of region `(rx, rz)`, or null. */
    private static RiverFlowField cachedField(int rx, int rz) {
        // Packs rx into the high 32 bits and rz into the low 32. The mask keeps a negative rz from
        // sign-extending over rx: (-1, 2) gives 0xFFFFFFFF00000002. Every key built in this class
        // must use the same packing.
        return regions.get((long) rx << 32 ^ (rz & 0xffffffffL));
    }

    // ==================== on-disk cache ====================

    /**
     * Enables the flow-field cache for a world: built fields are saved to disk and reloaded
     * on the next run, and saved neighbour fields take part in seam agreement.
     *
     * @param dir   the directory holding the cache files
     * @param seed  a seed identifying the generated terrain; files saved under another seed are ignored
     */
    public static void initStore(java.nio.file.Path dir, long seed) {
        storeDir = dir;
        storeSeed = seed;
    }

    /** A saved field that's missing, unreadable, or from another format, seed or region size
     *  returns {@code null}. */
    private static RiverFlowField loadField(int rx, int rz) {
        var dir = storeDir;
        if (dir == null) return null;
        // One file per region, for example f.-1.2.srf for region (-1, 2).
        var path = dir.resolve("f." + rx + "." + rz + ".srf");
        if (!java.nio.file.Files.isRegularFile(path)) return null;
        try (var in = new java.io.DataInputStream(new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(path)))) {
            // Fields must be read in the order saveField writes them: int magic, int version, long
            // seed, int region size. A change of region size option therefore makes old files
            // rebuild.
            if (in.readInt() != FILE_MAGIC
                    || in.readInt() != FILE_VERSION
                    || in.readLong() != storeSeed
                    || in.readInt() != resolveRegionSize()) return null;
            return RiverFlowField.readFrom(in);
        } catch (java.io.IOException | RuntimeException e) {
            return null;   // unusable cache file: rebuild, which overwrites it
        }
    }

    private static void saveField(int rx, int rz, RiverFlowField field) {
        var dir = storeDir;
        if (dir == null) return;
        try {
            java.nio.file.Files.createDirectories(dir);
            var path = dir.resolve("f." + rx + "." + rz + ".srf");
            // The stream writes to a side file, and the final name appears only once the stream is
            // fully written and closed.
            var tmp = dir.resolve("f." + rx + "." + rz + ".srf.tmp");
            try (var out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(java.nio.file.Files.newOutputStream(tmp)))) {
                out.writeInt(FILE_MAGIC);
                out.writeInt(FILE_VERSION);
                out.writeLong(storeSeed);
                out.writeInt(resolveRegionSize());
                field.writeTo(out);
            }
            java.nio.file.Files.move(tmp, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException | RuntimeException e) {
            Constants.LOG.debug("Flow-field save failed for region ({}, {}): {}", rx, rz, e.toString());
        }
    }

    private static RiverFlowField regionField(int rx, int rz, RiverFlowField.BiomeClass biome, RiverFlowField.OrientationField orient) {
        long key = (long) rx << 32 ^ (rz & 0xffffffffL);
        // Set only when this call built the field, so its later neighbours get re-signed against it.
        RiverFlowField[] built = new RiverFlowField[1];
        // The mapping function runs at most once per key, and other callers for the same key wait
        // on it. It may read the map, but it must not write other keys. That is why re-signing
        // later neighbours, which does put, happens after this call returns.
        RiverFlowField field = regions.computeIfAbsent(key, k -> {
            // A previous session's save answers without rebuilding; a fresh build is first
            // reconciled with the neighbours before it in row order, then saved.
            RiverFlowField loaded = loadField(rx, rz);
            RiverFlowField computed = loaded != null ? loaded : buildField(rx, rz, biome, orient);
            if (loaded == null) {
                // Only the neighbours before this one in row order count here (north row and
                // west). The identity test relies on reconciledWith returning the same instance
                // when no cell changed.
                RiverFlowField corrected = computed.reconciledWith(neighbourFlow(rx, rz, true));
                if (corrected != computed) {
                    Constants.LOG.debug("Flow field ({}, {}) re-signed {} cells to agree with a neighbour",
                            rx, rz, RiverFlowField.lastReconciled);
                    computed = corrected;
                    StreamFlowGrid.invalidateArea(rx * resolveRegionSize(), rz * resolveRegionSize(), resolveRegionSize());
                }
                saveField(rx, rz, computed);
                built[0] = computed;
            }
            regionOrder.add(k);
            return computed;
        });
        // Earlier neighbours were applied to this field above, and later ones are re-signed
        // against it here. Along every seam, the field earlier in row order is the one the other
        // must agree with.
        if (built[0] != null) reconcileNeighbours(rx, rz, built[0]);
        // Eviction follows build order, not use, so a region read constantly can still be dropped.
        // The field just returned can itself be evicted; the caller still gets it. A key polled
        // after it was already removed is harmless.
        while (regions.size() > MAX_CACHED_REGIONS) {
            Long oldest = regionOrder.poll();
            if (oldest == null) break;
            regions.remove(oldest);
        }
        return field;
    }

    /** The flows of all eight neighbours, for a fresh build (see {@link #neighbourFlow}). */
    private static RiverFlowField.NeighbourFlow neighbourFlowFor(int rx, int rz) {
        return neighbourFlow(rx, rz, false);
    }

    /** The flow of the neighbour fields in memory or on disk, first answer wins (-1 = no
     *  answer), or null when seam agreement is off or no neighbour field exists. With
     *  {@code earlierOnly} only the neighbours before this region in row order count. */
    private static RiverFlowField.NeighbourFlow neighbourFlow(int rx, int rz, boolean earlierOnly) {
        // Seam agreement is a platform option.
        if (!dev.pritavan.platform.Services.PLATFORM.riverSeamAgreement()) return null;
        // Neighbours found only on disk are read from the file on every call.
        RiverFlowField[] gathered = new RiverFlowField[8];
        int count = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;
                // With earlierOnly, the north-west, north, north-east and west neighbours are
                // kept. The other four are skipped.
                if (earlierOnly && (dz > 0 || (dz == 0 && dx > 0))) continue;
                RiverFlowField field = cachedField(rx + dx, rz + dz);
                if (field == null) field = loadField(rx + dx, rz + dz);
                if (field != null) gathered[count++] = field;
            }
        }
        if (count == 0) return null;
        final RiverFlowField[] sources = Arrays.copyOf(gathered, count);
        // Neighbours are asked row by row from the north-west, and the first non-negative
        // direction wins.
        return (x, z) -> {
            for (RiverFlowField source : sources) {
                int d = source.dirAt(x, z);
                if (d >= 0) return d;
            }
            return -1;
        };
    }

    /**
     * Re-signs the cached neighbours after this region in row order against a field this
     * session just built; each one that changes replaces the cached field, is saved, and has
     * its memoized streams invalidated.
     */
    private static void reconcileNeighbours(int rx, int rz, RiverFlowField producer) {
        // Seam agreement is a platform option.
        if (!dev.pritavan.platform.Services.PLATFORM.riverSeamAgreement()) return;
        // The fresh field becomes the neighbour flow that later fields are re-signed against.
        RiverFlowField.NeighbourFlow field = producer::dirAt;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // Only the neighbours after this region in row order: east, and the row beyond.
                if (dz < 0 || (dz == 0 && dx <= 0)) continue;
                int gx = rx + dx, gz = rz + dz;
                // Re-signed and saved under the key's lock, so builds on both sides of the
                // neighbour apply their corrections one after the other.
                regions.computeIfPresent((long) gx << 32 ^ (gz & 0xffffffffL), (k, neighbour) -> {
                    RiverFlowField corrected = neighbour.reconciledWith(field);
                    if (corrected != neighbour) {
                        Constants.LOG.debug("Flow field ({}, {}) re-signed {} cells to agree with ({}, {})",
                                gx, gz, RiverFlowField.lastReconciled, rx, rz);
                        // Replaces the value under an existing key, so regionOrder is untouched and
                        // the region keeps its age for eviction.
                        saveField(gx, gz, corrected);
                        StreamFlowGrid.invalidateArea(gx * resolveRegionSize(), gz * resolveRegionSize(), resolveRegionSize());
                    }
                    return corrected;
                });
            }
        }
    }

    private static String formatPhase(int i) {
        double[] lastPhaseMs = RiverFlowField.lastPhaseMs;
        // Prints "?" when no phase timings exist or the index is past them.
        return lastPhaseMs == null || i >= lastPhaseMs.length ? "?" : String.format(
                java.util.Locale.ROOT, "%.0f", lastPhaseMs[i]);
    }

    private static RiverFlowField buildField(int rx, int rz, RiverFlowField.BiomeClass biome, RiverFlowField.OrientationField orient) {
        long t0 = System.nanoTime();
        RiverFlowField field = RiverFlowField.build(
                rx * resolveRegionSize(), rz * resolveRegionSize(), resolveRegionSize(), resolveRegionSize(), GRID_CELLS, GRID_SPACING, ALIGN_LONG_TRIP, biome, orient, waterProbe,
                deepChannelProbe, neighbourFlowFor(rx, rz));
        double ms = (System.nanoTime() - t0) / 1e6;
        FlowTrace.fieldBuilds.incrementAndGet();
        // Build time is added in whole milliseconds, so the fraction is dropped.
        FlowTrace.fieldBuildMs.addAndGet((long) ms);
        // A fresh field re-signs this region's own columns, so its memoized streams must not survive a rebuild.
        StreamFlowGrid.invalidateArea(rx * resolveRegionSize(), rz * resolveRegionSize(), resolveRegionSize());
        int lastSampled = RiverFlowField.lastSampled;
        int lastCells = RiverFlowField.lastCells;
        // Logged at info only for a calibration run (-Dstreamsreflowing.caldiag=true), at debug otherwise.
        String msg =
                "Built river-flow field ({}, {}): {} ocean, {} river, {} flowed cells (spacing {}), {} of {} cells classified ({}%), {} ms; bridges {} ({} cells, {} rejected, {} probes); deep {} cells / {} probes (density reads this session: {} computed, {} from memo); seam {} shared cells; phases ms: classify {} / deep {} / bridge {} / flood {} / bake {} / orient {}";
        // Integer percentage; the guard keeps an empty grid from dividing by zero.
        Object[] args = new Object[]{rx, rz, field.oceanCells, field.riverCells, field.flowedCells, GRID_SPACING, lastSampled,
                lastCells, lastCells == 0 ? 0 : 100 * lastSampled / lastCells,
                String.format("%.1f", ms), RiverFlowField.lastBridges, RiverFlowField.lastBridgedCells, RiverFlowField.lastBridgeRejected,
                RiverFlowField.lastBridgeSamples, RiverFlowField.lastDeepCells, RiverFlowField.lastDeepProbes,
                DEEP_DENSITY_COMPUTED.sum(), DEEP_DENSITY_MEMO.sum(), RiverFlowField.lastSeamCells, formatPhase(0),
                formatPhase(1), formatPhase(2), formatPhase(3), formatPhase(4), formatPhase(5)};
        if (Boolean.getBoolean("pritavan.caldiag")) {
            Constants.LOG.info(msg, args);
        } else {
            Constants.LOG.debug(msg, args);
        }
        return field;
    }

    /**
     * {@code [regionCount, fieldBytes, memoEntries, memoBytes]} for the trace snapshot.
     */
    public static long[] memoryStats() {
        long regionCount = 0L;
        long fieldBytes = 0L;
        for (RiverFlowField field : regions.values()) {
            regionCount += 1L;
            fieldBytes += field.approxBytes();
        }
        // Adds 40 bytes per entry on top of the map node estimate; the same rule is applied to the
        // memo.
        long totalFieldBytes = fieldBytes + (MemBytes.hashMapNodes(regionCount) + regionCount * 40L);
        long memoEntries = 0L;
        for (WeakReference<ConcurrentHashMap<Long, Byte>> ref : memoMaps) {
            ConcurrentHashMap<Long, Byte> memo = ref.get();
            if (memo != null) {
                memoEntries += memo.size();
            }
        }
        return new long[]{regionCount, totalFieldBytes, memoEntries, MemBytes.hashMapNodes(memoEntries) + memoEntries * 40L};
    }

    /** Per-level biome-class source: a position is land / river / ocean by its biome's
     *  tags. Created once per level and dropped with it ({@link #unloadLevel}).
     */
    public static RiverFlowField.BiomeClass classifierFor(ServerLevel level) {
        // Keyed strongly by level, so an entry stays until unloadLevel or clear removes it.
        return classifiers.computeIfAbsent(level, RiverFlowFields::createClassifier);
    }

    /** Classifies biomes at sea level on the level's own {@link Climate.Sampler}. Results
     *  memoize per quart-column in a bounded set; when it overflows it is cleared and entries
     *  are resampled on the next query. */
    private static RiverFlowField.BiomeClass createClassifier(ServerLevel level) {
        net.minecraft.world.level.chunk.ChunkGenerator generator = level.getChunkSource().getGenerator();
        net.minecraft.world.level.levelgen.RandomState noiseState = level.getChunkSource().randomState();
        net.minecraft.world.level.biome.BiomeSource source = generator.getBiomeSource();
        Climate.Sampler sampler = noiseState.sampler();
        // Block Y to quart Y is a shift by 2; sea level 63 gives quart 15.
        int qy = net.minecraft.core.QuartPos.fromBlock(generator.getSeaLevel());
        // Memos are registered weakly so memoryStats can count them while they live.
        java.util.concurrent.ConcurrentHashMap<Long, Byte> memo = new java.util.concurrent.ConcurrentHashMap<>();
        // Drops references to memos already collected, so the list does not grow with every level
        // that comes and goes.
        memoMaps.removeIf(ref -> ref.get() == null);
        memoMaps.add(new java.lang.ref.WeakReference<>(memo));
        java.util.concurrent.atomic.AtomicInteger stored = new java.util.concurrent.atomic.AtomicInteger();
        // A direct-mapped per-thread cache in front of the shared memo. A slot holds the key it
        // caches (Long.MIN_VALUE when empty), so a collision is a clean miss, never a wrong answer.
        final int FILTER_BITS = 13;
        final int FILTER_SIZE = 1 << FILTER_BITS;
        final int FILTER_MASK = FILTER_SIZE - 1;
        ThreadLocal<long[]> keys =
                ThreadLocal.withInitial(
                        () -> {
                            long[] a = new long[FILTER_SIZE];
                            // Long.MIN_VALUE marks an empty slot. A real key cannot equal it,
                            // because qx = x >> 2 is never below -2^29, so the high word is never
                            // 0x80000000.
                            java.util.Arrays.fill(a, Long.MIN_VALUE);
                            return a;
                        });
        ThreadLocal<byte[]> vals = ThreadLocal.withInitial(() -> new byte[FILTER_SIZE]);
        return (x, z) -> {
            // The arithmetic shift floors negatives, so x=-1 gives qx=-1, and x=0..3 share one
            // quart column. All 16 blocks of a 4x4 column share one entry.
            int qx = x >> 2, qz = z >> 2;
            long key = (long) qx << 32 ^ (qz & 0xffffffffL);
            long[] tk = keys.get();
            byte[] tv = vals.get();
            // Folds both halves of the key into 13 bits, giving 8192 slots per thread per
            // classifier. For qx=1, qz=2: 0x0000000100000002 folds to 3.
            int slot = (int) (key ^ (key >>> 32)) & FILTER_MASK;
            if (tk[slot] == key) return tv[slot];
            Byte hit = memo.get(key);
            if (hit != null) {
                tv[slot] = hit;
                tk[slot] = key;
                return hit;
            }
            var biome = source.getNoiseBiome(qx, qy, qz, sampler);
            // 2 is ocean, 1 is river, 0 is everything else. Ocean is tested first, so a biome
            // carrying both tags counts as ocean.
            int cls =
                    biome.is(BiomeTags.IS_OCEAN)
                            ? 2
                            : biome.is(BiomeTags.IS_RIVER) || biome.is(Biomes.RIVER) || biome.is(Biomes.FROZEN_RIVER) ? 1 : 0;
            tv[slot] = (byte) cls;
            tk[slot] = key;
            // size() is checked only on every 4096th new insertion, so the memo can overshoot
            // MAX_MEMO_ENTRIES by a few thousand before it is cleared. The per-thread slots
            // survive a clear. That is harmless because a key always classifies the same way.
            if (memo.putIfAbsent(key, (byte) cls) == null
                    && (stored.incrementAndGet() & 0xFFF) == 0
                    && memo.size() > MAX_MEMO_ENTRIES) {
                // Bounded, not LRU: entries re-derive from the seed. The map is cleared rather
                // than replaced, so every holder of this reference keeps seeing the same memo.
                memo.clear();
            }
            return cls;
        };
    }

    /** Dimension teardown: drop the level's classifier and the memo it holds. */
    public static void unloadLevel(ServerLevel level) {
        // The memo lives only in this classifier's lambda. Once the lambda is unreachable, the
        // weak reference in memoMaps clears and memoryStats stops counting it.
        classifiers.remove(level);
    }

    /**
     * The continentalness orientation field for a level, sampled at sea level, or {@code null}
     * when the generator is not noise-based or its router cannot supply continentalness.
     */
    public static RiverFlowField.OrientationField orientationFor(ServerLevel level) {
        net.minecraft.world.level.chunk.ChunkGenerator generator = level.getChunkSource().getGenerator();
        if (!(generator instanceof net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator)) return null;
        net.minecraft.world.level.levelgen.DensityFunction continents;
        try {
            // Any failure to get continentalness counts as having no orientation field.
            continents = level.getChunkSource().randomState().router().continents();
        } catch (Throwable t) {
            return null; // a router without continents cannot steer
        }
        int yAtElevation = generator.getSeaLevel();
        // Continentalness is always sampled at sea level, whatever the column's height.
        return (x, z) -> continents.compute(new net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext(x, yAtElevation, z));
    }

    /** Side of one region in blocks. */
    public static int regionSize() {
        return resolveRegionSize();

    }

    /** True when the region containing `(x, z)` has a field in memory right now. */
    public static boolean isRegionReady(int x, int z) {
        long key = (long) Math.floorDiv(x, resolveRegionSize()) << 32 ^ (Math.floorDiv(z, resolveRegionSize()) & 0xffffffffL);
        return regions.containsKey(key);
    }

    /**
     * Builds (or loads, or finds cached) the field for the region containing `(x, z)` on the
     * calling thread, so later lookups there answer from memory.
     */
    public static void ensureRegion(RiverFlowField.BiomeClass biome, RiverFlowField.OrientationField orient, int x, int z) {
        regionField(Math.floorDiv(x, resolveRegionSize()), Math.floorDiv(z, resolveRegionSize()), biome, orient);
    }

    /** Cache key of the region containing `(x, z)`. */
    public static long owningRegionKey(int x, int z) {
        return (long) Math.floorDiv(x, resolveRegionSize()) << 32 ^ (Math.floorDiv(z, resolveRegionSize()) & 0xffffffffL);
    }

    /**
     * Prints an ASCII map of river currents around a point: one character per cell,
     * E east, e south-east, S south, s south-west, W west, w north-west, N north,
     * n north-east, '.' where the field has no current, and '#' where a neighbour flows
     * roughly opposite to the cell — a split or collision. Centred on `(x, z)` with
     * ±`radius` cells at the field's spacing. Only reads the cached field; when none exists
     * yet it reports that and returns.
     *
     * @param radius half-width in cells, clamped to {@code [4, 48]}
     */
    public static void flowMap(int x, int z, int radius) {
        int r = Math.max(4, Math.min(48, radius));
        var field = cachedField(Math.floorDiv(x, resolveRegionSize()), Math.floorDiv(z, resolveRegionSize()));
        if (field == null) {
            Constants.LOG.info(
                    "[SR-FLOWMAP] no river-current field built yet around ({},{}) -- it builds in the background; try again in a moment.",
                    x, z);
            return;
        }
        Constants.LOG.info(
                "[SR-FLOWMAP] river currents around ({},{}), one char per {} blocks, region size {}",
                x, z, field.spacing(), resolveRegionSize());
        Constants.LOG.info("[SR-FLOWMAP] E=east e=SE S=south s=SW W=west w=NW N=north n=NE  '.'=no current  UPPERCASE-X marks a cell a neighbour flows straight back into (a split/collision)");
        final String glyph = "EeSsWwNn";
        for (int dz = -r; dz <= r; dz++) {
            StringBuilder row = new StringBuilder();
            for (int dx = -r; dx <= r; dx++) {
                int dir = field.dirAt(x + dx * field.spacing(), z + dz * field.spacing());
                if (dir < 0) {
                    row.append('.');
                    continue;
                }
                // A neighbour flowing roughly opposite to this cell marks a split / collision.
                boolean splitting = false;
                for (int t = 0; t < 8 && !splitting; t++) {
                    int n = field.dirAt(x + dx * field.spacing() + NBR_DX[t] * field.spacing(), z + dz * field.spacing() + NBR_DZ[t] * field.spacing());
                    if (n < 0) continue;
                    // Masking keeps the difference in 0..7 even when negative: dir 1 with n 6
                    // gives 5. Values 3 to 5 are within 45 degrees of straight back.
                    int diff = (n - dir) & 7;
                    splitting = diff >= 3 && diff <= 5;
                }
                row.append(splitting ? '#' : glyph.charAt(dir));
            }
            Constants.LOG.info("[SR-FLOWMAP] {}", row.toString());
        }
    }

    /**
     * Indexed by direction, in the same order as the glyph string. Z grows southward, so index 1
     * (1, 1) is south-east.
     */
    private static final int[] NBR_DX = {1, 1, 0, -1, -1, -1, 0, 1}, NBR_DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    /** Clears all cached fields, classifiers, both probes and the store directory. */
    public static void clear() {
        // storeSeed, memoMaps and the region size stay as they are.
        regions.clear();
        regionOrder.clear();
        classifiers.clear();
        waterProbe = null;
        deepChannelProbe = null;
        storeDir = null;
    }
}
