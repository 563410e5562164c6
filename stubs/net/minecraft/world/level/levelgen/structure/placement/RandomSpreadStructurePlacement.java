// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

/**
 * One start per region of spacing x spacing chunks, at a chunk drawn from the region's own random
 * (level seed, region and salt), at most spacing - separation chunks into the region.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        LegacyRandomSource random = new LegacyRandomSource(
                regionX * 341873128712L + regionZ * 132897987541L + state.getLevelSeed() + salt);
        int x = regionX * spacing + random.nextInt(spacing - separation);
        int z = regionZ * spacing + random.nextInt(spacing - separation);
        return x == chunkX && z == chunkZ;
    }
}
