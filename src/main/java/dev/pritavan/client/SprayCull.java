package dev.pritavan.client;

/**
 * Skips spray from columns that lie behind the camera, beyond a fixed distance.
 */
public final class SprayCull {

    /** Columns within this distance are never culled. */
    public static final int KEEP_ALL = 24;

    /** Cosine threshold of the rear cone; slightly below zero so columns beside the view are kept. */
    private static final double COS_LIMIT = -0.17;

    /** On unless started with -Dstreamsreflowing.noparticlecull. */
    public static final boolean ENABLED = !Boolean.getBoolean("pritavan.noparticlecull");

    private SprayCull() {
    }

    /**
     * True when the horizontal offset (dx, dz) points away from the horizontal look
     * direction by more than the rear-cone threshold.
     */
    public static boolean behind(double dx, double dz, double chebyshev,
                                 double lookX, double lookZ, double lookLen) {
        // Columns that are near, or seen while looking almost straight up or down (horizontal look
        // length near zero), are always kept.
        if (!ENABLED || chebyshev <= KEEP_ALL || lookLen < 1.0e-4) return false;
        // Chebyshev distance stands in for the true length. The effective cosine limit is
        // therefore -0.17 along an axis and about -0.12 on a diagonal. A column 30 blocks straight
        // behind gives -30 < -5.1 and is culled.
        return (dx * lookX + dz * lookZ) < COS_LIMIT * chebyshev * lookLen;
    }
}
