// Stand-in for Sable: written from PritaVan's callers, not the real class.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;

import org.joml.Vector3d;

// A moving piece of the world: blocks in its own box, placed by a pose, with a velocity the physics step applies.
public class ServerSubLevel {
    private final int runtimeId;
    private final Pose3d pose = new Pose3d();
    private BoundingBox3i bounds;
    private boolean removed;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    public ServerSubLevel(int runtimeId, BoundingBox3i bounds) {
        this.runtimeId = runtimeId;
        this.bounds = bounds;
    }

    public int getRuntimeId() {
        return runtimeId;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    public BoundingBox3i lastNetworkedBoundingBox() {
        return bounds;
    }

    public void setBoundingBox(BoundingBox3i bounds) {
        this.bounds = bounds;
    }

    // Blocks per tick and radians per tick, changed in place by the physics step and the rigid body handle.
    public Vector3d linearVelocity() {
        return linearVelocity;
    }

    public Vector3d angularVelocity() {
        return angularVelocity;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
