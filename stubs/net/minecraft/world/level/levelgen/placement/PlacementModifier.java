// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/** Turns one position into the positions a feature is placed at. */
public abstract class PlacementModifier {
    /** Of the modifier types, data reads only {"type": "minecraft:heightmap", "heightmap": type}; others are built in code. */
    public static final Codec<PlacementModifier> CODEC = Codec.of(
            (ops, json) -> json.isJsonObject() && json.getAsJsonObject().has("heightmap")
                    && ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString()).toString().equals("minecraft:heightmap")
                    ? DataResult.success(HeightmapPlacement.onHeightmap(Heightmap.Types.valueOf(json.getAsJsonObject().get("heightmap").getAsString())))
                    : DataResult.error(() -> "No placement modifier type reads " + json),
            (ops, modifier) -> DataResult.error(() -> "Placement modifiers are not written: " + modifier));

    public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);
}
