// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;

/** Picks the biome whose climate parameters fit the sampled climate best. */
public class MultiNoiseBiomeSource extends BiomeSource {
    private final Climate.ParameterList<Holder<Biome>> parameters;

    private MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> parameters) {
        this.parameters = parameters;
    }

    public static MultiNoiseBiomeSource createFromList(Climate.ParameterList<Holder<Biome>> parameters) {
        return new MultiNoiseBiomeSource(parameters);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(quartX, quartY, quartZ));
    }

    public Holder<Biome> getNoiseBiome(Climate.TargetPoint target) {
        return parameters.findValue(target);
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        // Builds a new set on every call, while the game's BiomeSource works it out once and
        // caches it.
        Set<Holder<Biome>> out = new LinkedHashSet<>();
        parameters.values().forEach(p -> out.add(p.getSecond()));
        return out;
    }
}
