/*
 * Stops structures from being placed on streams when river generation is enabled. The hook on
 * generate throws away a valid start whose footprint lies on a stream, unless the structure always
 * generates or was promised at that chunk. The hook on findValidGenerationPoint drops points that
 * sit on water. A per-thread flag, raised when generate starts and lowered in its return hook,
 * tells the point check whether it is running inside generate.
 */
package dev.pritavan.neoforge.mixin;

import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Structure.class)
public abstract class StructureMixin {

    /**
     * One flag per thread, so worldgen threads working at the same time do not see each other's
     * state; it starts as FALSE.
     */
    @Unique
    private static final ThreadLocal<Boolean> pritavan$generating =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Inject(method = "generate", at = @At("HEAD"))
    private void pritavan$markGenerating(CallbackInfoReturnable<StructureStart> cir) {
        pritavan$generating.set(Boolean.TRUE);
    }

    /**
     * Checks run cheapest first: the config switch, then a null or invalid start, then the
     * footprint test, and only after those the exemption lookups.
     */
    @Inject(method = "generate", at = @At("RETURN"), cancellable = true)
    private void pritavan$keepFootprintOffRivers(CallbackInfoReturnable<StructureStart> cir) {
        if (!StreamsConfigNeo.generateRivers()) return;
        pritavan$generating.set(Boolean.FALSE);
        StructureStart start = cir.getReturnValue();
        if (start == null || !start.isValid() || !StreamsWorldgen.structureFootprintOnStream(start)) return;
        if (StreamsWorldgen.structureAlwaysGenerates((Structure) (Object) this)) return;
        String id = StreamsWorldgen.structureId((Structure) (Object) this);
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, so a min block X
        // of 32 gives chunk 2 and -16 gives chunk -1.
        if (id != null && StreamsWorldgen.structurePromisedAt(
                id, start.getChunkPos().getMinBlockX() >> 4, start.getChunkPos().getMinBlockZ() >> 4)) return;
        // Returning INVALID_START instead of null matches the empty-start value the game already
        // uses, so callers treat the structure as not generated here.
        cir.setReturnValue(StructureStart.INVALID_START);
    }

    @Inject(method = "findValidGenerationPoint", at = @At("RETURN"), cancellable = true)
    private void pritavan$keepGenerationPointOffRivers(
            Structure.GenerationContext context,
            CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir) {
        if (!StreamsConfigNeo.generateRivers()) return;
        Optional<Structure.GenerationStub> stub = cir.getReturnValue();
        if (stub == null || stub.isEmpty()) return;

        BlockPos p = stub.get().position();
        // Inside generate the promise id is null; outside it, the structure id is passed, so a
        // point on water can be matched against a promise.
        String promiseId = pritavan$generating.get() ? null : StreamsWorldgen.structureId((Structure) (Object) this);
        if (StreamsWorldgen.generationPointOnWater(p.getX(), p.getY(), p.getZ(), promiseId)
                && !StreamsWorldgen.structureAlwaysGenerates((Structure) (Object) this)) {
            // An empty Optional means no valid generation point, so the structure is not placed at
            // this candidate.
            cir.setReturnValue(Optional.empty());
        }
    }
}
