/*
 * Scales the motion factor of NeoForge's water type for non-player entities by the stream speed
 * the flow grid reports at the entity's block.
 */
package dev.pritavan.neoforge.mixin;

import dev.pritavan.flow.StreamFlowGrid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales water motion for non-player entities by the local stream speed.
 */
@Mixin(value = net.neoforged.neoforge.fluids.FluidType.class, remap = false)
public abstract class FluidTypeMotionMixin {

    @com.llamalad7.mixinextras.injector.ModifyReturnValue(method = "motionScale", at = @At("RETURN"), require = 0, expect = 0, remap = false)
    private double pritavan$flowSpeedForNonPlayers(double original, net.minecraft.world.entity.Entity entity) {
        if (entity instanceof net.minecraft.world.entity.player.Player) return original;
        // Identity check against the registered water type, so every other fluid type keeps its
        // own scale.
        if ((Object) this != net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE.value()) return original;
        double sp = StreamFlowGrid.speedForPhysics(
                entity.level(), entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());
        // Living entities are never slowed below vanilla's scale.
        if (entity instanceof net.minecraft.world.entity.LivingEntity) sp = Math.max(1.0, sp);
        // An item at sp 0.5 moves at half the returned scale, while a mob at 0.5 was raised to 1.0
        // above and keeps the original.
        return sp == 1.0 ? original : original * sp;
    }
}
