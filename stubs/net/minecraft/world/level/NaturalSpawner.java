// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Spawns monsters the way the game's spawner picks them, reduced to what the stand-in world has: one
 * try per chunk, at a random column's top water block, of a mob (by weight) from the biome there,
 * while fewer than the cap are about. Light and spawn rules are left out.
 */
public final class NaturalSpawner {
    private static final int MONSTER_CAP = 8;

    private NaturalSpawner() {}

    public static void spawnForChunk(ServerLevel level, ChunkPos chunk, RandomSource random) {
        int monsters = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity.getType().getCategory() == MobCategory.MONSTER) monsters++;
        }
        if (monsters >= MONSTER_CAP) return;
        int x = chunk.getMinBlockX() + random.nextInt(16);
        int z = chunk.getMinBlockZ() + random.nextInt(16);
        BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
        if (!level.getFluidState(pos).is(FluidTags.WATER)) return;
        List<MobSpawnSettings.SpawnerData> mobs = level.getBiome(pos).value().getMobSettings().getMobs(MobCategory.MONSTER);
        int total = mobs.stream().mapToInt(MobSpawnSettings.SpawnerData::weight).sum();
        if (total <= 0) return;
        int roll = random.nextInt(total);
        for (MobSpawnSettings.SpawnerData data : mobs) {
            roll -= data.weight();
            if (roll >= 0) continue;
            Entity entity = data.type().create(level);
            entity.setPos(x + 0.5, pos.getY(), z + 0.5);
            level.addFreshEntity(entity);
            return;
        }
    }
}
