// Stand-in for the Physics Mod: written from PritaVan's callers, not the real class.
package net.diebuddies.physics.ocean;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

// How the ocean simulation sees a block: 1 for water it takes in, 0 for anything else.
public final class BlockToByte {
    private BlockToByte() {
    }

    public static byte convert(BlockState state) {
        FluidState fluid = state.getFluidState();
        return (byte) (!fluid.isEmpty() && fluid.is(FluidTags.WATER) ? 1 : 0);
    }
}
