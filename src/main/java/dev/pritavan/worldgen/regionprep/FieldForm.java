/*
 * Describes a density field as an immutable tree of record nodes, together with the noise settings
 * and vertical range used alongside it. Node is sealed, so a switch over nodes can be checked for
 * every case. Splines nest through SplineValue, which is either a float constant or another
 * spline. NoiseState and PerlinState hold noise parameters in public final fields. NoiseRegistry
 * hands out one index per distinct noise key and keeps the states in insertion order.
 */
package dev.pritavan.worldgen.regionprep;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class FieldForm {
    /**
     * The permits list is fixed, so any new node kind has to be added both here and as a record
     * implementing Node.
     */
    public sealed interface Node permits Const, YGradient, Bin, Map1, Clamp, RangeChoice,
            NoiseNode, ShiftedNoise, ShiftNoise, WeirdScaled, Blended, SplineNode,
            Interp, FlatCache, IntervalSelect, Cache2D, Extern, ZCoord {
    }

    @FunctionalInterface
    public interface Fn {
        double at(int x, int y, int z);
    }

    /**
     * Pairs an arbitrary position callback with a type label string.
     */
    public record Extern(Fn fn, String type) implements Node {
    }

    public record Cache2D(Node in) implements Node {
    }

    /**
     * Records compare array components by reference. Two IntervalSelect or Spline values with
     * equal array contents are therefore unequal unless they share the very same arrays.
     */
    public record IntervalSelect(Node input, double[] thresholds, Node[] functions) implements Node {
    }

    public record Const(double v) implements Node {
    }

    public record YGradient(int fromY, int toY, double fromV, double toV) implements Node {
    }

    public record ZCoord() implements Node {
    }

    public enum BinOp {ADD, MUL, MIN, MAX, DIV}

    public record Bin(BinOp op, Node l, Node r) implements Node {
    }

    public enum MapOp {ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, SQUEEZE, RECIPROCAL, SIGNUM, SIN}

    public record Map1(MapOp op, Node in) implements Node {
    }

    public record Clamp(Node in, double min, double max) implements Node {
    }

    public record RangeChoice(Node input, double minInclusive, double maxExclusive,
                              Node whenInRange, Node whenOutOfRange) implements Node {
    }

    public record NoiseNode(int noiseIndex, double xzScale, double yScale) implements Node {
    }

    public record ShiftedNoise(Node shiftX, Node shiftY, Node shiftZ,
                               double xzScale, double yScale, int noiseIndex) implements Node {
    }

    public enum ShiftKind {SHIFT_A, SHIFT_B, SHIFT}

    public record ShiftNoise(ShiftKind kind, int noiseIndex) implements Node {
    }

    public enum RarityKind {TYPE1, TYPE2}

    public record WeirdScaled(Node input, int noiseIndex, RarityKind rarity) implements Node {
    }

    public record SplineNode(Spline spline) implements Node {
    }

    public record FlatCache(Node in) implements Node {
    }

    public record Interp(Node in) implements Node {
    }

    public record Blended(int minLimit, int maxLimit, int main,
                          double xzMultiplier, double yMultiplier,
                          double xzFactor, double yFactor, double smearScaleMultiplier) implements Node {
    }

    public record Spline(Node coordinate, float[] locations, SplineValue[] values, float[] derivatives) {
    }

    public sealed interface SplineValue permits SplineConst, SplineNested {
    }

    public record SplineConst(float v) implements SplineValue {
    }

    public record SplineNested(Spline spline) implements SplineValue {
    }

    public static final class NoiseState {
        public final String name;
        public final boolean normal;
        public final PerlinState first;
        public final PerlinState second;
        public final double valueFactor;

        public NoiseState(String name, boolean normal, PerlinState first, PerlinState second, double valueFactor) {
            this.name = name;
            this.normal = normal;
            this.first = first;
            this.second = second;
            this.valueFactor = valueFactor;
        }
    }

    /**
     * The constructor stores the given arrays as passed, so a later change to them by the caller
     * shows through this object. NoiseState does the same with its two PerlinState references.
     */
    public static final class PerlinState {
        public final double lowestFreqInputFactor;
        public final double lowestFreqValueFactor;
        public final double[] amplitudes;
        public final int[][] perm;
        public final double[] xo;
        public final double[] yo;
        public final double[] zo;

        public PerlinState(double lowestFreqInputFactor, double lowestFreqValueFactor, double[] amplitudes,
                           int[][] perm, double[] xo, double[] yo, double[] zo) {
            this.lowestFreqInputFactor = lowestFreqInputFactor;
            this.lowestFreqValueFactor = lowestFreqValueFactor;
            this.amplitudes = amplitudes;
            this.perm = perm;
            this.xo = xo;
            this.yo = yo;
            this.zo = zo;
        }
    }

    public final Node root;
    public final List<NoiseState> noises;
    public final int minY;
    public final int maxY;
    public final int cellHeight;

    /**
     * The root tree and the noises list are kept as passed rather than copied, so they stay shared
     * with whoever built them.
     */
    public FieldForm(Node root, List<NoiseState> noises, int minY, int maxY, int cellHeight) {
        this.root = root;
        this.noises = noises;
        this.minY = minY;
        this.maxY = maxY;
        this.cellHeight = cellHeight;
    }

    /**
     * keys and states are parallel lists that only ever grow. An index once returned therefore
     * keeps pointing at the same state.
     */
    static final class NoiseRegistry {
        final List<Object> keys = new ArrayList<>();
        final List<NoiseState> states = new ArrayList<>();

        // Returns the index of the key (compared by identity), creating its state on first sight.
        int register(Object key, Supplier<NoiseState> factory) {
            // This is a linear scan using ==, so equal but distinct key objects get separate
            // entries, and lookup cost grows with the number of keys.
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i) == key) {
                    return i;
                }
            }
            keys.add(key);
            // The factory runs only for a key not seen before, and its state is appended at the
            // same position as the key.
            states.add(factory.get());
            return states.size() - 1;
        }
    }
}
