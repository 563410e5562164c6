// Stand-in for Create: written from PritaVan's callers, not the real class.
package com.simibubi.create.content.fluids.transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

// A pump's drain: a source block in the level yields a bucket (1000 mB) of its fluid.
public class FluidDrainingBehaviour {
    private final Level level;

    public FluidDrainingBehaviour(Level level) {
        this.level = level;
    }

    public FluidStack getDrainableFluid(BlockPos pos) {
        FluidState state = level.getFluidState(pos);
        if (state.isEmpty() || !state.isSource()) return new FluidStack(Fluids.EMPTY, 0);
        return new FluidStack(state.getType(), 1000);
    }
}
