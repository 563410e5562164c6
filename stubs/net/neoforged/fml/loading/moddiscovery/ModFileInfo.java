// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModFileInfo {
    private final List<IModInfo> mods;

    public ModFileInfo(List<IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
