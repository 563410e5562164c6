// Stand-in for Iris: written from PritaVan's callers, not the real class.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

// Holds the shader pack's block-state ids that the terrain shaders read.
public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private Object2IntMap<BlockState> blockStateIds;

    public void setBlockStateIds(Object2IntMap<BlockState> ids) {
        this.blockStateIds = ids;
    }

    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }
}
