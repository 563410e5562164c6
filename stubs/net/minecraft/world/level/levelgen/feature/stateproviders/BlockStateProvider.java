// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Picks a block state for a position. Encodes as {"type": "minecraft:simple_state_provider", "state": {...}}. */
public abstract class BlockStateProvider {
    public static final Codec<BlockStateProvider> CODEC = Codec.STRING.dispatch("type",
            provider -> "minecraft:simple_state_provider",
            type -> type.equals("minecraft:simple_state_provider") || type.equals("simple_state_provider") ? SimpleStateProvider.CODEC : null);

    public static SimpleStateProvider simple(Block block) {
        return simple(block.defaultBlockState());
    }

    public static SimpleStateProvider simple(BlockState state) {
        return new SimpleStateProvider(state);
    }

    public abstract BlockState getState(RandomSource random, BlockPos pos);
}
