// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.synth;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.List;

import net.minecraft.util.RandomSource;

/** Two octave noises from one source, the second read at slightly scaled inputs, summed and scaled. */
public final class NormalNoise {
    private static final double INPUT_FACTOR = 1.0181268882175227;

    private final PerlinNoise first;
    private final PerlinNoise second;
    private final double valueFactor;
    private final NoiseParameters parameters;

    private NormalNoise(RandomSource random, NoiseParameters parameters) {
        this.parameters = parameters;
        this.first = PerlinNoise.create(random, parameters.firstOctave(), parameters.amplitudes());
        this.second = PerlinNoise.create(random, parameters.firstOctave(), parameters.amplitudes());
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        DoubleList amplitudes = parameters.amplitudes();
        for (int i = 0; i < amplitudes.size(); i++) {
            if (amplitudes.getDouble(i) != 0.0) {
                min = Math.min(min, i);
                max = Math.max(max, i);
            }
        }
        this.valueFactor = 0.16666666666666666 / (0.1 * (1.0 + 1.0 / (max - min + 1)));
    }

    /**
     * Always builds the modern form, while the game also offers a legacy nether-biome variant and
     * a maximum-value query; neither is here.
     */
    public static NormalNoise create(RandomSource random, NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    public double getValue(double x, double y, double z) {
        return (first.getValue(x, y, z) + second.getValue(x * INPUT_FACTOR, y * INPUT_FACTOR, z * INPUT_FACTOR)) * valueFactor;
    }

    public NoiseParameters parameters() {
        return parameters;
    }

    /**
     * Unlike the game's record, this has no codec, so these parameters cannot be read from data.
     */
    public record NoiseParameters(int firstOctave, DoubleList amplitudes) {
        public NoiseParameters(int firstOctave, double firstAmplitude, double... amplitudes) {
            this(firstOctave, with(firstAmplitude, amplitudes));
        }

        public NoiseParameters(int firstOctave, List<Double> amplitudes) {
            this(firstOctave, (DoubleList) new DoubleArrayList(amplitudes));
        }

        private static DoubleList with(double first, double[] rest) {
            DoubleArrayList list = new DoubleArrayList();
            list.add(first);
            list.addElements(list.size(), rest);
            return list;
        }
    }
}
