// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.synth;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

/** Octaves of gradient noise: octave i runs at 2^(firstOctave+i), each seeded from "octave_N". */
public final class PerlinNoise {
    private static final double WRAP = 3.3554432E7;

    private final ImprovedNoise[] noiseLevels;
    private final double[] amplitudes;
    private final double lowestFreqInputFactor;
    private final double lowestFreqValueFactor;

    private PerlinNoise(RandomSource random, int firstOctave, DoubleList amplitudes) {
        int octaves = amplitudes.size();
        this.amplitudes = amplitudes.toDoubleArray();
        this.noiseLevels = new ImprovedNoise[octaves];
        PositionalRandomFactory forker = random.forkPositional();
        for (int i = 0; i < octaves; i++) {
            if (this.amplitudes[i] != 0.0) noiseLevels[i] = new ImprovedNoise(forker.fromHashOf("octave_" + (firstOctave + i)));
        }
        this.lowestFreqInputFactor = Math.pow(2.0, firstOctave);
        this.lowestFreqValueFactor = Math.pow(2.0, octaves - 1) / (Math.pow(2.0, octaves) - 1.0);
    }

    /**
     * Only the hash-seeded octave path is here; the game's class also has legacy builds that draw
     * the octave noises in turn from the source.
     */
    public static PerlinNoise create(RandomSource random, int firstOctave, DoubleList amplitudes) {
        return new PerlinNoise(random, firstOctave, amplitudes);
    }

    public double getValue(double x, double y, double z) {
        double result = 0.0;
        double input = lowestFreqInputFactor;
        double value = lowestFreqValueFactor;
        for (int i = 0; i < noiseLevels.length; i++) {
            ImprovedNoise noise = noiseLevels[i];
            if (noise != null) result += amplitudes[i] * value * noise.noise(wrap(x * input), wrap(y * input), wrap(z * input));
            input *= 2.0;
            value /= 2.0;
        }
        return result;
    }

    public static double wrap(double value) {
        return value - Math.floor(value / WRAP + 0.5) * WRAP;
    }
}
