/*
 * Logs which platform and environment the mod is starting on, then seeds BankStyleLoader before
 * BankFeatureLoader; init is the only entry point and the class cannot be instantiated.
 */
package dev.pritavan;

import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankFeatureLoader;
import dev.pritavan.worldgen.bank.BankStyleLoader;

public final class PritaVan {

    public static void init() {
        Constants.LOG.info(
                "PritaVan initializing on {} ({} environment)",
                Services.PLATFORM.getPlatformName(),
                Services.PLATFORM.getEnvironmentName()
        );
        BankStyleLoader.seed();
        BankFeatureLoader.seed();
    }

    private PritaVan() {}
}
