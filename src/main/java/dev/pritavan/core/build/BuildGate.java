package dev.pritavan.core.build;

import dev.pritavan.Constants;
import dev.pritavan.core.grid.LowResGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bounds how many area builds on prefetch threads run at once, and orders
 * the queue for the free slots: demanded builds before background ones,
 * then the build nearest the focus, then arrival order. Promotion only
 * ever lifts a queued build to demanded; a running build is never cut.
 */
public final class BuildGate {
    /**
     * Lower values rank first in admitWaiters.
     */
    private static final int PRIORITY_DEMANDED = 0;
    private static final int PRIORITY_BACKGROUND = 1;

    // How many area builds may hold a slot at once; a system property.
    private static final int MAX_CONCURRENT =
            Integer.getInteger("pritavan.concurrentplates", 1);

    /**
     * Bound on a wait for the queue: a build that does not get a slot in
     * this long proceeds anyway, off the queue ({@code Ticket#bypassed}).
     */
    private static final long WAIT_SECONDS = 900;

    /**
     * Distance in blocks from the focus within which a holding build never
     * yields, and within which a waiting build may take a yielded slot.
     */
    private static final long SETTLE_RADIUS = 192;

    /**
     * How often, and how many times, a build already holding its slot may
     * stand down for work that outranks it (see {@link #yieldPoint}): at
     * most every {@link #YIELD_GRACE_NANOS} up to {@link #MAX_YIELDS}
     * times, so a build cannot be stalled forever.
     */
    private static final long YIELD_GRACE_NANOS = 2_000_000_000L;
    private static final int MAX_YIELDS = 2;

    private static final ReentrantLock lock = new ReentrantLock();
    private static final AtomicLong sequence = new AtomicLong();
    private static int activeCount;
    // Builds waiting for a slot; ranked on admission.
    private static final List<Ticket> waiting = new ArrayList<>();
    // Registered tickets by plate key, for promotion, and the ticket held on this thread.
    private static final Map<Long, Ticket> ticketsByKey = new HashMap<>();
    private static final ThreadLocal<Ticket> currentTicket = new ThreadLocal<>();
    // Whether builds entered on this thread queue as demanded.
    private static final ThreadLocal<Boolean> demandedFlag = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private BuildGate() {
    }

    private static boolean isPrefetchThread() {
        // Only the thread name decides whether a build queues.
        return Thread.currentThread().getName().startsWith("pritavan-prefetch");
    }

    /** Runs {@code r} with its builds queued as demanded. */
    public static void asDemanded(final Runnable r) {
        // Restoring the saved flag lets calls nest without an inner call clearing the outer
        // setting.
        final Boolean saved = demandedFlag.get();
        demandedFlag.set(Boolean.TRUE);
        try {
            r.run();
        } finally {
            demandedFlag.set(saved);
        }
    }

    /**
     * Takes a build slot for the region with the given plate key, waiting
     * for its turn. Only prefetch-named threads queue; on any other thread,
     * or with the gate disabled, this returns null. A nested entry on a
     * thread that already holds a ticket passes through as bypassed.
     * Callers pair enter/exit in a try/finally.
     */
    public static Ticket enter(final long key, final int minX, final int minZ,
                               final int maxX, final int maxZ) {
        // A null ticket is accepted by exit, so callers need no separate path for an ungated
        // build.
        if (MAX_CONCURRENT <= 0 || !isPrefetchThread()) {
            return null;
        }
        final Ticket ticket = new Ticket(key, new int[] {minX, minZ, maxX, maxZ},
                demandedFlag.get() ? PRIORITY_DEMANDED : PRIORITY_BACKGROUND);
        lock.lock();
        try {
            if (currentTicket.get() != null) {
                ticket.bypassed = true;
                return ticket; // nested: the outermost ticket owns the slot
            }
            // The ticket is registered before it waits, so promote can reach it while it is
            // queued.
            ticketsByKey.put(key, ticket);
            awaitTurn(ticket);
        } finally {
            lock.unlock();
        }
        // At this point the ticket either holds a slot or timed out as bypassed. Either way it is
        // this thread's ticket until exit.
        currentTicket.set(ticket);
        return ticket;
    }

    public static void exit(final Ticket ticket) {
        if (ticket == null) {
            return;
        }
        lock.lock();
        try {
            // A nested ticket is not this thread's current one, so its exit must leave the outer
            // ticket's slot and registration alone.
            if (ticket.bypassed && currentTicket.get() != ticket) {
                return;
            }
            // The two-argument remove drops the entry only if it still maps to this ticket, so a
            // newer ticket for the same key stays.
            ticketsByKey.remove(ticket.key, ticket);
            if (ticket.active) {
                ticket.active = false;
                activeCount--;
                // A freed slot is handed to the best waiter at once.
                admitWaiters();
            }
        } finally {
            lock.unlock();
        }
        currentTicket.remove();
    }

