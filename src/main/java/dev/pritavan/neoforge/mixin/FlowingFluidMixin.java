package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.neoforge.fluid.StreamFlowingFluid;
import dev.pritavan.neoforge.fluid.StreamFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stream-aware tweaks to vanilla flowing fluids: spilling over water, imposed flow vectors
 * and where new sources may form.
 */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    /**
     * Static, so it is shared by every FlowingFluid instance and only the first construction logs.
     */
    private static boolean pritavan$announced = false;
    private static final double STREAMS_INFLOW_COS = -0.5; // cos(120°)

    // Logs once, at debug level, that the mixin applied.
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pritavan$confirmApplied(CallbackInfo ci) {
        if (!pritavan$announced) {
            pritavan$announced = true;
            LoggerFactory.getLogger("PritaVan")
                    .debug("FlowingFluidMixin loaded — spill-over-water gated by config 'spillOverWater'");
        }
    }

    /**
     * A water source below is not treated as a hole, so the water spreads sideways over it.
     */
    @Inject(method = "isWaterHole", at = @At("HEAD"), cancellable = true)
    private void pritavan$spillOverWater(
            BlockGetter level, Fluid fluid, BlockPos pos, BlockState state,
            BlockPos spreadPos, BlockState spreadState,
            CallbackInfoReturnable<Boolean> cir) {
        // Our flows and vanilla water alike.
        if (!pritavan$isStreamsWater(this)) return;
        // Each check that returns here leaves vanilla's hole test unchanged.
        if (!StreamsConfigNeo.spillOverWater()) return;
        // With baked fluid forced, only our own fluids spill.
        if (StreamsConfigNeo.forceBakedFluid()
                && (Object) this != StreamFluids.SOURCE.get() && (Object) this != StreamFluids.FLOWING.get()) return;
        // Optionally spill only where the stream grid has a flow.
        if (StreamsConfigNeo.spillOnStreamsOnly()
                && StreamFlowGrid.angleForPhysics(level, pos.getX(), pos.getY(), pos.getZ()) == StreamFlowGrid.NONE) return;
        FluidState below = spreadState.getFluidState();
        // Only a source of the same fluid stops counting as a hole; flowing water below still
        // counts as one. In every other case the method falls through to vanilla's own test.
        if (below.isSource() && below.getType().isSame((FlowingFluid) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Imposes the stream grid's flow on vanilla water.
     */
    @ModifyReturnValue(method = "getFlow", at = @At("RETURN"))
    private Vec3 pritavan$imposeVanillaWaterFlow(
            Vec3 original, BlockGetter level, BlockPos pos, FluidState state) {
        // Only vanilla water.
        if (!((Object) this instanceof net.minecraft.world.level.material.WaterFluid)) return original;
        if (!StreamsConfigNeo.vanillaWaterFlow()) return original;

        // Lookups without a Level (render side) may be left to a physics mod.
        if (!(level instanceof Level) && PhysicsModCompat.noImposedRenderFlow()) return original;

        // With a full Level the entity-push angle is read; other getters, such as render-side
        // lookups, use the physics angle.
        byte angle = (level instanceof Level)
                ? StreamFlowGrid.angleForEntityPush(level, pos.getX(), pos.getY(), pos.getZ())
                : StreamFlowGrid.angleForPhysics(level, pos.getX(), pos.getY(), pos.getZ());
        if (angle == StreamFlowGrid.NONE) return original; // no stream here: keep vanilla's own flow.

        // Speed is read at the same cell as the angle.
        double sp = StreamFlowGrid.speedForPhysics(level, pos.getX(), pos.getY(), pos.getZ());
        return StreamFlowGrid.imposedFlow(level, pos, state, angle, sp, original);
    }

    /**
     * Stream fluids and other fluids never count as the same when deciding what fills a cell.
     */
    @com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(
            method = "getNewLiquid",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z"),
            require = 0, expect = 0)
    private boolean pritavan$notTheSameWhenDecidingWhatFillsACell(
            Fluid neighbour, Fluid self,
            com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) {
        // When exactly one side is a stream fluid the answer is false without calling vanilla.
        // When both are stream fluids, or neither is, the original isSame decides, called on the
        // neighbour.
        if (pritavan$isStreamFluid(neighbour) != pritavan$isStreamFluid(self)) return false;
        return original.call(neighbour, self);
    }

    /**
     * A new water or stream source is only kept where no horizontal neighbour is air;
     * beside air it becomes flowing fluid instead.
     */
    @Inject(method = "getNewLiquid", at = @At("RETURN"), cancellable = true, require = 0)
    private void pritavan$sourceOnlyWhenEnclosed(Level level, BlockPos pos, BlockState state,
            CallbackInfoReturnable<FluidState> cir) {
        FluidState made = cir.getReturnValue();
        // A null or non-source result is kept as vanilla made it.
        if (made == null || !made.isSource()) return;
        // Applies only to vanilla water and our stream fluids.
        if (!(((Object) this instanceof net.minecraft.world.level.material.WaterFluid)
                || pritavan$isStreamFluid((Fluid) (Object) this))) return;
        // Only the four horizontal neighbours are checked; air above or below does not matter. The
        // first air neighbour found decides.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(d)).isAir()) {
                net.minecraft.world.level.material.FlowingFluid fluid = (net.minecraft.world.level.material.FlowingFluid) (Object) this;
                // With the same fluid above, the cell becomes a falling flow of amount 8.
                // Otherwise it becomes a level-7 flow, one step below a source.
                FluidState above = level.getFluidState(pos.above());
                // Falling fluid under the same fluid, otherwise a level-7 flow.
                cir.setReturnValue(
                        !above.isEmpty() && above.getType().isSame(fluid)
                                ? fluid.getFlowing(8, true)
                                : fluid.getFlowing(7, false));
                return;
            }
        }
    }

    /** Our stream fluids, source or flowing. */
    private static boolean pritavan$isStreamFluid(Fluid fluid) {
        return fluid instanceof StreamFlowingFluid.Source
                || fluid instanceof StreamFlowingFluid.Flowing;
    }

    /** Water and our own water alike. */
    private static boolean pritavan$isStreamsWater(Object fluid) {
        // Takes Object so the mixin's own this can be passed without a cast.
        return fluid instanceof net.minecraft.world.level.material.WaterFluid
                || fluid instanceof StreamFlowingFluid.Source
                || fluid instanceof StreamFlowingFluid.Flowing;
    }
}
