/*
 * Spawns Particular foam at the foot of a flowing-water fall, from the tail of water's
 * animateTick. The config limits, the foam particle and the CascadeBridge.ours check must all pass
 * first. The current cell must have a falling cell above it and a non-falling cell below it. The
 * run of falling cells above is then counted, up to MAX_FALL_SCAN, and that height goes to
 * CascadeBridge.fireAt.
 */
package dev.pritavan.neoforge.mixin;

import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.compat.ParticularCompat;
import dev.pritavan.neoforge.StreamsConfigNeo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.WaterFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Particular cascades — fires foam at the foot of flowing-water falls
 * (FLOWING with falling=true above and not below the current cell).
 */
@Mixin(WaterFluid.class)
public class WaterFluidCascadeMixin {

    /** Fall scan ceiling. */
    private static final int MAX_FALL_SCAN = 16;

    /**
     * Injecting at TAIL lets the vanilla water particles and sounds run first, so the foam is
     * added on top of them.
     */
    @Inject(method = "animateTick", at = @At("TAIL"))
    private void pritavan$particularCascade(Level level, BlockPos pos,
            FluidState state, RandomSource random, CallbackInfo ci) {
        // Each of these three settings set to zero, or below zero, turns cascade foam off
        // entirely.
        if (StreamsConfigNeo.streamBubbles() == 0) return;
        if (StreamsConfigNeo.particleRate() <= 0.0) return;
        if (StreamsConfigNeo.maxStreamParticles() <= 0) return;
        ParticleOptions foam = ParticularCompat.cascade();
        // A null particle means no foam type is available, so nothing is fired.
        if (foam == null) return;
        // Source water and still water are skipped, because only FLOWING_WATER cells can sit at
        // the foot of a fall.
        if (state.getType() != Fluids.FLOWING_WATER) return;
        if (!CascadeBridge.ours(level, pos)) return;
        FluidState above = level.getFluidState(pos.above());
        FluidState below = level.getFluidState(pos.below());
        boolean aboveFalling = above.hasProperty(FlowingFluid.FALLING) &&
                above.getValue(FlowingFluid.FALLING);
        boolean belowFalling = below.hasProperty(FlowingFluid.FALLING) &&
                below.getValue(FlowingFluid.FALLING);
        // A falling cell above and no falling cell below marks the foot of the fall. This fires
        // once per waterfall, not on every cell down its length.
        if (!aboveFalling || belowFalling) return;

        // Measure how far the waterfall actually extends. For a falling cell the scan
        // starts at `pos` itself; otherwise it starts just above.
        boolean thisFalling = state.hasProperty(FlowingFluid.FALLING) &&
                state.getValue(FlowingFluid.FALLING);
        // When the current cell is falling, dy=0 counts it too. If the cell is not falling and has
        // three falling cells above, dy runs 1 to 3 and stops at 4, which gives a fallHeight of 3.
        int scanFrom = thisFalling ? 0 : 1;
        int fallHeight = 0;
        for (int dy = scanFrom; dy <= MAX_FALL_SCAN; dy++) {
            FluidState col = level.getFluidState(pos.above(dy));
            if (!col.hasProperty(FlowingFluid.FALLING) ||
                    !col.getValue(FlowingFluid.FALLING)) break;
            fallHeight++;
        }
        if (fallHeight < 1) return;
        CascadeBridge.fireAt(level, pos.getX(), pos.getY(), pos.getZ(), fallHeight);
    }
}
