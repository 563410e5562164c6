// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Turns one position into the positions a feature is placed at. */
public abstract class PlacementModifier {
    /** No modifier type is read from data in the stand-in; modifiers are built in code. */
    public static final Codec<PlacementModifier> CODEC = Codec.of(
            (ops, json) -> DataResult.error(() -> "No placement modifier types are registered: " + json),
            (ops, modifier) -> DataResult.error(() -> "Placement modifiers are not written: " + modifier));

    public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);
}
