package dev.pritavan.neoforge.mixin;

import dev.pritavan.flow.ReelingCatch;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.neoforge.fluid.StreamLiquidBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin implements ReelingCatch {

    @Unique private int pritavan$reelTicks;

    @Override
    public void pritavan$beginReel() {
        // At 20 ticks per second, 40 ticks is 2 s. Calling this again restarts the count.
        pritavan$reelTicks = REEL_TICKS; // ~2 s to be reeled
    }

    @Override
    public boolean pritavan$reeling() {
        return pritavan$reelTicks > 0;
    }

    /**
     * Caps an item's horizontal drift in stream water to the configured drift speed scaled
     * by the stream speed. Skipped while the item is being reeled.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void pritavan$streamItemDrag(CallbackInfo ci) {
        ItemEntity self = (ItemEntity) (Object) this;
        // While reeling, the drift cap is skipped and the count drops by one each tick.
        if (pritavan$reelTicks > 0) {
            pritavan$reelTicks--;
            return;
        }
        if (!self.isInWater()) return;
        BlockPos bp = self.blockPosition();
        net.minecraft.world.level.block.state.BlockState here = self.level().getBlockState(bp);
        // Carried inside our stream block, or in vanilla water the grid flows through;
        // otherwise only a flowing water film over a water source counts.
        int speedY = bp.getY();
        boolean carried =
                here.getBlock() instanceof StreamLiquidBlock
                        || (StreamsConfigNeo.vanillaWaterFlow()
                            && StreamFlowGrid.angleForPhysics(self.level(), bp.getX(), bp.getY(), bp.getZ()) != StreamFlowGrid.NONE);
        if (!carried) {
            net.minecraft.world.level.material.FluidState film = here.getFluidState();
            BlockPos under = bp.below();
            net.minecraft.world.level.material.FluidState pool =
                    self.level().getFluidState(under);
            // Here a flowing water film must sit over a water source; any other mix leaves the
            // item alone.
            if (!film.is(net.minecraft.tags.FluidTags.WATER) || film.isSource()
                    || !pool.is(net.minecraft.tags.FluidTags.WATER) || !pool.isSource()) return;
            speedY = under.getY(); // the water surface is the pool's: read the grid there
        }
        double sp = StreamFlowGrid.speedForPhysics(self.level(), bp.getX(), speedY, bp.getZ());
        // The divide by 20 turns per-second into per-tick. Example: a drift speed of 2.0 at stream
        // speed 1.5 gives 3.0 / 20 = 0.15 blocks per tick.
        double cap = StreamsConfigNeo.itemDriftSpeed() * sp / 20.0; // blocks per tick
        net.minecraft.world.phys.Vec3 v = self.getDeltaMovement();
        double h = Math.hypot(v.x, v.z);
        // Only horizontal motion is scaled, and vertical speed is kept. An item already under the
        // cap is untouched. With h > cap, h is never zero, so the division is safe from zero.
        if (h > cap) {
            double s = cap / h;
            self.setDeltaMovement(v.x * s, v.y, v.z * s);
        }
    }
}
