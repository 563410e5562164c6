// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

public final class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, Optional.empty());
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** Hearing range: the fixed one, or 16 blocks scaled by volume above 1. */

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
