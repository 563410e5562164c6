package dev.pritavan.neoforge.mixin;

import dev.pritavan.client.StreamTint;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.world.level.ColorResolver;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the vanilla colour resolvers (water, grass, foliage) with Stream's tint
 * wrappers once {@link BiomeColors} has initialised them.
 */
@Mixin(BiomeColors.class)
public abstract class WaterTintMixin {

    @Shadow @Final @Mutable
    public static ColorResolver WATER_COLOR_RESOLVER;

    @Shadow @Final @Mutable
    public static ColorResolver GRASS_COLOR_RESOLVER;

    @Shadow @Final @Mutable
    public static ColorResolver FOLIAGE_COLOR_RESOLVER;

    /** require=0 — a missed <clinit> target must not fail mixin application. */
    @Inject(method = "<clinit>", at = @At("TAIL"), require = 0)
    private static void pritavan$wrapResolvers(CallbackInfo ci) {
        // Running at the TAIL of <clinit> means the vanilla resolvers already exist and are passed
        // in to be wrapped. This happens once per class initialisation.
        WATER_COLOR_RESOLVER = StreamTint.wrap(WATER_COLOR_RESOLVER, StreamTint.Kind.WATER);
        GRASS_COLOR_RESOLVER = StreamTint.wrap(GRASS_COLOR_RESOLVER, StreamTint.Kind.GRASS);
        FOLIAGE_COLOR_RESOLVER = StreamTint.wrap(FOLIAGE_COLOR_RESOLVER, StreamTint.Kind.FOLIAGE);
    }
}
