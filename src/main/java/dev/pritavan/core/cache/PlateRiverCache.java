package dev.pritavan.core.cache;

import dev.pritavan.Constants;
import dev.pritavan.core.build.BuildGate;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.RiverNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Per-plate river networks, built once per plate and shared between
 * threads: a second arrival waits on the first arrival's build instead of
 * building again. Idle plates are evicted, least recently used first, past
 * a resident-count cap and, when disk-backed, past a byte budget.
 */
public final class PlateRiverCache {
    /** A backstop on the number of resident plates. */
    private static final int MAX_RESIDENT = 128;
    /** The byte budget when disk-backed; the system property is in MiB. */
    private static final long diskBudgetBytes = Long.getLong("pritavan.platecachemb",  64) * 1024L * 1024L;
    /** Under byte pressure alone, a plate is evictable only if untouched this long. */
    private static final long IDLE_EVICT_NANOS = 60_000_000_000L;
    /** Minimum gap between eviction sweeps started from a touch. */
    private static final long EVICT_GRACE_NANOS = 5_000_000_000L;
    /** How long a waiting thread with a fallback waits on another thread's build. */
    private static final long WAIT_NANOS = 5 * 60_000_000_000L;

    /** Live instances, so their parked waiters can be released. */
    private static final Set<PlateRiverCache> instances = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /** Set by {@link #releaseAllWaiters}: {@link #whenReady} then completes at once. */
    private static volatile boolean waitersReleased;

    /** Set by {@code caldiag}: logs who starts each plate build. */
    private static final boolean diagnostics = Boolean.getBoolean("pritavan.caldiag");

    /**
     * One future per plate, so only one thread builds it. A failed build removes its own future so
     * a later call can retry.
     */
    private final ConcurrentHashMap<PlateKey, CompletableFuture<RiverNetwork>> networks = new ConcurrentHashMap<>();
    /** Resident plate to (retained bytes, last-touch nanos); drives eviction. */
    private final ConcurrentHashMap<PlateKey, long[]> lastUsed = new ConcurrentHashMap<>();
    /**
     * The sum of the byte counts held in lastUsed.
     */
    private final AtomicLong residentBytes = new AtomicLong();
    /** Consecutive build failures per plate, logged for the first two attempts; reset on success. */
    private final ConcurrentHashMap<PlateKey, Integer> failures = new ConcurrentHashMap<>();
    private final ReentrantLock evictLock = new ReentrantLock();
    private volatile long lastSweepNanos;

    /** Whether the byte budget applies. */
    private volatile boolean diskBacked;

    /** Futures handed out by {@link #whenReady} before the plate's build existed; completed when a build ends. */
    private final ConcurrentHashMap<PlateKey, CompletableFuture<Void>> pendingWaiters = new ConcurrentHashMap<>();

    public PlateRiverCache() {
        // The weak set drops caches that are no longer referenced elsewhere.
        instances.add(this);
    }

    /** Clears the released flag again. */
    public static void reopen() {
        waitersReleased = false;
    }

    /** Completes every parked waiter on every live cache and makes later waits complete at once. */
    public static void releaseAllWaiters() {
        // The flag is set first, so whenReady calls from now on return completed futures.
        waitersReleased = true;
        // Iterating a synchronized map's key set requires holding its lock.
        synchronized (instances) {
            for (PlateRiverCache cache : instances) {
                for (CompletableFuture<Void> waiter : cache.pendingWaiters.values()) {
                    waiter.complete(null);
                }
                cache.pendingWaiters.clear();
            }
        }
    }

    /** The disk byte budget. */
    public static long diskBackedBudgetBytes() {
        return diskBudgetBytes;
    }

    /** A plate's consecutive build failures. */
    public int failures(final PlateKey key) {
        return this.failures.getOrDefault(key, 0);
    }

    public void setDiskBacked(final boolean diskBacked) {
        this.diskBacked = diskBacked;
    }

