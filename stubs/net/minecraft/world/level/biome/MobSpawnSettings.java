// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.biome;

/** A biome's spawn settings; the stand-in keeps the creature spawn probability only. */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(0.1F);

    private final float creatureGenerationProbability;

    private MobSpawnSettings(float creatureGenerationProbability) {
        this.creatureGenerationProbability = creatureGenerationProbability;
    }

    public float getCreatureProbability() {
        return creatureGenerationProbability;
    }

    public static class Builder {
        private float creatureGenerationProbability = 0.1F;

        public Builder creatureGenerationProbability(float probability) {
            this.creatureGenerationProbability = probability;
            return this;
        }

        public MobSpawnSettings build() {
            return new MobSpawnSettings(creatureGenerationProbability);
        }
    }
}
