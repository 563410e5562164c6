// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

// A view that can also tint: the colour the resolver gives around a position.
public interface BlockAndTintGetter extends BlockGetter {
    int getBlockTint(BlockPos pos, ColorResolver resolver);
}
