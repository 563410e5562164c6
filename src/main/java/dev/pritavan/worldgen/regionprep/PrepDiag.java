/*
 * True only when system property pritavan.gpuloud is "true", in any case.
 */
package dev.pritavan.worldgen.regionprep;

public final class PrepDiag {
    private PrepDiag() {
    }

    public static boolean loud() {
        return Boolean.getBoolean("pritavan.gpuloud");
    }
}
