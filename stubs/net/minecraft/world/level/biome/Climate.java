// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Climate parameters: six noise values per position, and lists of biomes placed by parameter ranges. */
public final class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    private Climate() {}

    public static long quantizeCoord(float value) {
        return (long) (value * QUANTIZATION_FACTOR);
    }

    public static float unquantizeCoord(long value) {
        return value / QUANTIZATION_FACTOR;
    }

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion, float depth, float weirdness) {
        return new TargetPoint(quantizeCoord(temperature), quantizeCoord(humidity), quantizeCoord(continentalness),
                quantizeCoord(erosion), quantizeCoord(depth), quantizeCoord(weirdness));
    }

    public static ParameterPoint parameters(Parameter temperature, Parameter humidity, Parameter continentalness,
                                            Parameter erosion, Parameter depth, Parameter weirdness, float offset) {
        return new ParameterPoint(temperature, humidity, continentalness, erosion, depth, weirdness, quantizeCoord(offset));
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
    }

    public record Parameter(long min, long max) {
        public static Parameter point(float value) {
            return span(value, value);
        }

        public static Parameter span(float min, float max) {
            if (min > max) throw new IllegalArgumentException("min > max: " + min + " " + max);
            return new Parameter(quantizeCoord(min), quantizeCoord(max));
        }

        public long distance(long value) {
            long above = value - max;
            long below = min - value;
            return above > 0 ? above : Math.max(below, 0);
        }
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness,
                                 Parameter erosion, Parameter depth, Parameter weirdness, long offset) {
        long fitness(TargetPoint p) {
            return square(temperature.distance(p.temperature())) + square(humidity.distance(p.humidity()))
                    + square(continentalness.distance(p.continentalness())) + square(erosion.distance(p.erosion()))
                    + square(depth.distance(p.depth())) + square(weirdness.distance(p.weirdness())) + square(offset);
        }

        private static long square(long v) {
            return v * v;
        }
    }

    /** Values placed at parameter points; a target gets the value whose point fits it best. */
    public static class ParameterList<T> {
        private final List<Pair<ParameterPoint, T>> values;

        public ParameterList(List<Pair<ParameterPoint, T>> values) {
            if (values.isEmpty()) throw new IllegalArgumentException("Need at least one value");
            this.values = List.copyOf(values);
        }

        public List<Pair<ParameterPoint, T>> values() {
            return values;
        }

        /**
         * Scans every value in order and keeps the first with the lowest fitness, while
         * Minecraft's findValue searches an R-tree index.
         */
        public T findValue(TargetPoint target) {
            T best = null;
            long bestFitness = Long.MAX_VALUE;
            for (Pair<ParameterPoint, T> entry : values) {
                long fitness = entry.getFirst().fitness(target);
                if (fitness < bestFitness) {
                    bestFitness = fitness;
                    best = entry.getSecond();
                }
            }
            return best;
        }
    }

    /** Samples the six climate functions at a quart position's block corner. */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                          DensityFunction erosion, DensityFunction depth, DensityFunction weirdness) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return target((float) temperature.compute(ctx), (float) humidity.compute(ctx), (float) continentalness.compute(ctx),
                    (float) erosion.compute(ctx), (float) depth.compute(ctx), (float) weirdness.compute(ctx));
        }
    }
}
