package dev.pritavan.neoforge.mixin;

import dev.pritavan.flow.ReelingCatch;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Starts the reel window of a catch, so the current does not carry it off on its way in. */
@Mixin(FishingHook.class)
public abstract class FishingHookMixin {

    /** A catch landed by reeling in is thrown at the player from the bobber. */
    @ModifyArg(method = "retrieve", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private Entity pritavan$reelCatch(Entity caught) {
        if (caught instanceof ReelingCatch c) c.pritavan$beginReel();
        return caught;
    }

    /** An entity on the hook is pulled toward the player. */
    @Inject(method = "pullEntity", at = @At("HEAD"))
    private void pritavan$reelPulled(Entity pulled, CallbackInfo ci) {
        if (pulled instanceof ReelingCatch c) c.pritavan$beginReel();
    }
}
