// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/**
 * A cube of 2^coordBits per side holding values through a palette: a linear palette up to 4 bits,
 * a hash-map palette beyond. A full palette calls onResize, which rebuilds with one more bit.
 */
public class PalettedContainer<T> implements PaletteResize<T> {
    private final int coordBits;
    private int[] data;
    private Palette<T> palette;
    private int bits;

    public PalettedContainer(int coordBits, T initial) {
        this.coordBits = coordBits;
        this.data = new int[1 << (3 * coordBits)];
        this.bits = 1;
        this.palette = createPalette(bits);
        palette.idFor(initial);
    }

    private Palette<T> createPalette(int bits) {
        return bits <= 4 ? new LinearPalette<>(bits, this) : new HashMapPalette<>(bits, this);
    }

    private int index(int x, int y, int z) {
        int mask = (1 << coordBits) - 1;
        return ((y & mask) << coordBits | (z & mask)) << coordBits | (x & mask);
    }

    @Override
    public synchronized int onResize(int newBits, T value) {
        Palette<T> old = palette;
        int[] oldData = data.clone();
        this.bits = newBits;
        this.palette = createPalette(newBits);
        for (int i = 0; i < data.length; i++) data[i] = palette.idFor(old.valueFor(oldData[i]));
        return palette.idFor(value);
    }

    public synchronized T get(int x, int y, int z) {
        return palette.valueFor(data[index(x, y, z)]);
    }

    public synchronized T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T previous = palette.valueFor(data[i]);
        int id = palette.idFor(value);
        data[i] = id;
        return previous;
    }

    public void set(int x, int y, int z, T value) {
        getAndSet(x, y, z, value);
    }

    public synchronized boolean maybeHas(Predicate<T> filter) {
        return palette.maybeHas(filter);
    }

}
