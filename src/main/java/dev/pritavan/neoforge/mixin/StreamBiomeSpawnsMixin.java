/*
 * Returns the stored river spawn settings in place of the stream biome's own whenever its mob
 * settings are requested.
 */
package dev.pritavan.neoforge.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Gives the stream biome the river spawn settings once they are known.
 */
@Mixin(net.minecraft.world.level.biome.Biome.class)
public abstract class StreamBiomeSpawnsMixin {

    @Inject(method = "getMobSettings", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void pritavan$riverSpawns(
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<
                    net.minecraft.world.level.biome.MobSpawnSettings> cir) {
        // Identity match on the stream biome instance; while riverSpawns is still null, the
        // biome's own settings are used.
        if ((Object) this == dev.pritavan.worldgen.StreamBiomeBridge.ours
                && dev.pritavan.worldgen.StreamBiomeBridge.riverSpawns != null) {
            cir.setReturnValue(dev.pritavan.worldgen.StreamBiomeBridge.riverSpawns);
        }
    }
}
