// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final UUID profileId;
    private final Abilities abilities = new Abilities();

    protected Player(Level level, UUID profileId, String name) {
        super(EntityType.PLAYER, level);
        this.profileId = profileId;
        this.name = name;
    }

    @Override
    public UUID getUUID() {
        return profileId;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    // Tells the other side the abilities changed; nothing listens in the stand-in.
    public void onUpdateAbilities() {
    }

    public String getScoreboardName() {
        return name;
    }
}
