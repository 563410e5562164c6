// Stand-in for Sable: written from PritaVan's callers, not the real class.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

// Where a sub-level sits in the world: its local points are turned about rotationPoint, then moved by position.
public class Pose3d {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Vector3dc position() {
        return position;
    }

    public Quaterniondc orientation() {
        return orientation;
    }

    public Vector3dc rotationPoint() {
        return rotationPoint;
    }

    public void set(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint) {
        this.position.set(position);
        this.orientation.set(orientation);
        this.rotationPoint.set(rotationPoint);
    }

    public Vec3 transformPosition(Vec3 local) {
        Vector3d p = new Vector3d(local.x, local.y, local.z).sub(rotationPoint);
        orientation.transform(p);
        p.add(position);
        return new Vec3(p.x, p.y, p.z);
    }
}
