/*
 * Walks a density-function tree once, counting each node by its short class name and collecting
 * kinds outside a fixed known set. scan drives the walk through mapAll with a visitor that returns
 * each node unchanged, so the tree is only inspected. scanWithDiag calls scan and, when a system
 * property is set, logs the tally. A tree is marked supported only when every node kind is
 * recognized and the walk finishes without throwing.
 */
package dev.pritavan.worldgen.regionprep;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.slf4j.Logger;

public final class FieldCensus {
    /**
     * supported is false if any kind was unrecognized or the walk threw. counts is keyed by short
     * class name. unrecognized holds one entry per unknown kind, plus the exception text on
     * failure.
     */
    public record Result(boolean supported, int totalNodes,
                         Map<String, Integer> counts,
                         List<String> unrecognized) {
    }

    /**
     * Kinds are matched by the exact name kindName returns, and any other name makes scan report
     * the tree unsupported.
     */
    private static final Set<String> RECOGNIZED_KINDS = Set.of(
            "Constant",
            "YClampedGradient",
            "Ap2",
            "MulOrAdd",
            "Mapped",
            "Noise",
            "ShiftedNoise",
            "Shift", "ShiftA", "ShiftB",
            "RangeChoice",
            "Clamp",
            "Spline",
            "BlendAlpha", "BlendOffset", "BlendDensity",
            "Marker", "MarkerOrMarked",
            "HolderHolder",
            "WeirdScaledSampler");

    private FieldCensus() {
    }

    public static Result scan(DensityFunction column) {
        Map<String, Integer> counts = new TreeMap<>();
        List<String> unrecognized = new ArrayList<>();
        // A one-element array lets the lambda bump the count, since a plain local captured by the
        // lambda would have to be effectively final.
        int[] total = {0};
        try {
            // Records kinds already reported, so an unknown kind seen many times gets one entry in
            // unrecognized. For example, three FooNode nodes give one entry but a count of 3.
            final Map<String, Boolean> reported = new LinkedHashMap<>();
            column.mapAll(node -> {
                total[0]++;
                String kind = kindName(node);
                counts.merge(kind, 1, Integer::sum);
                if (!RECOGNIZED_KINDS.contains(kind) && reported.putIfAbsent(kind, Boolean.TRUE) == null) {
                    unrecognized.add(kind + " (" + node.getClass().getName() + ")");
                }
                return node;
            });
        } catch (RuntimeException walkFailure) {
            // The partial total and tallies gathered before the throw are still returned, with
            // supported forced false.
            unrecognized.add("tree rejected visitor walk: " + walkFailure);
            return new Result(false, total[0], counts, unrecognized);
        }
        return new Result(unrecognized.isEmpty(), total[0], counts, unrecognized);
    }

    /**
     * Anonymous classes have an empty simple name, so the binary name is cut after its last dot.
     * For example, a.b.Outer$1 becomes Outer$1.
     */
    private static String kindName(DensityFunction node) {
        String simple = node.getClass().getSimpleName();
        if (simple.isEmpty()) {
            simple = node.getClass().getName();
            int dot = simple.lastIndexOf('.');
            if (dot >= 0) {
                simple = simple.substring(dot + 1);
            }
        }
        return simple;
    }

    public static Result scanWithDiag(DensityFunction column, Logger log) {
        Result result = scan(column);
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case, and
        // the scan runs either way. Lines come out in alphabetical order because counts is a
        // TreeMap.
        if (Boolean.getBoolean("pritavan.prepdiag")) {
            log.info("[SR-PREP] density tree: {} nodes, supported={}",
                    result.totalNodes(), result.supported());
            for (Map.Entry<String, Integer> entry : result.counts().entrySet()) {
                log.info("[SR-PREP]   {} x{}{}",
                        entry.getKey(), entry.getValue(),
                        RECOGNIZED_KINDS.contains(entry.getKey()) ? "" : "  <-- UNRECOGNIZED");
            }
            for (String bad : result.unrecognized()) {
                log.info("[SR-PREP]   unrecognized: {}", bad);
            }
        }
        return result;
    }
}
