/*
 * Wraps the ice block's call to meltsInto in both its melt and playerDestroy methods, and asks
 * StreamIceMelt for a state at the same level and position first; whenever that gives null, the
 * game's own melt result is used.
 */
package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.pritavan.flow.StreamIceMelt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Ice melting where a stream flows turns into stream water running with the current. */
@Mixin(IceBlock.class)
public abstract class IceBlockMixin {

    @WrapOperation(method = {"melt", "playerDestroy"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/IceBlock;meltsInto()Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState pritavan$meltIntoStream(Operation<BlockState> original,
            @Local(argsOnly = true) Level level, @Local(argsOnly = true) BlockPos pos) {
        BlockState stream = StreamIceMelt.meltsInto(level, pos);
        return stream != null ? stream : original.call();
    }
}
