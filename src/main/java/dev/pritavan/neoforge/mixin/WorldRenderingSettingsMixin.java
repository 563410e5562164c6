package dev.pritavan.neoforge.mixin;

import com.google.common.collect.UnmodifiableIterator;

import dev.pritavan.neoforge.fluid.StreamFluids;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Maps every BlockState of Stream's fluid block to the id Iris assigned to water.
 *
 * {@code targets:} + {@code remap = false} so this module compiles with Iris absent;
 * the whole file is a no-op unless Iris is installed. {@code require = 0} so a missing
 * target method degrades to no-op instead of crashing.
 */
@Mixin(targets = "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings", remap = false)
public class WorldRenderingSettingsMixin {

    @Inject(method = "setBlockStateIds", at = @At("HEAD"), remap = false, require = 0)
    private void pritavan$mapStreamToWater(Object2IntMap<BlockState> ids, CallbackInfo ci) {
        if (ids == null) return;
        int waterId = ids.getInt(Blocks.WATER.defaultBlockState());
        // getInt returns the map's default value for absent keys, so a match means water has no id
        // of its own.
        if (waterId == ids.defaultReturnValue()) return; // no water mapping → don't invent one
        UnmodifiableIterator stateIterator = StreamFluids.STREAM_BLOCK.get().getStateDefinition()
                .getPossibleStates().iterator();
        while (stateIterator.hasNext()) {
            BlockState state = (BlockState) stateIterator.next();
            // This runs at HEAD, so the entries are in the map before the method body uses it.
            // Every state of the stream block, whatever its properties, gets water's id and
            // replaces any id it already had.
            ids.put(state, waterId);
        }
    }
}
