// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.fml.loading;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

// The mod files found at start-up, one per mod id; the host fills it before mixins are applied.
public class LoadingModList {
    private static LoadingModList INSTANCE = new LoadingModList(List.of());

    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    private LoadingModList(List<ModFileInfo> modFiles) {
        for (ModFileInfo f : modFiles) {
            f.getMods().forEach(m -> files.put(m.getModId(), f));
        }
    }

    public static LoadingModList of(List<ModFileInfo> modFiles) {
        INSTANCE = new LoadingModList(modFiles);
        return INSTANCE;
    }

    public static LoadingModList get() {
        return INSTANCE;
    }

    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
