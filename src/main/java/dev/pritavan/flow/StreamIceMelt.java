package dev.pritavan.flow;

import dev.pritavan.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides what melting ice turns into where a stream flows: stream water pointing in the local
 * flow direction.
 */
public final class StreamIceMelt {

    private StreamIceMelt() {}

    /**
     * The stream water this position melts into, or {@code null} if the level is not a server
     * level, no stream flow reaches the position, or the platform gives plain water for the
     * direction.
     */
    public static BlockState meltsInto(Level level, BlockPos hit) {
        if (!(level instanceof ServerLevel)) {
            return null;
        }
        // Uses the same flow sampling as the entity push; -1 means no flow here.
        byte angle = StreamFlowGrid.angleForEntityPush(level, hit.getX(), hit.getY(), hit.getZ());
        if (angle == StreamFlowGrid.NONE) {
            return null;
        }
        BlockState stream = Services.PLATFORM.streamWaterState(flowDir8(angle));
        // Plain water means the platform has no stream variant for this direction. Null leaves the
        // caller to use its default melt result.
        return stream.is(Blocks.WATER) ? null : stream;
    }

    /** The 8-direction flow octant for a flow angle. */
    private static int flowDir8(byte angle) {
        double fx = StreamFlowGrid.vx(angle);
        double fz = StreamFlowGrid.vz(angle);
        // atan2 is in -π..π, so dividing by π/4 and rounding gives -4..4. The wrap below maps this
        // to 0..7; for example, -2 becomes 6, and 4 and -4 both become 4.
        int d = (int) Math.round(Math.atan2(fz, fx) / (Math.PI / 4.0));
        return ((d % 8) + 8) % 8;
    }

}
