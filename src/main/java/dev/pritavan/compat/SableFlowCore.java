package dev.pritavan.compat;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.pritavan.Constants;
import dev.pritavan.platform.Services;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Nudges Sable sub-levels that float on flowing water along the flow, up to the configured
 * vessel drift speed.
 */
public final class SableFlowCore {

    /** Cruise speed along the flow: the configured vessel drift speed divided by 20 ticks. */
    private static final double targetSpeed() {
        // Example: a drift speed of 2.0 gives a target of 0.1 and a step of 0.0125, so a body at
        // rest reaches cruise after 8 nudges.
        return Services.PLATFORM.vesselDriftSpeed() / 20.0;
    }
    /** Largest velocity added in one nudge: an eighth of the cruise speed. */
    private static double driftAccel() {
        return targetSpeed() / 8.0;
    }

    private static final ConcurrentHashMap<Long, BodyState> bodies = new ConcurrentHashMap<>();
    private static long lastLog = -1L;
    /**
     * Half of MIN_VALUE keeps gt - lastPrune from overflowing while still making the first pass
     * prune.
     */
    private static long lastPrune = Long.MIN_VALUE / 2;

    /** Diagnostic logging, enabled with {@code -Dstreamsreflowing.sablediag=true}. */
    private static final boolean DIAG = Boolean.getBoolean("pritavan.sablediag");

    /** Re-scan a body's water contact every this many ticks. */
    private static final int RESCAN_TICKS = 4;
    /** How many blocks above the bottom of the body the scan looks for water. */
    private static final int TOUCH_BAND = 3;
    /** Ticks after which a body that was not claimed is forgotten. */
    private static final int FORGET_AFTER = 1200;

    /** Per-body state, kept in our own map and pruned by claim age. */
    private static final class BodyState {
        /** The tick this body was last claimed — both the once-per-tick guard and the prune clock. */
        final AtomicLong claim = new AtomicLong(Long.MIN_VALUE);
        /** The last tick the contact scan ran. */
        volatile long scanTick = -1000000L;
        // The contact the scan found; meaningful only while wet.
        volatile boolean wet;
        volatile double nx, nz;
        volatile int wetColumns;
    }

    private SableFlowCore() {}

    /**
     * One nudge pass over the sub-levels of the physics system's level: each body standing in
     * flowing water gets velocity added along the flow until it reaches the cruise speed.
     */
    public static void onPrePhysics(SubLevelPhysicsSystem system) {
        if (targetSpeed() <= 0.0) {
            return; // drift disabled
        }
        ServerLevel level = system.getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        long gt = level.getGameTime();
        // The dimension hash fills the high 32 bits and the runtime id the low 32, so equal
        // runtime ids in different dimensions get separate entries.
        long levelKey = ((long) level.dimension().location().hashCode()) << 32;
        List<ServerSubLevel> subLevels = container.getAllSubLevels();

        // Claim-age prune: forget bodies not claimed within FORGET_AFTER ticks.
        if (gt - lastPrune >= FORGET_AFTER) {
            lastPrune = gt;
            long cutoff = gt - FORGET_AFTER;
            // Bodies claimed at gt - 1200 or later survive this pass.
            bodies.values().removeIf(state -> state.claim.get() < cutoff);
        }

        // Log at most once per tick.
        boolean log = DIAG && gt != lastLog && !subLevels.isEmpty();

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (ServerSubLevel body : subLevels) {
            if (body.isRemoved()) {
                continue;
            }
            BodyState st = bodies.computeIfAbsent(levelKey ^ (body.getRuntimeId() & 0xFFFFFFFFL),
                k -> new BodyState());
            // Claim the body for this tick so it is nudged at most once per tick.
            long prev = st.claim.get();
            // prev == gt skips a second pass in the same tick. A failed compareAndSet means
            // another caller claimed the body between the read and the write.
            if (prev == gt || !st.claim.compareAndSet(prev, gt)) {
                continue;
            }
            Vector3dc anchor = body.logicalPose().position();
            // Between scans the last contact result is reused, for up to 3 ticks.
            if (gt - st.scanTick >= RESCAN_TICKS) {
                scan(level, body, st, p);
                st.scanTick = gt;
            }
            if (!st.wet) {
                continue; // not touching flowing water: nothing to ride
            }
            double nx = st.nx, nz = st.nz;
            RigidBodyHandle handle = RigidBodyHandle.of(body);
            if (handle == null || !handle.isValid()) {
                continue;
            }
            Vector3dc v = handle.getLinearVelocity();
            double target = targetSpeed();
            // Velocity along the flow direction. It is negative when the body moves against the
            // flow; the push is still capped at driftAccel.
            double along = v.x() * nx + v.z() * nz;
            if (along >= target) {
                continue; // at or above cruise: leave it alone
            }
            // Example: target 0.1 and along 0.095 give add 0.005, which lands exactly on cruise.
            double add = Math.min(driftAccel(), target - along);
            // Wake the physics objects at the body's position so the added velocity takes effect.
            system.wakeUpObjectsAt(
                (int) Math.floor(anchor.x()),
                (int) Math.floor(anchor.y()),
                (int) Math.floor(anchor.z()));
            if (!handle.isValid()) {
                continue;
            }
            // Only horizontal velocity is added, and no spin.
            handle.addLinearAndAngularVelocity(new Vector3d(nx * add, 0.0, nz * add), new Vector3d());
            if (log) {
                lastLog = gt;
                Constants.LOG.info("[SR-SABLE] nudged body {} at ({},{},{}) wet={} along={} +{} -> flow({},{})",
                    body.getRuntimeId(),
                    String.format("%.1f", anchor.x()), String.format("%.1f", anchor.y()), String.format("%.1f", anchor.z()),
                    st.wetColumns, String.format("%.3f", along), String.format("%.3f", add),
                    String.format("%.2f", nx), String.format("%.2f", nz));
            }
        }
    }

