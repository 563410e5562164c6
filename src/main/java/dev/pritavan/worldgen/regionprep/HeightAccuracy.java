/*
 * Fixes the tolerance for comparing column height differences and formats a summary of the columns
 * falling outside it.
 */
package dev.pritavan.worldgen.regionprep;

public final class HeightAccuracy {
    public static final int SAMPLE_COLUMNS = 1000;
    public static final double MAX_ABOVE = 3.0;
    public static final double MAX_BELOW = 6.0;

    private HeightAccuracy() {
    }

    /**
     * Accepts a difference from -6.0 to +3.0 inclusive, and NaN always fails. So 3.0 passes, while
     * 3.01 and -6.5 do not.
     */
    public static boolean inWindow(double diff) {
        return !Double.isNaN(diff) && diff <= MAX_ABOVE && diff >= -MAX_BELOW;
    }

    /**
     * For example, describe(2, 1000, 4.5, -7.0) gives "2/1000 columns outside +3.0/-6.0 (highest
     * 4.5, lowest -7.0)".
     */
    public static String describe(int worst, int checked, double highest, double lowest) {
        return worst + "/" + checked + " columns outside +" + MAX_ABOVE + "/-" + MAX_BELOW
                + " (highest " + highest + ", lowest " + lowest + ")";
    }
}
