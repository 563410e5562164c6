// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.fml.loading;

public class FMLLoader {
    private FMLLoader() {
    }

    // -Dfml.production=true marks a production run; a stand-in host is a development run by default.
    public static boolean isProduction() {
        return Boolean.getBoolean("fml.production");
    }
}
