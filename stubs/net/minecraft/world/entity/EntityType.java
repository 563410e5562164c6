// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;

// A kind of entity: its registry id, category, size and how to make one. Tag membership comes from
// the tag data bound on the entity-type registry.
public class EntityType<T extends Entity> {
    public static final EntityType<Boat> BOAT = register("boat", Boat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<Drowned> DROWNED = register("drowned", Drowned::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", FishingHook::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<Guardian> GUARDIAN = register("guardian", Guardian::new, MobCategory.MONSTER, 0.85F, 0.85F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    // Players are not made from their type: the server makes them when someone logs in.
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6F, 1.8F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, MobCategory category,
                                                             float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name),
                new EntityType<>(factory, category, width, height));
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public T create(Level level) {
        // A type without a factory throws here; in the game such a type, like the player's, gives
        // null from create instead.
        if (factory == null) throw new IllegalStateException(getKey(this) + " cannot be created from its type");
        return factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }

    @Override
    public String toString() {
        // Gives a key like entity.minecraft:boat with a colon; the game's description id joins
        // namespace and path with a dot, as entity.minecraft.boat.
        return "entity." + getKey(this);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