    /**
     * Promotes the build for the key region to demanded and re-ranks the
     * queue if it is still waiting. Promotion only ever lifts, never
     * demotes.
     */
    public static void promote(final long key) {
        lock.lock();
        try {
            final Ticket ticket = ticketsByKey.get(key);
            if (ticket == null || ticket.priority == PRIORITY_DEMANDED) {
                return;
            }
            ticket.priority = PRIORITY_DEMANDED;
            // Only a queued ticket gains from re-ranking. A running one keeps its slot either way.
            if (waiting.contains(ticket)) {
                admitWaiters();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A cooperative stand-down point for the build holding this thread's
     * slot: when a demanded build, or one within {@link #SETTLE_RADIUS} of
     * the focus, is waiting, the slot is handed over and re-acquired in
     * turn before this returns; otherwise returns immediately. A holder
     * that is itself demanded, bypassed, within the radius, out of yields
     * or inside its grace period never yields.
     */
    public static void yieldPoint() {
        final Ticket ticket = currentTicket.get();
        if (ticket == null) {
            return;
        }
        lock.lock();
        try {
            // These checks bound stand-downs: no more than MAX_YIELDS per build, and at least
            // YIELD_GRACE_NANOS apart.
            if (ticket.bypassed || !ticket.active
                    || ticket.priority == PRIORITY_DEMANDED
                    || ticket.yields >= MAX_YIELDS
                    || System.nanoTime() - ticket.lastYieldNanos < YIELD_GRACE_NANOS
                    || ticket.distanceSq() <= SETTLE_RADIUS * SETTLE_RADIUS) {
                return;
            }
            // Waiters near the focus count here as well as demanded ones.
            boolean outrankingWaiter = false;
            for (final Ticket w : waiting) {
                if (w.priority == PRIORITY_DEMANDED || w.distanceSq() <= SETTLE_RADIUS * SETTLE_RADIUS) {
                    outrankingWaiter = true;
                    break;
                }
            }
            if (!outrankingWaiter) {
                return;
            }
            ticket.yields++;
            ticket.active = false;
            activeCount--;
            // The slot is released before this build queues again, so a higher-ranked waiter can
            // take it.
            admitWaiters();
            // This build now queues like any other and competes on rank for a slot.
            awaitTurn(ticket);
            // The grace period restarts from the time the slot is regained.
            ticket.lastYieldNanos = System.nanoTime();
        } finally {
            lock.unlock();
        }
    }

    private static void awaitTurn(final Ticket ticket) {
        // The fast path is taken only with an empty queue, so a new arrival never passes queued
        // builds.
        if (activeCount < MAX_CONCURRENT && waiting.isEmpty()) {
            activeCount++;
            ticket.active = true;
            return;
        }
        waiting.add(ticket);
        // Ranking runs at once, and with a free slot it may admit this very ticket.
        admitWaiters();
        long remaining = TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        boolean interrupted = false;
        // The loop covers spurious wakeups. awaitNanos returns the time left, so the total wait
        // stays within WAIT_SECONDS.
        while (!ticket.active) {
            if (remaining > 0) {
                try {
                    remaining = ticket.turn.awaitNanos(remaining);
                } catch (final InterruptedException e) {
                    interrupted = true; // stop waiting; the flag is restored below
                    remaining = 0;
                }
            } else {
                break;
            }
        }
        // This is checked under the lock, so admitWaiters cannot activate the ticket after it
        // leaves the queue. A bypassed build holds no slot.
        if (!ticket.active) {
            waiting.remove(ticket);
            ticket.bypassed = true;
            Constants.LOG.warn("Streams Reflowing: an area build waited {} s for its turn and is proceeding anyway.", WAIT_SECONDS);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Admits the strongest queued builds while slots are free: demanded
     * before background, then the one nearest the focus, then arrival
     * order.
     */
    private static void admitWaiters() {
        // For example, a background build 10 blocks from the focus still ranks after a demanded
        // one 5000 blocks away.
        while (activeCount < MAX_CONCURRENT && !waiting.isEmpty()) {
            Ticket best = null;
            long bestDistance = 0;
            for (final Ticket t : waiting) {
                final long distance = t.distanceSq();
                if (best == null || t.priority < best.priority
                        || (t.priority == best.priority && (distance < bestDistance
                            || (distance == bestDistance && t.seq < best.seq)))) {
                    best = t;
                    bestDistance = distance;
                }
            }
            waiting.remove(best);
            best.active = true;
            ++activeCount;
            // Each ticket has its own condition, so only the admitted build wakes.
            best.turn.signal();
        }
    }

    /** One build's place in the gate. */
    public static final class Ticket {
        private final long key;
        private final int[] box; // minX, minZ, maxX, maxZ
        /**
         * Arrival order breaks ties between equal priority and distance.
         */
        private final long seq = sequence.getAndIncrement();
        private final Condition turn = lock.newCondition();
        private int priority;
        private boolean active;
        private boolean bypassed;
        /**
         * Starting the clock at creation means a build cannot yield within its first grace period.
         */
        private long lastYieldNanos = System.nanoTime();
        private int yields;

        private Ticket(final long key, final int[] box, final int priority) {
            this.key = key;
            this.box = box;
            this.priority = priority;
        }

        private long distanceSq() {
            return LowResGrid.focusDistanceToBoxSq(this.box[0], this.box[1], this.box[2], this.box[3]);
        }

        /** How many times this build stood aside for other work. */
        public int yields() {
            return this.yields;
        }
    }
}
