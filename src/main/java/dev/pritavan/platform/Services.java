/*
 * Looks up the platform helper once, as the class initialises, and takes the first provider
 * ServiceLoader finds.
 */
package dev.pritavan.platform;

import dev.pritavan.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

/** The platform services, found through {@link ServiceLoader}. */
public final class Services {

    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);

    private Services() {}

    private static <T> T load(Class<T> type) {
        // With no provider, this throw fails class initialisation, so reading PLATFORM errors.
        return ServiceLoader.load(type, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + type.getName() + " service"));
    }
}
