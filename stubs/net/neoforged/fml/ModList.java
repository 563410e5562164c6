// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

// The loaded mods by id. Empty until the host hands it the constructed containers.
public class ModList {
    private static ModList INSTANCE = new ModList(List.of());

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList(List<ModContainer> containers) {
        for (ModContainer c : containers) mods.put(c.getModId(), c);
    }

    public static ModList of(List<ModContainer> containers) {
        INSTANCE = new ModList(containers);
        return INSTANCE;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
