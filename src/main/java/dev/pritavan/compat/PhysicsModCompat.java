package dev.pritavan.compat;

import dev.pritavan.platform.Services;

/**
 * Checks for water physics mods, driven by the platform's physics-mod water mode.
 */
public final class PhysicsModCompat {
    private PhysicsModCompat() {}

    /**
     * Whether rendering must not impose this mod's flow on water: never in mode 0, always in
     * mode 2, otherwise only when the Physics Mod is installed.
     */
    public static boolean noImposedRenderFlow() {
        // The mode is read on every call, so a changed setting applies at once. Only the install
        // check is cached.
        int mode = Services.PLATFORM.physicsModWater();
        if (mode == 0) {
            return false;
        }
        return mode == 2 || physicsModInstalled();
    }

    /**
     * Whether the Physics Mod's client starter class can be found. Looked up once and cached.
     */
    public static boolean physicsModInstalled() {
        if (!lookedUp) {
            // Set before the lookup, so a failed lookup is never retried.
            lookedUp = true;
            try {
                // initialize=false keeps the Physics Mod's static initializers from running.
                // LinkageError is caught because the class can be found yet fail to link.
                Class.forName("net.diebuddies.physics.StarterClient", false, PhysicsModCompat.class.getClassLoader());
                present = true;
            } catch (ClassNotFoundException | LinkageError absent) {
                present = false;
            }
        }
        return present;
    }

    private static boolean present;
    private static boolean lookedUp;

    /**
     * Whether ocean water should be kept off the streams; true in mode 3.
     */
    public static boolean keepOceanOffStreams() {
        // Mode 3 applies whether or not the Physics Mod is installed.
        return Services.PLATFORM.physicsModWater() == 3;
    }
}
