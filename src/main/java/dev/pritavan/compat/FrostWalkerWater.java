package dev.pritavan.compat;

/**
 * Frost Walker water guard: a flag bound to the thread that opened it.
 *
 * <p>{@link #open()} marks the calling thread, {@link #close()} clears the mark, and
 * {@link #isOpen()} tells whether the calling thread is the one that opened it. Calls to
 * open and close should be paired.
 */
public final class FrostWalkerWater {
    /** The thread that opened the window, or {@code null} while closed. */
    private static volatile Thread openedBy;

    public static void open() {
        // A single slot: opening on a second thread replaces the first thread's mark.
        openedBy = Thread.currentThread();
    }

    public static void close() {
        // Clears the mark whichever thread calls it, so a close from another thread also ends the
        // window.
        openedBy = null;
    }

    public static boolean isOpen() {
        return openedBy == Thread.currentThread();
    }

    private FrostWalkerWater() {}
}
