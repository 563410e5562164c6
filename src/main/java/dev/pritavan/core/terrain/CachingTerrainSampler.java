/*
 * Wraps a terrain sampler and caches four column queries: height, surfaceHeight, groundHeight and
 * groundHeightExact. Each query has its own concurrent map bounded by capacity, plus a queue in
 * insertion order that supplies eviction victims. Results equal to the sentinel are passed back
 * uncached, except in surfaceHeight, which stores every value. Each instance counts its own hits
 * and misses and also feeds the static totals. A static registry of weak references lets
 * memoryStats add up live instances and their entries. All other methods forward directly to the
 * delegate.
 */
package dev.pritavan.core.terrain;

import dev.pritavan.core.ColumnKey;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public final class CachingTerrainSampler implements TerrainSampler {
    private final TerrainSampler delegate;
    /**
     * Weak references let memoryStats find live instances without keeping them reachable;
     * copy-on-write gives its loop a stable snapshot.
     */
    private static final List<WeakReference<CachingTerrainSampler>> REGISTRY = new CopyOnWriteArrayList<>();
    private final int capacity;
    /**
     * Compared with ==, and NaN never equals anything, so the two-argument constructor's NaN
     * sentinel matches no result and every value is cached.
     */
    private final double sentinel;
    private final ConcurrentHashMap<Long, Double> heightCache = new ConcurrentHashMap<>();
    /**
     * Keys are queued in insertion order and evicted from the head. A hit never reorders the
     * queue, so the oldest insert leaves first, not the least recently read.
     */
    private final ConcurrentLinkedQueue<Long> heightOrder = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<Long, Double> surfaceCache = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> surfaceOrder = new ConcurrentLinkedQueue<>();
    private final AtomicLong hitCount = new AtomicLong();
    private final AtomicLong missCount = new AtomicLong();
    private final ConcurrentHashMap<Long, Double> groundCache = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> groundOrder = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<Long, Double> groundExactCache = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> groundExactOrder = new ConcurrentLinkedQueue<>();
    /**
     * Static totals over every instance, bumped alongside each instance's own counters.
     */
    public static final LongAdder HITS_ALL = new LongAdder();
    public static final LongAdder MISSES_ALL = new LongAdder();

    /**
     * Returns three values: the number of registered instances still alive, their combined entry
     * count across all four maps, and that count times 110. Cleared references are skipped here,
     * not removed.
     */
    public static long[] memoryStats() {
        long samplers = 0L;
        long entries = 0L;
        for (var ref : REGISTRY) {
            CachingTerrainSampler s = ref.get();
            if (s == null) {
                continue;
            }
            samplers++;
            entries += s.heightCache.size() + s.surfaceCache.size() + s.groundCache.size() + s.groundExactCache.size();
        }
        return new long[]{samplers, entries, entries * 110L};
    }

    private static long key(int x, int z) {
        return ColumnKey.of(x, z);
    }

    public CachingTerrainSampler(TerrainSampler delegate, int capacity) {
        this(delegate, capacity, Double.NaN);
    }

    public CachingTerrainSampler(TerrainSampler delegate, int capacity, double sentinel) {
        this.delegate = delegate;
        this.capacity = capacity;
        // Prunes cleared references on each construction so the list does not fill with dead
        // entries.
        REGISTRY.removeIf(ref -> ref.get() == null);
        REGISTRY.add(new WeakReference<>(this));
        this.sentinel = sentinel;
    }

    @Override
    public int waterBiomeClass(int x, int z) {
        return this.delegate.waterBiomeClass(x, z);
    }

    @Override
    public int waterBiomeClassAt(int x, int y, int z) {
        return this.delegate.waterBiomeClassAt(x, y, z);
    }

    @Override
    public double riverSurface(int x, int z) {
        return this.delegate.riverSurface(x, z);
    }

    @Override
    public boolean outletBiomeOk(int sx, int seaY, int sz) {
        return this.delegate.outletBiomeOk(sx, seaY, sz);
    }

    @Override
    public boolean batchCapable() {
        return this.delegate.batchCapable();
    }

    @Override
    public void heightsBatch(int[] xs, int[] zs, double[] out, int n) {
        // Scratch arrays sized n hold the missing columns compactly; midx maps each one back to
        // its slot in out.
        int[] mx = new int[n];
        int[] mz = new int[n];
        int[] midx = new int[n];
        int m = 0;
        for (int i = 0; i < n; i++) {
            Double c = this.heightCache.get(key(xs[i], zs[i]));
            if (c != null) {
                this.hitCount.incrementAndGet();
                HITS_ALL.increment();
                out[i] = c;
            } else {
                mx[m] = xs[i];
                mz[m] = zs[i];
                midx[m] = i;
                m++;
            }
        }
        // Every column was a hit, so the delegate is not called at all.
        if (m == 0) {
            return;
        }
        // One delegate batch call covers only the misses; e.g. n=3 with slot 1 cached gives m=2
        // and midx={0,2}, so mo[1] lands in out[2].
        double[] mo = new double[m];
        this.delegate.heightsBatch(mx, mz, mo, m);
        for (int j = 0; j < m; j++) {
            double h = mo[j];
            out[midx[j]] = h;
            // A sentinel result still reaches out but is neither cached nor counted.
            if (h == this.sentinel) {
                continue;
            }
            // Batch inserts are queued in heightOrder and trimmed to capacity after the loop.
            Double previous = this.heightCache.putIfAbsent(key(mx[j], mz[j]), h);
            // Another thread stored this column in the meantime. Its value stays in the map, while
            // out keeps the value just computed.
            if (previous != null) {
                this.hitCount.incrementAndGet();
                HITS_ALL.increment();
                continue;
            }
            this.missCount.incrementAndGet();
            MISSES_ALL.increment();
            this.heightOrder.offer(key(mx[j], mz[j]));
        }
        // Because trimming waits until here, the map can briefly hold up to m entries over
        // capacity.
        while (this.heightCache.size() > this.capacity) {
            Long old = this.heightOrder.poll();
            if (old == null) {
                break;
            }
            this.heightCache.remove(old);
        }
    }

    @Override
    public double height(int worldX, int worldZ) {
        // Checks the cache, computes on a miss, stores with putIfAbsent, then evicts the oldest
        // keys until size is within capacity. A miss is counted only when this call did the
        // insert; a sentinel result counts as neither hit nor miss.
        long k = key(worldX, worldZ);
        Double cached = this.heightCache.get(k);
        if (cached != null) {
            this.hitCount.incrementAndGet();
            HITS_ALL.increment();
            return cached;
        }
        double value = this.delegate.height(worldX, worldZ);
        if (value == this.sentinel) {
            return value;
        }
        Double previous = this.heightCache.putIfAbsent(k, value);
        // Lost an insert race, so it returns the stored value, which every caller then sees, and
        // counts the call as a hit.
        if (previous != null) {
            this.hitCount.incrementAndGet();
            HITS_ALL.increment();
            return previous;
        }
        this.missCount.incrementAndGet();
        MISSES_ALL.increment();
        this.heightOrder.offer(k);
        // With capacity 2, inserting A, B and C leaves size 3, so A is polled and removed. The
        // null check ends the loop if another thread's key is already in the map but not yet
        // queued.
        while (this.heightCache.size() > this.capacity) {
            Long old = this.heightOrder.poll();
            if (old == null) {
                break;
            }
            this.heightCache.remove(old);
        }
        return value;
    }

    @Override
    public double surfaceHeight(int worldX, int worldZ) {
        long k = key(worldX, worldZ);
        Double cached = this.surfaceCache.get(k);
        if (cached != null) {
            this.hitCount.incrementAndGet();
            HITS_ALL.increment();
            return cached;
        }
        double value = this.delegate.surfaceHeight(worldX, worldZ);
        // Unlike the other cached queries, there is no sentinel check here: every surface value is
        // stored.
        Double previous = this.surfaceCache.putIfAbsent(k, value);
        if (previous != null) {
            this.hitCount.incrementAndGet();
            HITS_ALL.increment();
            return previous;
        }
        this.missCount.incrementAndGet();
        MISSES_ALL.increment();
        this.surfaceOrder.offer(k);
        while (this.surfaceCache.size() > this.capacity) {
            Long old = this.surfaceOrder.poll();
            if (old == null) {
                break;
            }
            this.surfaceCache.remove(old);
        }
        return value;
    }

    @Override
    public double groundHeightReal(int worldX, int worldZ) {
        // Not cached, and it skips this wrapper's groundHeightExact cache by calling the delegate
        // directly.
        return this.delegate.groundHeightReal(worldX, worldZ);
    }

    @Override
    public double surfaceHeightReal(int worldX, int worldZ) {
        return this.delegate.surfaceHeightReal(worldX, worldZ);
    }

    @Override
    public void groundHeightsBatch(int[] xs, int[] zs, double[] out, int n) {
        int[] mx = new int[n];
        int[] mz = new int[n];
        int[] midx = new int[n];
        int m = 0;
        for (int i = 0; i < n; i++) {
            Double c = this.groundCache.get(key(xs[i], zs[i]));
            if (c != null) {
                this.hitCount.incrementAndGet();
                HITS_ALL.increment();
                out[i] = c;
            } else {
                mx[m] = xs[i];
                mz[m] = zs[i];
                midx[m] = i;
                m++;
            }
        }
        if (m == 0) {
            return;
        }
        double[] mo = new double[m];
        // Always calls the delegate's batch method, whatever batchCapable reports; the interface
        // default then loops over single groundHeight calls.
        this.delegate.groundHeightsBatch(mx, mz, mo, m);
        for (int j = 0; j < m; j++) {
            double h = mo[j];
            out[midx[j]] = h;
            if (h == this.sentinel) {
                continue;
            }
            Double previous = this.groundCache.putIfAbsent(key(mx[j], mz[j]), h);
            if (previous != null) {
                this.hitCount.incrementAndGet();
                HITS_ALL.increment();
                continue;
            }
            this.missCount.incrementAndGet();
            MISSES_ALL.increment();
            // Keys are queued in groundOrder and trimmed to capacity after the loop.
            this.groundOrder.offer(key(mx[j], mz[j]));
        }
        while (this.groundCache.size() > this.capacity) {
            Long old = this.groundOrder.poll();
            if (old == null) {
                break;
            }
            this.groundCache.remove(old);
        }
    }

    @Override
    public double groundHeight(int worldX, int worldZ) {
        // Same steps as height, but with the ground map and queue.
        long k = key(worldX, worldZ);
        Double cached = this.groundCache.get(k);
        if (cached != null) {
            this.hitCount.incrementAndGet();
            HITS_ALL.increment();
            return cached;
        }
        double value = this.delegate.groundHeight(worldX, worldZ);
        if (value == this.sentinel) {
            return value;
        }
        Double previous = this.groundCache.putIfAbsent(k, value);
        if (previous != null) {
            this.hitCount.incrementAndGet();
            HITS_ALL.increment();
            return previous;
        }
        this.missCount.incrementAndGet();
        MISSES_ALL.increment();
        this.groundOrder.offer(k);
        while (this.groundCache.size() > this.capacity) {
            Long old = this.groundOrder.poll();
            if (old == null) {
                break;
            }
            this.groundCache.remove(old);
        }
        return value;
    }

    @Override
    public boolean hasEstimate() {
        return this.delegate.hasEstimate();
    }

    @Override
    public boolean useHybridGridFill() {
        return this.delegate.useHybridGridFill();
    }

    @Override
    public double estimate(int worldX, int worldZ) {
        return this.delegate.estimate(worldX, worldZ);
    }

    @Override
    public boolean openAt(int worldX, int worldY, int worldZ) {
        return this.delegate.openAt(worldX, worldY, worldZ);
    }

    @Override
    public double groundHeightExact(int worldX, int worldZ) {
        // Cached apart from groundHeight, so one column can hold a different value in each map.
        long k = key(worldX, worldZ);
        Double cached = this.groundExactCache.get(k);
        if (cached != null) {
            this.hitCount.incrementAndGet();
            HITS_ALL.increment();
            return cached;
        }
        double value = this.delegate.groundHeightExact(worldX, worldZ);
        if (value == this.sentinel) {
            return value;
        }
        Double previous = this.groundExactCache.putIfAbsent(k, value);
        if (previous != null) {
            this.hitCount.incrementAndGet();
            HITS_ALL.increment();
            return previous;
        }
        this.missCount.incrementAndGet();
        MISSES_ALL.increment();
        this.groundExactOrder.offer(k);
        while (this.groundExactCache.size() > this.capacity) {
            Long old = this.groundExactOrder.poll();
            if (old == null) {
                break;
            }
            this.groundExactCache.remove(old);
        }
        return value;
    }

    @Override
    public boolean bakedCalibration() {
        return this.delegate.bakedCalibration();
    }

    public long hits() {
        return this.hitCount.get();
    }

    public long misses() {
        return this.missCount.get();
    }

    public int hitPercent() {
        // Integer percent, truncated: 2 hits and 1 miss give 200/3 = 66. Returns 0 before any
        // counted lookup.
        long h = this.hitCount.get();
        long t = h + this.missCount.get();
        return t > 0L ? (int)(h * 100L / t) : 0;
    }
}
