// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.util;

/** A square of values around a centre, (2 * range + 1) on a side, filled once on creation. */
public class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int size;
    private final Object[] cache;

    private StaticCache2D(int centerX, int centerZ, int range, Initializer<T> initializer) {
        this.minX = centerX - range;
        this.minZ = centerZ - range;
        this.size = 2 * range + 1;
        this.cache = new Object[size * size];
        for (int dx = 0; dx < size; dx++) {
            for (int dz = 0; dz < size; dz++) {
                cache[dz * size + dx] = initializer.get(minX + dx, minZ + dz);
            }
        }
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
        return new StaticCache2D<>(centerX, centerZ, range, initializer);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        int dx = x - minX;
        int dz = z - minZ;
        if (dx < 0 || dz < 0 || dx >= size || dz >= size) {
            throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ") from " + this);
        }
        return (T) cache[dz * size + dx];
    }

    @Override
    public String toString() {
        return "StaticCache2D[" + minX + ", " + minZ + ", " + (minX + size) + ", " + (minZ + size) + "]";
    }

    @FunctionalInterface
    public interface Initializer<T> {
        T get(int x, int z);
    }
}
