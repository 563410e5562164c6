package dev.pritavan.neoforge.mixin;

import dev.pritavan.compat.DynamicTreesCompat;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Dynamic Trees' {@code OverworldGroundFinder} finds no ground where {@link DynamicTreesCompat}
 * refuses the position.
 */
@Mixin(targets = {"com.dtteam.dynamictrees.worldgen.OverworldGroundFinder",
        "com.ferreusveritas.dynamictrees.worldgen.OverworldGroundFinder"}, remap = false)
public abstract class DynamicTreesGroundMixin {

    // Two target names cover both package layouts. With require and expect at 0, either or both
    // may be absent.
    @Inject(method = "findGround", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void pritavan$noGroundInsideOurLakes(LevelAccessor accessor, BlockPos pos,
            Heightmap.Types type,
            CallbackInfoReturnable<List<BlockPos>> cir) {
        // Only RuntimeException is swallowed. Errors still propagate.
        try {
            if (DynamicTreesCompat.refuse(accessor, pos)) {
                // An empty list means no ground was found, so no tree is placed at this position.
                cir.setReturnValue(Collections.emptyList());
            }
        } catch (RuntimeException ignored) {
            // A failure in the compat check leaves the ground finder to vanilla behaviour.
        }
    }
}
