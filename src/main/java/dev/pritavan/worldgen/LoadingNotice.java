package dev.pritavan.worldgen;

import dev.pritavan.core.RiverEngine;

/**
 * Loading-screen text reporting river network building.
 *
 * <p>The percentage is derived from elapsed time alone, climbing exponentially toward 99%. Once building has stopped
 * for a moment the text shows 100% briefly, then a done message.
 */
public final class LoadingNotice {

    /** Time constant, in seconds, of the exponential climb toward 99%. */
    private static final double timeConstantSeconds = 20.0;
    /** A gap between calls longer than this starts a fresh cycle. */
    private static final long idleResetNanos = 3_000_000_000L;
    /** No network building for this long counts as done. */
    private static final long oneSecondNanos = 1_000_000_000L;
    /** How long the 100% text holds before the done text. */
    private static final long completionHoldNanos = 1_200_000_000L;

    private static long lastCallNanos;
    private static long buildStartNanos; // 0 = no active build cycle
    private static long lastBuildingNanos; // last time networks were seen building
    private static long doneNanos;  // 0 = still building

    private LoadingNotice() {}

    /**
     * Text for the player's loading screen, or {@code null} while no network building has been seen in this cycle.
     */
    public static synchronized String currentText() {
        long now = System.nanoTime();
        // A gap of over 3 s between calls means a new loading screen, so the cycle starts over.
        if (now - lastCallNanos > idleResetNanos) {
            buildStartNanos = 0L;
            doneNanos = 0L;
        }
        lastCallNanos = now;
        boolean building = RiverEngine.buildingNetworks();
        // No cycle starts until building is seen; until then the screen gets no text.
        if (buildStartNanos == 0L) {
            if (!building) {
                return null;
            }
            buildStartNanos = now;
            lastBuildingNanos = now;
        }
        if (building) {
            lastBuildingNanos = now;
        }
        // Done needs over 1 s with no building seen. Once set, doneNanos is cleared only by the
        // idle reset.
        if (doneNanos == 0L && !building && now - lastBuildingNanos > oneSecondNanos) {
            doneNanos = now;
        }
        if (doneNanos == 0L) {
            return progressText(now);
        }
        return doneText(now, doneNanos);
    }

    private static String progressText(long now) {
        long elapsedNanos = now - buildStartNanos;
        double elapsedSeconds = elapsedNanos / 1_000_000_000.0;
        // For example, 20 s gives 1 - e^-1 ≈ 0.632, shown as 63%; 60 s gives about 94%.
        double fraction = 1.0 - Math.exp(-elapsedSeconds / timeConstantSeconds);
        // capped below 100 until building actually stops
        int percent = (int) Math.min(99L, Math.round(99.0 * fraction));
        return "Streams Reflowing is weaving your waterways... [" + percent + "%]";
    }

    private static String doneText(long now, long done) {
        if (now - done < completionHoldNanos) {
            return "Streams Reflowing is weaving your waterways... [100%]";
        }
        return "Streams Reflowing has woven your waterways, generating world...";
    }
}
