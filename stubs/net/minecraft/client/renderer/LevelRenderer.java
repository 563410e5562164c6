// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.renderer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.SectionPos;

// No meshes: keeps the sections marked for re-render until the host takes them.
public class LevelRenderer {
    private final Set<Long> dirty = new LinkedHashSet<>();
    private long marked;

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        synchronized (dirty) {
            dirty.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
            marked++;
        }
    }

    // The sections marked since the last call, as SectionPos longs; the set is emptied.
    public Set<Long> takeDirtySections() {
        synchronized (dirty) {
            Set<Long> out = new LinkedHashSet<>(dirty);
            dirty.clear();
            return out;
        }
    }

    public long sectionsMarked() {
        synchronized (dirty) {
            return marked;
        }
    }
}
