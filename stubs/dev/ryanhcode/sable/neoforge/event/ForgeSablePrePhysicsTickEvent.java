// Stand-in for Sable: written from PritaVan's callers, not the real class.
package dev.ryanhcode.sable.neoforge.event;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.neoforged.bus.api.Event;

// Posted on NeoForge.EVENT_BUS before each physics step.
public class ForgeSablePrePhysicsTickEvent extends Event {
    private final SubLevelPhysicsSystem physicsSystem;

    public ForgeSablePrePhysicsTickEvent(SubLevelPhysicsSystem physicsSystem) {
        this.physicsSystem = physicsSystem;
    }

    public SubLevelPhysicsSystem getPhysicsSystem() {
        return physicsSystem;
    }
}
