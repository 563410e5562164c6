// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** A router wired to one seed: every noise is seeded from the seed's positional factory by its id. */
public final class RandomState {
    private final PositionalRandomFactory random;
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    private RandomState(NoiseRouter unseeded, long seed) {
        // Always xoroshiro, whereas Minecraft picks the legacy or xoroshiro source from the
        // generator settings.
        this.random = new XoroshiroRandomSource(seed).forkPositional();
        this.router = unseeded.mapAll(new DensityFunction.Visitor() {
            @Override
            public DensityFunction apply(DensityFunction function) {
                return function;
            }

            @Override
            public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
                var key = noise.noiseData().unwrapKey().orElseThrow(() -> new IllegalStateException("Unregistered noise in router"));
                return new DensityFunction.NoiseHolder(noise.noiseData(),
                        NormalNoise.create(random.fromHashOf(key.location()), noise.noiseData().value()));
            }
        });
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
                router.erosion(), router.depth(), router.ridges());
    }

    public static RandomState create(NoiseRouter router, long seed) {
        return new RandomState(router, seed);
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