    /**
     * The plate's river network — resident, awaited from another thread's
     * build, or built here by {@code builder}. {@code fallback}, when given,
     * is served instead if a wait on another thread's build times out or
     * is interrupted.
     */
    public RiverNetwork get(PlateKey key, final Supplier<RiverNetwork> builder,
                            final Supplier<RiverNetwork> fallback) {
        final CompletableFuture<RiverNetwork> existing = this.networks.get(key);
        if (existing != null) {
            final RiverNetwork net = joinOrWait(key, existing, fallback);
            touch(key);
            return net;
        }
        final CompletableFuture<RiverNetwork> fresh = new CompletableFuture<>();
        // putIfAbsent makes exactly one caller the builder. Every other caller waits on its
        // future.
        final CompletableFuture<RiverNetwork> raced = this.networks.putIfAbsent(key, fresh);
        if (raced != null) {
            final RiverNetwork net = joinOrWait(key, raced, fallback); // lost the race
            touch(key);
            return net;
        }
        // Log the class-and-method trail of a build started off the engine's own threads.
        if (diagnostics) {
            final String thread = Thread.currentThread().getName();
            final StringBuilder who = new StringBuilder();
            if (!thread.startsWith("pritavan-")) {
                int shown = 0;
                for (final StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    final String cls = frame.getClassName();
                    if (cls.startsWith("java.") || cls.startsWith("jdk.") || cls.endsWith("PlateRiverCache") || cls.endsWith("Thread")) {
                        continue;
                    }
                    who.append(shown++ == 0 ? " via " : " < ").append(cls.substring(cls.lastIndexOf('.') + 1)).append('.').append(frame.getMethodName());
                    if (shown == 8) {
                        break;
                    }
                }
            }
            Constants.LOG.info("[SR-BUILDSTART] plate ({},{}) on {}{}", key.cx(), key.cz(), thread, who);
        }
        final RiverNetwork net;
        try {
            // The build runs on the calling thread with no lock held.
            net = builder.get();
        } catch (final Throwable t) {
            // The two-argument remove drops only this attempt's future. Completing it
            // exceptionally passes the error to anyone already waiting.
            this.networks.remove(key, fresh);
            fresh.completeExceptionally(t);
            final int streak = this.failures.merge(key, 1, Integer::sum);
            if (streak <= 2) {
                Constants.LOG.warn("Streams Reflowing: preparing the streams of plate ({},{}) failed (attempt {}); land there generates without them until this is fixed.", key.cx(), key.cz(), streak, t);
            }
            // Parked waiters are released on failure too, since whenReady promises completion
            // either way.
            final CompletableFuture<Void> parked = this.pendingWaiters.remove(key);
            if (parked != null) {
                parked.complete(null);
            }
            // The original throwable reaches the caller unwrapped.
            throw t;
        }
        // Until lastUsed is set below, touch finds no record for this plate and does nothing.
        fresh.complete(net);
        this.failures.remove(key);
        // Build complete; release anyone parked for this network.
        final CompletableFuture<Void> parked = this.pendingWaiters.remove(key);
        if (parked != null) {
            parked.complete(null);
        }
        final long bytes = net.approxBytes();
        // Index 0 holds bytes and index 1 the last touch. touch updates index 1 in place.
        // Recorded only while this build's future is still the plate's entry.
        this.networks.computeIfPresent(key, (k, current) -> {
            if (current == fresh) {
                this.lastUsed.put(k, new long[]{bytes, System.nanoTime()});
                this.residentBytes.addAndGet(bytes);
            }
            return current;
        });
        // Passing the key keeps the plate just built from being evicted by its own sweep.
        trimToBudget(key);
        return net;
    }

    /**
     * Records use of a resident plate and, when disk-backed and over the
     * byte budget, runs an eviction sweep at most once per
     * {@link #EVICT_GRACE_NANOS}.
     */
    private void touch(final PlateKey key) {
        final long[] rec = this.lastUsed.get(key);
        if (rec == null) {
            return;
        }
        final long now = System.nanoTime();
        rec[1] = now;
        // A touch sweeps only when disk-backed, over budget, and past the grace gap.
        if (this.diskBacked && this.residentBytes.get() > diskBudgetBytes && now - this.lastSweepNanos > EVICT_GRACE_NANOS) {
            trimToBudget(null);
        }
    }

    /** Evict idle plates down to the byte budget and a resident-count cap. LRU; never the entry just requested. */
    private void trimToBudget(final PlateKey justUsed) {
        // A thread that cannot get the lock skips the sweep rather than waiting.
        if (!this.evictLock.tryLock()) {
            return; // another thread is already trimming
        }
        try {
            final long now = System.nanoTime();
            this.lastSweepNanos = now;
            final long byteBudget = this.diskBacked ? diskBudgetBytes : Long.MAX_VALUE;
            // Without disk backing, only the resident count can trigger eviction.
            if (this.residentBytes.get() <= byteBudget && this.networks.size() <= MAX_RESIDENT) {
                return;
            }
            final List<java.util.Map.Entry<PlateKey, long[]>> byAge = new ArrayList<>(this.lastUsed.entrySet());
            // Oldest touch first, ordered by touch times read once before sorting.
            final java.util.Map<PlateKey, Long> touchedAt = new java.util.HashMap<>();
            for (final java.util.Map.Entry<PlateKey, long[]> e : byAge) {
                touchedAt.put(e.getKey(), e.getValue()[1]);
            }
            byAge.sort(Comparator.comparingLong(e -> touchedAt.get(e.getKey())));
            for (final java.util.Map.Entry<PlateKey, long[]> entry : byAge) {
                final boolean tooMany = this.networks.size() > MAX_RESIDENT;
                final boolean tooBig = this.residentBytes.get() > byteBudget;
                if (!tooMany && !tooBig) {
                    break;
                }
                if (entry.getKey().equals(justUsed)) {
                    continue; // never evict the thing we just asked for
                }
                // With the count cap met, an entry younger than the idle limit means every later
                // one is younger too.
                if (!tooMany && (now - entry.getValue()[1]) < IDLE_EVICT_NANOS) {
                    break; // everything we could evict is still in use — accept the overshoot
                }
                evictPlate(entry.getKey(), entry.getValue());
            }
        } finally {
            this.evictLock.unlock();
        }
    }

