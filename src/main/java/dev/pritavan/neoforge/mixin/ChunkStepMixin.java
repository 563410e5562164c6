/*
 * Runs at the head of every chunk step's apply and passes the step, its context, the neighbour
 * holder cache and the chunk to ChunkStepDefer. A non-null future from it becomes the step's
 * result and the vanilla body is skipped.
 */
package dev.pritavan.neoforge.mixin;

import dev.pritavan.worldgen.ChunkStepDefer;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link ChunkStepDefer} replace a chunk step's result with a deferred one. */
@Mixin(ChunkStep.class)
public abstract class ChunkStepMixin {

    @Inject(method = "apply", at = @At("HEAD"), cancellable = true)
    private void pritavan$deferUntilStreamRegionsReady(WorldGenContext ctx,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        var deferred = ChunkStepDefer.defer((ChunkStep) (Object) this, ctx, cache, chunk);
        // Null means no deferral: the return value stays unset, so vanilla apply runs unchanged.
        if (deferred != null) cir.setReturnValue(deferred);
    }
}
