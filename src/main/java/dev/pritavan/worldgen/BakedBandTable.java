/*
 * Picks and parses a calibration table bundled as a JSON resource for the detected set of terrain
 * generators. lookup builds a band key from the installed generators, tries up to five versioned
 * resource files, and keeps the best eligible one. loadBand parses each file, checks its version
 * requirements through satisfies, compareVersions and parseVersion, and checks the band layout.
 * The loaded table holds parallel per-band arrays that safeForWindow reads to flag the bands whose
 * spread fits a caller's window.
 */
package dev.pritavan.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pritavan.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Baked band table, read from resources/pritavan/fastcal/<band-key>[.vN].json.
 * <band-key> is the '+'-joined sorted detected-generator names, or "vanilla".
 * Among the files whose optional "requires" (version specs against live mod
 * versions, e.g. {@code "somemod":"<=0.1.3"}) all pass, the one with the most
 * requirements wins, a later file winning ties. No match -> null, and the
 * per-world calibration is used instead.
 */
public final class BakedBandTable {

    /** Generator names that make up the band key. */
    private static final String[] BAND_NAMES = {
        "tectonic", "mr_lithosphere", "mr_still_life", "terralith", "mr_epicterrain", "larion",
    };

    /**
     * The band key the table was loaded for, such as "vanilla" or "larion+tectonic".
     */
    private final String label;
    private final String verdict;
    /**
     * Parallel arrays indexed by band: centre, bias and sample count, then the p025 and p975
     * values stored as lower and upper bounds.
     */
    private final double[] centers;
    private final double[] bias;
    private final int[] sampleCounts;
    private final double[] lowerBounds;
    private final double[] upperBounds;

    private BakedBandTable(String label, String verdict, double[] centers, double[] bias, int[] sampleCounts, double[] lowerBounds, double[] upperBounds) {
        this.label = label;
        this.verdict = verdict;
        this.centers = centers;
        this.bias = bias;
        this.sampleCounts = sampleCounts;
        this.lowerBounds = lowerBounds;
        this.upperBounds = upperBounds;
    }

    /** The baked table for this install, or null -> per-world calibration. */
    public static BakedBandTable lookup(Predicate<String> installed, UnaryOperator<String> versionOf) {
        // A TreeSet sorts the names, so the key follows alphabetical order rather than BAND_NAMES
        // order: tectonic plus terralith gives "tectonic+terralith".
        Set<String> active = new TreeSet<>();
        for (String band : BAND_NAMES) {
            if (installed.test(band)) {
                active.add(band);
            }
        }
        String key = active.isEmpty() ? "vanilla" : String.join("+", active);
        String base = "/pritavan/fastcal/";
        ArrayList<String> candidates = new ArrayList<>();
        // Most specific eligible file; on a tie the later file wins.
        for (String suffix : new String[]{"", ".v2", ".v3", ".v4", ".v5"}) {
            // For example "/pritavan/fastcal/larion+tectonic.v2.json"; the files are tried in the
            // order "", .v2 through .v5.
            candidates.add(base + key + suffix + ".json");
        }
        BakedBandTable best = null;
        // Starting at -1 lets a file with no requirements (specificity 0) still be chosen.
        int bestSpecificity = -1;
        for (String path : candidates) {
            Loaded loaded = loadBand(path, key, versionOf);
            // Skipping only on a strictly lower specificity means an equal one overwrites, so the
            // later suffix wins ties.
            if (loaded == null || loaded.specificity < bestSpecificity) continue;
            best = loaded.table;
            bestSpecificity = loaded.specificity;
        }
        return best;
    }

    private record Loaded(BakedBandTable table, int specificity) {}

