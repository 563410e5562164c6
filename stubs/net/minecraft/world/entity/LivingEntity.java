// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// A mob or player: after the entity tick it falls and moves by its motion, slowed in water.
public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    private float yHeadRot;

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        travel();
    }

    protected void travel() {
        Vec3 v = getDeltaMovement();
        if (isInWater()) {
            setDeltaMovement(v.x, v.y - 0.02, v.z);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().multiply(0.8, 0.8, 0.8));
        } else {
            setDeltaMovement(v.x, v.y - 0.08, v.z);
            move(MoverType.SELF, getDeltaMovement());
            double f = onGround() ? 0.546 : 0.91;
            setDeltaMovement(getDeltaMovement().multiply(f, 0.98, f));
        }
    }
}
