// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface Palette<T> {
    int idFor(T value);

    T valueFor(int id);

    boolean maybeHas(Predicate<T> filter);

    int getSize();
}
