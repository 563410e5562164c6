// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** A biome's spawn settings: the creature spawn probability and, per category, the mobs that spawn there (by weight). */
public class MobSpawnSettings {
    /**
     * The game's builder begins with a list for every category, so each one is present.
     */
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(0.1F, Map.of());

    private final float creatureGenerationProbability;
    private final Map<MobCategory, List<SpawnerData>> spawners;

    private MobSpawnSettings(float creatureGenerationProbability, Map<MobCategory, List<SpawnerData>> spawners) {
        this.creatureGenerationProbability = creatureGenerationProbability;
        this.spawners = spawners;
    }

    public float getCreatureProbability() {
        return creatureGenerationProbability;
    }

    public List<SpawnerData> getMobs(MobCategory category) {
        // An absent category gives an empty plain list here, while the game's getMobs returns a
        // weighted random list.
        return spawners.getOrDefault(category, List.of());
    }

    public record SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
    }

    public static class Builder {
        private float creatureGenerationProbability = 0.1F;
        private final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

        public Builder creatureGenerationProbability(float probability) {
            this.creatureGenerationProbability = probability;
            return this;
        }

        public Builder addSpawn(MobCategory category, SpawnerData data) {
            spawners.computeIfAbsent(category, c -> new ArrayList<>()).add(data);
            return this;
        }

        public MobSpawnSettings build() {
            return new MobSpawnSettings(creatureGenerationProbability, Map.copyOf(spawners));
        }
    }
}
