// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Ice: it turns into water when it melts and when a player breaks it. */
public class IceBlock extends Block {
    public IceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static BlockState meltsInto() {
        return Blocks.WATER.defaultBlockState();
    }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state) {
        level.setBlock(pos, meltsInto(), Block.UPDATE_ALL);
    }

    protected void melt(BlockState state, Level level, BlockPos pos) {
        level.setBlock(pos, meltsInto(), Block.UPDATE_ALL);
    }
}
