// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FishingHook extends Entity {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    private Entity owner;
    private Entity hookedIn;

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public void setHookedEntity(Entity entity) {
        this.hookedIn = entity;
    }

    // Reels in: an entity on the hook is pulled toward the owner; otherwise the catch, an item, is
    // thrown from the bobber at the owner. Returns the damage to the rod.
    public int retrieve() {
        if (owner == null) return 0;
        if (hookedIn != null) {
            pullEntity(hookedIn);
            hookedIn = null;
            return 5;
        }
        ItemEntity caught = new ItemEntity(EntityType.ITEM, level());
        caught.setPos(getX(), getY(), getZ());
        caught.setDeltaMovement((owner.getX() - getX()) * 0.1, (owner.getY() - getY()) * 0.1 + 0.1,
                (owner.getZ() - getZ()) * 0.1);
        level().addFreshEntity(caught);
        return 1;
    }

    protected void pullEntity(Entity entity) {
        Vec3 toOwner = new Vec3(owner.getX() - getX(), owner.getY() - getY(), owner.getZ() - getZ());
        entity.setDeltaMovement(entity.getDeltaMovement().add(toOwner.scale(0.1)));
    }
}
