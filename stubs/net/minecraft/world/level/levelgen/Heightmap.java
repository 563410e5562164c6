// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column of a chunk, the lowest y above every block that the type counts (y of the top such block + 1). */
public class Heightmap {
    private static final Predicate<BlockState> NOT_AIR = state -> !state.isAir();
    private static final Predicate<BlockState> MATERIAL_MOTION_BLOCKING = BlockState::blocksMotion;

    private final ChunkAccess chunk;
    private final Predicate<BlockState> isOpaque;
    /**
     * Heights are kept as absolute y values in a plain int array, whereas Minecraft packs each as
     * an offset from the minimum build height in a bit storage and also offers raw-data access and
     * priming, which this stub lacks.
     */
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.isOpaque = type.isOpaque();
        Arrays.fill(data, chunk.getMinBuildHeight());
    }

    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (isOpaque.test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            for (int yy = y - 1; yy >= chunk.getMinBuildHeight(); yy--) {
                if (isOpaque.test(chunk.getBlockState(x, yy, z))) {
                    setHeight(x, z, yy + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinBuildHeight());
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return data[x + z * 16];
    }

    private void setHeight(int x, int z, int height) {
        data[x + z * 16] = height;
    }

    public enum Types {
        WORLD_SURFACE_WG(NOT_AIR),
        WORLD_SURFACE(NOT_AIR),
        OCEAN_FLOOR_WG(MATERIAL_MOTION_BLOCKING),
        OCEAN_FLOOR(MATERIAL_MOTION_BLOCKING),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                && !(state.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
