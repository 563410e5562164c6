// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The stand-in world's surface structure (the game has many; the host's structure step places this one): it stands on the
 * ground at the middle of its start chunk, one piece of width x width blocks, height blocks tall.
 */
public class PlainStructure extends Structure {
    private final int width;
    private final int height;

    public PlainStructure(StructureSettings settings, int width, int height) {
        super(settings);
        this.width = width;
        this.height = height;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMinBlockX() + 8;
        int z = context.chunkPos().getMinBlockZ() + 8;
        int y = context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(),
                context.randomState());
        int half = width / 2;
        BoundingBox box = new BoundingBox(x - half, y, z - half, x - half + width - 1, y + height - 1, z - half + width - 1);
        return Optional.of(new GenerationStub(new BlockPos(x, y, z), pieces -> pieces.add(new StructurePiece(box) {
        })));
    }
}