    private void evictPlate(final PlateKey key, final long[] rec) {
        final CompletableFuture<RiverNetwork> net = this.networks.get(key);
        // Only completed builds are evicted.
        if (net == null || !net.isDone()) {
            return; // mid-build; leave it
        }
        // Eviction proceeds only if the future is unchanged, and the record is removed only if it
        // is unchanged too.
        if (this.networks.remove(key, net)) {
            this.lastUsed.remove(key, rec);
            this.residentBytes.addAndGet(-rec[0]);
        }
    }

    /**
     * Waits for an in-flight build. The engine's own threads, and callers
     * without {@code fallback}, join; any other thread waits up to
     * {@link #WAIT_NANOS} and then serves {@code fallback}. Callers off the
     * engine's threads, and urgent builds, promote the plate's queued build.
     */
    private static RiverNetwork joinOrWait(final PlateKey key, final CompletableFuture<RiverNetwork> existing,
                                           final Supplier<RiverNetwork> fallback) {
        // A finished future joins directly. A failed one throws CompletionException.
        if (existing.isDone()) {
            return existing.join();
        }
        final boolean ownerThread = Thread.currentThread().getName().startsWith("pritavan-");
        // When this returns true, urgentWaiterDone is called in the finally block.
        final boolean urgentWaiter = LowResGrid.noteUrgentWaiter();
        if (!ownerThread || LowResGrid.isUrgentBuild()) {
            // The key is packed as ColumnKey.pack does. promote reaches a ticket only if enter was
            // given the same packing.
            BuildGate.promote((long) key.cx() << 32 ^ key.cz() & 0xFFFFFFFFL);
        }
        final RiverNetwork net;
        try {
            if (ownerThread || fallback == null) {
                // The engine's own threads, and callers with no fallback, wait without a bound.
                return existing.join();
            }
            try {
                net = existing.get(WAIT_NANOS, TimeUnit.NANOSECONDS);
            } catch (final TimeoutException timeout) {
                return fallback.get();
            } catch (final InterruptedException ie) {
                Thread.currentThread().interrupt();
                return fallback.get();
            } catch (final ExecutionException e) {
                final Throwable cause = e.getCause();
                // The cause is rethrown as CompletionException, matching what join throws.
                throw new CompletionException(cause);
            }
        } finally {
            if (urgentWaiter) {
                LowResGrid.urgentWaiterDone();
            }
        }
        return net;
    }

    /**
     * A future that completes once the plate's build ends, successfully or
     * not. Before any build exists, waiters for a plate share one parked
     * future; after {@link #releaseAllWaiters} this completes at once.
     */
    public CompletableFuture<Void> whenReady(final PlateKey key) {
        if (waitersReleased) {
            return CompletableFuture.completedFuture(null); // waiters have been released
        }
        final CompletableFuture<RiverNetwork> existing = this.networks.get(key);
        if (existing != null) {
            // handle hides the build's failure, so the result completes normally either way.
            return existing.handle((net, ex) -> null); // wait for the build, regardless of success
        }
        final CompletableFuture<Void> waiter = this.pendingWaiters.computeIfAbsent(key, k -> new CompletableFuture<>());
        // Re-check: the build may have completed between the get and the computeIfAbsent, and its waiter-complete ran before this waiter existed, stranding it.
        final CompletableFuture<RiverNetwork> rechecked = this.networks.get(key);
        if (rechecked != null && rechecked.isDone()) {
            this.pendingWaiters.remove(key);
            waiter.complete(null);
        }
        return waiter;
    }

    /** Refreshes a resident plate's recency without building; no-op without a resident entry. */
    public void markWanted(final PlateKey key) {
        touch(key);
    }

    /** Whether the plate has an entry, built or still building. */
    public boolean contains(final PlateKey key) {
        return this.networks.containsKey(key);
    }

    /** Whether the plate's network is built successfully, without joining. */
    public boolean isReady(final PlateKey key) {
        final CompletableFuture<RiverNetwork> inflight = this.networks.get(key);
        // Failed and cancelled builds count as not ready.
        return inflight != null && inflight.isDone() && !inflight.isCompletedExceptionally() && !inflight.isCancelled();
    }

    /** Visits every completed resident network. */
    public void forEachResident(final Consumer<RiverNetwork> visitor) {
        for (final CompletableFuture<RiverNetwork> f : this.networks.values()) {
            if (f.isDone() && !f.isCompletedExceptionally()) {
                // getNow never blocks, and the future is already done here.
                final RiverNetwork net = f.getNow(null);
                if (net != null) {
                    visitor.accept(net);
                }
            }
        }
    }

    public int size() {
        return this.networks.size();
    }

    public void clear() {
        // Failure counts and parked waiters are left as they are.
        this.networks.clear();
        this.lastUsed.clear();
        this.residentBytes.set(0);
    }

    /** Retained network bytes. */
    public long residentBytes() {
        return this.residentBytes.get();
    }
}