    /**
     * Samples the water columns under the body's world-space bounding box and sums their flow.
     * The body counts as wet when at least one sampled column flows; the summed direction,
     * normalized, becomes the push direction.
     */
    private static void scan(ServerLevel level, ServerSubLevel body, BodyState st, BlockPos.MutableBlockPos p) {
        // Cleared first, so every early return leaves the body dry until the next scan.
        st.wet = false;
        BoundingBox3i box = body.lastNetworkedBoundingBox();
        if (box == null) {
            return;
        }
        Pose3d pose = body.logicalPose();
        double wMinX = Double.MAX_VALUE, wMinY = Double.MAX_VALUE, wMinZ = Double.MAX_VALUE;
        double wMaxX = -Double.MAX_VALUE, wMaxY = -Double.MAX_VALUE, wMaxZ = -Double.MAX_VALUE;
        for (int ci = 0; ci < 8; ci++) {
            // Transform each corner of the block box (max side exclusive) to world space.
            Vec3 w = pose.transformPosition(new Vec3(
                (ci & 1) == 0 ? box.minX() : box.maxX() + 1,
                (ci & 2) == 0 ? box.minY() : box.maxY() + 1,
                (ci & 4) == 0 ? box.minZ() : box.maxZ() + 1));
            wMinX = Math.min(wMinX, w.x); wMinY = Math.min(wMinY, w.y); wMinZ = Math.min(wMinZ, w.z);
            wMaxX = Math.max(wMaxX, w.x); wMaxY = Math.max(wMaxY, w.y); wMaxZ = Math.max(wMaxZ, w.z);
        }
        Vector3dc anchor = pose.position();
        // Half the horizontal diagonal. The box centre must lie within this plus 32 blocks of the
        // anchor on each axis, or the body is treated as dry.
        double halfDiag = 0.5 * Math.sqrt((wMaxX - wMinX) * (wMaxX - wMinX) + (wMaxZ - wMinZ) * (wMaxZ - wMinZ));
        double cxBox = (wMinX + wMaxX) * 0.5;
        double czBox = (wMinZ + wMaxZ) * 0.5;
        // Ignore a box whose centre lies too far from the body's position.
        if (!(Math.abs(cxBox - anchor.x()) <= halfDiag + 32.0 && Math.abs(czBox - anchor.z()) <= halfDiag + 32.0)) {
            return;
        }
        // A half-block margin is added on every side of the world-space box.
        int x0 = (int) Math.floor(wMinX - 0.5);
        int x1 = (int) Math.floor(wMaxX + 0.5);
        int z0 = (int) Math.floor(wMinZ - 0.5);
        int z1 = (int) Math.floor(wMaxZ + 0.5);
        int yLow = (int) Math.floor(wMinY - 0.5);
        // At most TOUCH_BAND + 1 layers (yLow to yLow + 3); fewer if the box is shorter.
        int yHigh = Math.min((int) Math.floor(wMaxY), yLow + TOUCH_BAND);
        // At most about 32 samples per axis.
        int stride = Math.max(1, Math.max(x1 - x0, z1 - z0) / 32);
        double fx = 0.0, fz = 0.0;
        int wet = 0;
        for (int x = x0; x <= x1; x += stride) {
            for (int z = z0; z <= z1; z += stride) {
                // Unloaded chunks are skipped rather than loaded.
                if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
                    continue; // chunk not loaded
                }
                for (int y = yLow; y <= yHigh; y++) {
                    FluidState fs = level.getFluidState(p.set(x, y, z));
                    // The water surface (cell y plus fluid height) must reach to within 0.1 below
                    // the body's bottom.
                    if (fs.isEmpty() || !fs.is(FluidTags.WATER) || y + fs.getHeight(level, p) < wMinY - 0.1) {
                        continue;
                    }
                    Vec3 flow = fs.getFlow(level, p);
                    // Still water ends the column without counting as wet.
                    if (flow.x != 0.0 || flow.z != 0.0) {
                        fx += flow.x;
                        fz += flow.z;
                        wet++;
                    }
                    break; // the lowest water cell reaching the body decides the column
                }
            }
        }
        double len = Math.sqrt(fx * fx + fz * fz);
        // Opposing flows can cancel out. A near-zero sum counts as dry, which keeps the
        // normalization from dividing by almost nothing.
        if (wet == 0 || len < 1.0e-4) {
            return;
        }
        st.nx = fx / len; st.nz = fz / len;
        st.wetColumns = wet;
        st.wet = true;
    }
}