    private static Loaded loadBand(String path, String key, UnaryOperator<String> versionOf) {
        try (InputStream in = BakedBandTable.class.getResourceAsStream(path)) {
            // A missing resource just means that variant is not bundled.
            if (in == null) {
                return null;
            }
            JsonObject root = JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Any unmet or unknown version requirement disqualifies the file.
            int specificity = 0;
            if (root.has("requires")) {
                for (Map.Entry<String, JsonElement> req : root.getAsJsonObject("requires").entrySet()) {
                    String have = versionOf.apply(req.getKey());
                    if (have == null || !satisfies(have, req.getValue().getAsString())) {
                        return null;
                    }
                    // Specificity is the count of requirements met, so a file pinned to two mod
                    // versions beats one pinned to one.
                    specificity++;
                }
            }
            JsonArray bandArray = root.getAsJsonArray("bands");
            int n = bandArray.size();
            if (n == 0) {
                return null;
            }
            double[] centers = new double[n];
            double[] bias = new double[n];
            int[] counts = new int[n];
            double[] p025 = new double[n];
            double[] p975 = new double[n];
            for (int i = 0; i < n; i++) {
                JsonObject band = bandArray.get(i).getAsJsonObject();
                centers[i] = band.get("center").getAsDouble();
                bias[i] = band.get("bias").getAsDouble();
                counts[i] = band.get("n").getAsInt();
                p025[i] = band.get("p025").getAsDouble();
                p975[i] = band.get("p975").getAsDouble();
            }
            // Centres must be strictly ascending; equal or falling neighbours reject the whole
            // file.
            for (int i = 1; i < n; i++) {
                if (centers[i] <= centers[i - 1]) {
                    return null; // malformed envelope file
                }
            }
            // A file without a verdict field reports "ON".
            String verdict = root.has("verdict") ? root.get("verdict").getAsString() : "ON";
            return new Loaded(new BakedBandTable(key, verdict, centers, bias, counts, p025, p975), specificity);
        } catch (RuntimeException | IOException e) {
            if (Boolean.getBoolean("pritavan.caldiag")) {
                Constants.LOG.warn("baked fastcal table '{}' unreadable -> per-world calibration", path, e);
            }
            return null;
        }
    }

    /** Version-spec evaluation with loose numeric comparison (major.minor.patch). */
    static boolean satisfies(String installed, String spec) {
        // A spec with no operator prefix is treated as a minimum version. ">=" and "<=" are tested
        // before ">" and "<", so a two-character operator is never cut short.
        String op = ">=";
        String required = spec.trim();
        for (String candidate : new String[]{">=", "<=", "==", ">", "<"}) {
            if (required.startsWith(candidate)) {
                op = candidate;
                required = required.substring(candidate.length()).trim();
                break;
            }
        }
        // Example: installed "0.1.2" against "<=0.1.3" compares [0,1,2] with [0,1,3], giving -1,
        // so the spec is satisfied.
        int cmp = compareVersions(installed, required);
        return switch (op) {
            case ">=" -> cmp >= 0;
            case "<=" -> cmp <= 0;
            case ">" -> cmp > 0;
            case "<" -> cmp < 0;
            default -> cmp == 0;
        };
    }

    private static int compareVersions(String a, String b) {
        int[] pa = parseVersion(a);
        int[] pb = parseVersion(b);
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing trailing parts count as 0, so "1.2" equals "1.2.0".
            int cmp = Integer.compare(i < pa.length ? pa[i] : 0, i < pb.length ? pb[i] : 0);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static int[] parseVersion(String version) {
        // "1.21.11+build.3" keeps "1.21.11" and parses to [1,21,11]. Splitting on non-digits
        // leaves an empty first part for a leading letter, as in "v1.2", and that part is skipped.
        String core = version.split("\\+")[0].trim(); // drop build metadata (eg "1.21.11+build.3")
        List<Integer> nums = new ArrayList<>();
        for (String part : core.split("[^0-9]+")) {
            if (!part.isEmpty()) {
                try {
                    // A digit run too large for an int throws and is left out of the result.
                    nums.add(Integer.parseInt(part));
                } catch (NumberFormatException e) {
                    // not a number, skipped
                }
            }
        }
        int[] out = new int[nums.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = nums.get(i);
        }
        return out;
    }

    public String name() {
        return label;
    }

    public String verdict() {
        return verdict;
    }

    /** Fitted envelope centres, ascending. */
    public double[] centers() {
        return centers;
    }

    public double[] bias() {
        return bias;
    }

    /**
     * Per-band safety: enough samples, and the whole 95% spread (p025..p975)
     * inside the window [-lower, upper].
     */
    public boolean[] safeForWindow(double upper, double lower, int supportMin) {
        // lower is a positive distance below zero, so each band's lower bound is compared against
        // -lower. Example: upper 2, lower 6, supportMin 30, and a band with n 40, p025 -5 and p975
        // 1.5 is safe; a p975 of 2.5 would make it unsafe.
        boolean[] safe = new boolean[centers.length];
        for (int i = 0; i < centers.length; i++) {
            safe[i] = sampleCounts[i] >= supportMin && upperBounds[i] <= upper && lowerBounds[i] >= -lower;
        }
        return safe;
    }
}
