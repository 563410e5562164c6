// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.util.valueproviders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.util.RandomSource;

/** Uniform over [min, max], both inclusive. */
public class UniformInt extends IntProvider {
    private final int minInclusive;
    private final int maxInclusive;

    private UniformInt(int minInclusive, int maxInclusive) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public static UniformInt of(int minInclusive, int maxInclusive) {
        if (maxInclusive < minInclusive) throw new IllegalArgumentException("Max must be at least min");
        return new UniformInt(minInclusive, maxInclusive);
    }

    @Override
    public int sample(RandomSource random) {
        return random.nextIntBetweenInclusive(minInclusive, maxInclusive);
    }

    @Override
    public int getMinValue() {
        return minInclusive;
    }

    @Override
    public int getMaxValue() {
        return maxInclusive;
    }

    @Override
    protected JsonElement write() {
        JsonObject object = typed("minecraft:uniform");
        object.addProperty("min_inclusive", minInclusive);
        object.addProperty("max_inclusive", maxInclusive);
        return object;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UniformInt u && u.minInclusive == minInclusive && u.maxInclusive == maxInclusive;
    }

    @Override
    public int hashCode() {
        return 31 * minInclusive + maxInclusive;
    }

    @Override
    public String toString() {
        return "[" + minInclusive + "-" + maxInclusive + "]";
    }
}
