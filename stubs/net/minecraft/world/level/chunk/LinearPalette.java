// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/** Up to 2^bits values in a plain array, searched linearly; when full, asks the container to resize. */
public class LinearPalette<T> implements Palette<T> {
    private final T[] values;
    private final PaletteResize<T> resizeHandler;
    private final int bits;
    private int size;

    @SuppressWarnings("unchecked")
    LinearPalette(int bits, PaletteResize<T> resizeHandler) {
        this.values = (T[]) new Object[1 << bits];
        this.bits = bits;
        this.resizeHandler = resizeHandler;
    }

    @Override
    public int idFor(T value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) return i;
        }
        int id = size;
        if (id < values.length) {
            values[id] = value;
            size++;
            return id;
        }
        return resizeHandler.onResize(bits + 1, value);
    }

    @Override
    public T valueFor(int id) {
        if (id >= 0 && id < size) return values[id];
        throw new IllegalArgumentException("Missing palette entry for id " + id);
    }

    @Override
    public boolean maybeHas(Predicate<T> filter) {
        for (int i = 0; i < size; i++) {
            if (filter.test(values[i])) return true;
        }
        return false;
    }

    @Override
    public int getSize() {
        return size;
    }
}
