/*
 * Guards the resize callback that linear and hash-map chunk palettes make from idFor. A per-thread
 * counter tracks how deeply these callbacks nest. Past a fixed depth the callback is skipped,
 * index 0 is returned, and a warning is logged once.
 */
package dev.pritavan.neoforge.mixin;

import java.util.concurrent.atomic.AtomicBoolean;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Stops a corrupted chunk section from becoming an endless palette resize loop.
 */
@Mixin({net.minecraft.world.level.chunk.LinearPalette.class,
        net.minecraft.world.level.chunk.HashMapPalette.class})
public abstract class PaletteResizeLoopMixin {

    // Per-thread, so resizes running on different threads never add to each other's depth.
    @org.spongepowered.asm.mixin.Unique
    private static final ThreadLocal<Integer> PRITAVAN$RESIZE_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    // Calls entering at depths 0 through 7 proceed, so the ninth nested resize on a thread is the
    // first one short-circuited.
    @org.spongepowered.asm.mixin.Unique
    private static final int PRITAVAN$MAX_DEPTH = 8;

    // Static and shared by all threads; compareAndSet lets exactly one caller log while the class
    // stays loaded.
    @org.spongepowered.asm.mixin.Unique
    private static final AtomicBoolean PRITAVAN$WARNED = new AtomicBoolean();

    /**
     * Wraps the {@code onResize} call in {@code idFor} and counts how deeply resizes nest
     * on this thread.
     */
    @com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(
            method = "idFor",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/PaletteResize;onResize(ILjava/lang/Object;)I"))
    private int pritavan$breakResizeLoop(
            @org.spongepowered.asm.mixin.injection.Coerce Object resizeHandler,
            int bits, Object value,
            com.llamalad7.mixinextras.injector.wrapoperation.Operation<Integer> original) {
        int depth = PRITAVAN$RESIZE_DEPTH.get();
        if (depth >= PRITAVAN$MAX_DEPTH) {
            // Too deep: warn once and hand back index 0 instead of resizing again.
            if (PRITAVAN$WARNED.compareAndSet(false, true)) {
                dev.pritavan.Constants.LOG.warn(
                        "Recovered a chunk palette from a resize loop instead of crashing. "
                        + "This happens when another mod lets two threads write one chunk "
                        + "section at once (typically parallel-worldgen mods under heavy "
                        + "pregeneration); the section was already corrupted before the "
                        + "recovery. Reported once per session.");
            }
            return 0;
        }
        PRITAVAN$RESIZE_DEPTH.set(depth + 1);
        try {
            return original.call(resizeHandler, bits, value);
        } finally {
            // Restores the entry depth even when the resize throws, so a failed resize does not
            // leave the counter raised for later calls on this thread.
            PRITAVAN$RESIZE_DEPTH.set(depth);
        }
    }
}
