// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Up to 2^bits values looked up by identity; when full, asks the container to resize. */
public class HashMapPalette<T> implements Palette<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();
    private final PaletteResize<T> resizeHandler;
    private final int bits;

    HashMapPalette(int bits, PaletteResize<T> resizeHandler) {
        this.bits = bits;
        this.resizeHandler = resizeHandler;
    }

    @Override
    public int idFor(T value) {
        Integer id = ids.get(value);
        if (id != null) return id;
        // When full, this stub resizes without storing the value; Minecraft stores it first, then
        // resizes once its id reaches 2^bits.
        if (values.size() >= 1 << bits) return resizeHandler.onResize(bits + 1, value);
        int created = values.size();
        values.add(value);
        ids.put(value, created);
        return created;
    }

    @Override
    public T valueFor(int id) {
        if (id >= 0 && id < values.size()) return values.get(id);
        throw new IllegalArgumentException("Missing palette entry for id " + id);
    }

    @Override
    public boolean maybeHas(Predicate<T> filter) {
        for (T value : values) {
            if (filter.test(value)) return true;
        }
        return false;
    }

    @Override
    public int getSize() {
        return values.size();
    }
}
