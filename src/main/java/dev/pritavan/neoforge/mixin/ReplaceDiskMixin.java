/*
 * Gives a disk-shaped block replacement effect a second try at each position its predicate
 * rejects. The same test is rerun while FrostWalkerWater is open.
 */
package dev.pritavan.neoforge.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Disk effects such as frost walker: when the predicate rejects a position, it is tested
 * once more with {@code FrostWalkerWater} opened.
 */
@Mixin(net.minecraft.world.item.enchantment.effects.ReplaceDisk.class)
public abstract class ReplaceDiskMixin {

    @com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(
            method = "apply",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/Optional;map(Ljava/util/function/Function;)Ljava/util/Optional;"),
            require = 0, expect = 0)
    private java.util.Optional<Boolean> pritavan$streamTakesIce(
            java.util.Optional<net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate> predicate,
            java.util.function.Function<net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate, Boolean> test,
            com.llamalad7.mixinextras.injector.wrapoperation.Operation<java.util.Optional<Boolean>> original) {
        java.util.Optional<Boolean> vanilla = original.call(predicate, test);
        // An empty Optional (no predicate) or a true result is returned as is; only an explicit
        // false leads to the retry, whose result then replaces the first.
        if (!Boolean.FALSE.equals(vanilla.orElse(null))) return vanilla; // not rejected
        dev.pritavan.compat.FrostWalkerWater.open();
        try {
            return original.call(predicate, test);
        } finally {
            // Closing in finally keeps the open state from outlasting this call if the predicate
            // throws.
            dev.pritavan.compat.FrostWalkerWater.close();
        }
    }
}
