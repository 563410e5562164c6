// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    /**
     * This writes a Gson JsonObject whatever the ops, unlike Minecraft's unit codec, which suits
     * any ops.
     */
    public static final Codec<NoneFeatureConfiguration> CODEC = Codec.of(
            (ops, json) -> DataResult.success(INSTANCE),
            (ops, value) -> DataResult.success(new JsonObject()));
}
