// Stand-in for Sable: written from PritaVan's callers, not the real class.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

// One physics step per tick: posts the pre-physics event, then moves every body by its velocity.
// wakeUpObjectsAt keeps the positions it was asked to wake during the current step.
public class SubLevelPhysicsSystem {
    private final ServerLevel level;
    private final List<long[]> woken = new ArrayList<>();

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void wakeUpObjectsAt(int x, int y, int z) {
        woken.add(new long[] {x, y, z});
    }

    public List<long[]> wokenPositions() {
        return woken;
    }

    public void tick() {
        woken.clear();
        NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(this));
        for (ServerSubLevel body : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (body.isRemoved()) continue;
            Pose3d pose = body.logicalPose();
            Vector3d position = new Vector3d(pose.position()).add(body.linearVelocity());
            Quaterniond orientation = new Quaterniond(pose.orientation());
            Vector3dc spin = body.angularVelocity();
            double angle = spin.length();
            if (angle > 0.0) orientation.premul(new Quaterniond().fromAxisAngleRad(spin.x() / angle, spin.y() / angle, spin.z() / angle, angle));
            pose.set(position, orientation, pose.rotationPoint());
        }
    }
}
