// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    // Brings a loaded file in line with the spec (missing keys, wrong types, out-of-range values)
    // and says whether anything changed.
    boolean correct(CommentedConfig config);

    void acceptConfig(CommentedConfig config);

    boolean isLoaded();
}
