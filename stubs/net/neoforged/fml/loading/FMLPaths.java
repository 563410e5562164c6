// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

// Folders come from host settings, read on each call: -Dfml.gameDir (default: working directory)
// and -Dfml.configDir (default: <gameDir>/config). Both are created when asked for.
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    public Path get() {
        Path game = Paths.get(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize();
        Path p = this == GAMEDIR ? game
                : System.getProperty("fml.configDir") != null
                        ? Paths.get(System.getProperty("fml.configDir")).toAbsolutePath().normalize()
                        : game.resolve("config");
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
