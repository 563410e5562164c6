// Stand-in for Sable: written from PritaVan's callers, not the real class.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

// Access to a sub-level's rigid body; valid while the sub-level is not removed.
public class RigidBodyHandle {
    private final ServerSubLevel body;

    private RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public static RigidBodyHandle of(ServerSubLevel body) {
        return body == null ? null : new RigidBodyHandle(body);
    }

    public boolean isValid() {
        return !body.isRemoved();
    }

    public Vector3dc getLinearVelocity() {
        return new Vector3d(body.linearVelocity());
    }

    public void addLinearAndAngularVelocity(Vector3d linear, Vector3d angular) {
        body.linearVelocity().add(linear);
        body.angularVelocity().add(angular);
    }
}
