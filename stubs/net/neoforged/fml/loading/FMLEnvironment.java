// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

// The side is a host setting: -Dfml.dist=CLIENT|DEDICATED_SERVER (default CLIENT).
public class FMLEnvironment {
    public static final Dist dist = Dist.valueOf(System.getProperty("fml.dist", "CLIENT"));

    private FMLEnvironment() {
    }
}
