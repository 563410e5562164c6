// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// A dropped item: it floats up in water, falls in air, then moves by its motion with friction.
public class ItemEntity extends Entity {
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        if (isInWater() && waterHeight > 0.1) {
            setDeltaMovement(v.x * 0.99, v.y + (v.y < 0.06 ? 5.0E-4 : 0.0), v.z * 0.99);
        } else {
            setDeltaMovement(v.x, v.y - 0.04, v.z);
        }
        move(MoverType.SELF, getDeltaMovement());
        double f = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(getDeltaMovement().multiply(f, 0.98, f));
    }
}
