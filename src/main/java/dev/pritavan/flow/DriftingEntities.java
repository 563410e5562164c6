package dev.pritavan.flow;

import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/** Carries tagged entities along the stream current while they are in water
 *  on the server. */
public final class DriftingEntities {
    private DriftingEntities() {}

    /** Moves the entity along the local flow direction, if it drifts in
     *  currents and stands in flowing water. */
    public static void carry(Entity self) {
        // Only server-side, in-water entities whose type carries the tag are moved.
        if (!(self.level() instanceof ServerLevel) || !self.isInWater()
                || !driftsInCurrent(self)) return;
        BlockPos bp = self.blockPosition();
        byte angle = StreamFlowGrid.angleForEntityPush(self.level(), bp.getX(),
                bp.getY(), bp.getZ());
        // -1 means no flow direction in this column.
        if (angle == StreamFlowGrid.NONE) return;
        // Configured drift speed scaled by the local current, per tick.
        double v = dev.pritavan.platform.Services.PLATFORM.vesselDriftSpeed()
                * StreamFlowGrid.speedForPhysics(self.level(), bp.getX(), bp.getY(), bp.getZ()) / 20.0;
        // A zero or negative product means no push; dividing by 20 turns a per-second rate into
        // the per-tick step.
        if (v <= 0) return;
        // Horizontal only: Y stays 0, and MoverType.SELF sends the step through normal collision.
        self.move(net.minecraft.world.entity.MoverType.SELF,
                new Vec3(StreamFlowGrid.vx(angle) * v, 0, StreamFlowGrid.vz(angle) * v));
    }

    // Only entity types carrying the DRIFTS_IN_CURRENT tag are carried.
    private static boolean driftsInCurrent(Entity self) {
        return self.getType().is(StreamsWorldgen.DRIFTS_IN_CURRENT);
    }
}
