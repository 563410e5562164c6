package dev.pritavan.neoforge.compat;

import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.pritavan.Constants;
import dev.pritavan.compat.SableFlowCore;

import net.neoforged.neoforge.common.NeoForge;

/**
 * Sable bridge: hands Sable's physics system to the shared flow core before each
 * Sable physics tick.
 */
public final class SableFlowCompat {
    private SableFlowCompat() {}

    /**
     * The listener's parameter is Sable's event type, so call this only when Sable is loaded.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ForgeSablePrePhysicsTickEvent event) ->
            SableFlowCore.onPrePhysics(event.getPhysicsSystem()));
        Constants.LOG.info("[SR-SABLE] compat registered (Sable present)");
    }
}
