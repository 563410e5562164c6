package dev.pritavan.neoforge.mixin;

import dev.pritavan.neoforge.StreamsConfigNeo;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Two small changes to vanilla boat physics for flowing water. */
@Mixin(Boat.class)
public abstract class BoatMixin {

    @Inject(method = "isUnderwater", at = @At("RETURN"), cancellable = true)
    private void pritavan$floatOnFlowingWater(CallbackInfoReturnable<Boat.Status> cir) {
        if (StreamsConfigNeo.boatsFloatOnFlowingWater()
                && cir.getReturnValue() == Boat.Status.UNDER_FLOWING_WATER) {
            // Only UNDER_FLOWING_WATER is cleared. A boat under still water keeps its vanilla
            // status.
            cir.setReturnValue(null); // not underwater, so the boat floats
        }
    }

    /** Keeps the boat riding close to the surface of nearby flowing water. */
    @Inject(method = "floatBoat", at = @At("TAIL"))
    private void pritavan$rideTheSurface(CallbackInfo ci) {
        if (!StreamsConfigNeo.boatsFloatOnFlowingWater()) return;
        Boat self = (Boat) (Object) this;

        double surface = pritavan$streamSurface(self);
        if (Double.isInfinite(surface)) return; // no flowing water in reach: leave the vanilla physics
        // The boat's base sits its height minus 0.1 below the surface. For example, height 0.5 and
        // surface 64.0 give a target of 63.6.
        double target = surface - self.getBbHeight() + 0.1;

        double y = self.getY();
        Vec3 v = self.getDeltaMovement();
        // There is a ±0.05 dead band around the target. Below it, the boat lifts at 40% of the
        // gap, capped at 0.15 per tick (0.2 below gives 0.08). Inside the band, vertical speed is
        // zeroed. Above it, vanilla sinking is left alone.
        if (y < target - 0.05) {
            self.setDeltaMovement(v.x, Math.min(0.15, (target - y) * 0.4), v.z);
        } else if (y <= target + 0.05) {
            self.setDeltaMovement(v.x, 0.0, v.z);
        }
    }

    /** How far above the lowest water column a higher column still counts as the surface. */
    private static final double PRITAVAN$MAX_FLOAT_STEP = 1.25;

    /** The water surface under the boat when any of it is flowing, or -inf when there is none. */
    private static double pritavan$streamSurface(Boat self) {
        AABB bb = self.getBoundingBox();
        int x0 = Mth.floor(bb.minX), x1 = Mth.ceil(bb.maxX);
        int z0 = Mth.floor(bb.minZ), z1 = Mth.ceil(bb.maxZ);
        // The scan reaches one block above and below the box, so a surface just outside it is
        // still found.
        int yTop = Mth.ceil(bb.maxY) + 1, yBot = Mth.floor(bb.minY) - 1;

        // One pass: collect every water column's surface, and whether any of it is flowing (with
        // nothing flowing, the boat is left to vanilla).
        boolean flowingPresent = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Each column stores at most one surface, because of the break, so nCols never exceeds the
        // array length. Both x and z bounds are inclusive: minX 10.2 and maxX 11.5 scan x 10..12.
        double[] columns = new double[(x1 - x0 + 1) * (z1 - z0 + 1)];
        int nCols = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Top-down, the first water hit is the column's surface.
                for (int y = yTop; y >= yBot; y--) {
                    FluidState fs = self.level().getFluidState(p.set(x, y, z));
                    if (fs.isEmpty() || !fs.is(FluidTags.WATER)) continue;
                    if (!fs.isSource()) flowingPresent = true;
                    // The surface is the block's y plus the fluid's fractional height.
                    columns[nCols++] = y + fs.getHeight(self.level(), p);
                    break;
                }
            }
        }
        if (!flowingPresent || nCols == 0) return Double.NEGATIVE_INFINITY;

        // The lowest surface, then the highest column within a float step of it.
        double lowest = Double.POSITIVE_INFINITY;
        for (int i = 0; i < nCols; i++) lowest = Math.min(lowest, columns[i]);
        double surface = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < nCols; i++) {
            // Surfaces 63.9, 64.5 and 66.0 give lowest 63.9 and a limit of 65.15. The surface is
            // then 64.5, and the 66.0 column is ignored.
            if (columns[i] <= lowest + PRITAVAN$MAX_FLOAT_STEP) {
                surface = Math.max(surface, columns[i]);
            }
        }
        return surface;
    }
}
