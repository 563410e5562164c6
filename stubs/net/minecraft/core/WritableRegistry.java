// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface WritableRegistry<T> extends Registry<T> {
    /** Binds key to value; throws if the key or the value is already registered. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);
}
