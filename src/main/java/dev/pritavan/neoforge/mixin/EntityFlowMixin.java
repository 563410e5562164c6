/*
 * Hooks entity ticking and fluid pushing. After each tick, DriftingEntities.carry receives the
 * entity. Two hooks AND the vanilla push answer with four exclusions: fishing bobbers, catches
 * being reeled, mobs that hold in the current, and classes under the Sable package prefix. One
 * wraps isPushedByFluid's return and the other wraps its call inside
 * updateFluidHeightAndDoFluidPushing, so both paths give the same answer. Holding in the current
 * is decided in order: per-type override, then the ignores-current tag, then the config switch
 * with aquatic categories, types and tags.
 */
package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.flow.DriftingEntities;
import dev.pritavan.flow.MobFlowOverrides;
import dev.pritavan.flow.ReelingCatch;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Entity physics hooks: drifting loose entities, and keeping aquatic mobs out of the current. */
@Mixin(Entity.class)
public abstract class EntityFlowMixin {

    /**
     * With require and expect at zero, the mixin still applies if this injection point is not
     * found.
     */
    @Inject(method = "tick", at = @At("TAIL"), require = 0, expect = 0)
    private void pritavan$driftInCurrent(CallbackInfo ci) {
        DriftingEntities.carry((Entity) (Object) this);
    }

    /**
     * Bobbers, reeled catches, mobs that hold in the current and Sable bodies are not pushed by
     * fluid.
     */
    @ModifyReturnValue(method = "isPushedByFluid", at = @At("RETURN"), require = 0, expect = 0)
    private boolean pritavan$waterMobsIgnoreFlow(boolean original) {
        Entity self = (Entity) (Object) this;
        // Short-circuits, so when vanilla already says false none of the exclusion checks run.
        return original && !pritavan$isBobber(self) && !pritavan$isReeledCatch(self)
                && !pritavan$holdsInCurrent(self) && !pritavan$isSableBody(self);
    }

    /** The same check at the call site inside the fluid push. */
    @ModifyExpressionValue(
            method = "updateFluidHeightAndDoFluidPushing",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;isPushedByFluid()Z"),
            require = 0, expect = 0)
    private boolean pritavan$waterMobsIgnoreFlowAtPushSite(boolean original) {
        Entity self = (Entity) (Object) this;
        // Same list as the return-value hook; changing one without the other makes the two push
        // paths disagree.
        return original && !pritavan$isBobber(self) && !pritavan$isReeledCatch(self)
                && !pritavan$holdsInCurrent(self) && !pritavan$isSableBody(self);
    }

    /** Whether an entity class belongs to Sable, cached per class. */
    @Unique
    private static final ClassValue<Boolean> PRITAVAN$SABLE_BODY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // ClassValue computes this once per class, so the name prefix test is not repeated on
            // every push check.
            return type.getName().startsWith("dev.ryanhcode.sable");
        }
    };

    @Unique
    private static boolean pritavan$isSableBody(Entity self) {
        return PRITAVAN$SABLE_BODY.get(self.getClass());
    }

    @Unique
    private static boolean pritavan$isReeledCatch(Entity self) {
        // Only entities implementing ReelingCatch can qualify, and only while their reeling flag
        // is set.
        return self instanceof ReelingCatch reeled && reeled.pritavan$reeling();
    }

    @Unique
    private static boolean pritavan$taggedIgnoresCurrent(Entity self) {
        return self.getType().is(StreamsWorldgen.IGNORES_CURRENT);
    }

    @Unique
    private static boolean pritavan$holdsInCurrent(Entity self) {
        if (MobFlowOverrides.any()) { // a per-entity-type override decides first
            // The override is looked up by the type's registry key as a string; a null verdict
            // means no override and falls through.
            Boolean said = MobFlowOverrides.verdict(String.valueOf(EntityType.getKey(self.getType())));
            if (said != null) return said;
        }
        // The tag applies even when the config switch is off.
        if (pritavan$taggedIgnoresCurrent(self)) return true;
        // With the switch off, only an override or the tag can make a mob hold.
        if (!StreamsConfigNeo.waterMobsIgnoreFlow()) return false;
        MobCategory cat = self.getType().getCategory();
        // The tests are ORed, so order matters: a drowned breathes underwater and is undead, yet
        // holds because the instanceof Drowned test is true before the undead exclusion is
        // reached.
        return cat == MobCategory.WATER_CREATURE
                || cat == MobCategory.WATER_AMBIENT
                || cat == MobCategory.UNDERGROUND_WATER_CREATURE
                || cat == MobCategory.AXOLOTLS
                || self instanceof Drowned
                || self instanceof Guardian
                || self.getType().is(EntityTypeTags.AQUATIC)
                || (self instanceof LivingEntity living
                && living.canBreatheUnderwater() && !pritavan$isUndead(self));
    }

    /** Undead that breathe underwater are still carried by the current. */
    @Unique
    private static boolean pritavan$isUndead(Entity self) {
        return self.getType().is(EntityTypeTags.UNDEAD);
    }

    @Unique
    private static boolean pritavan$isBobber(Entity self) {
        return self instanceof FishingHook;
    }
}
