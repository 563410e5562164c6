// Stand-in for the mod loader's Mixin service: written from PritaVan's callers, not the real class.
package host.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/** Boots Mixin once, as the loader does, and hands out the class loader that applies the mod's mixins. */
public final class MixinHost {
    public static final String CONFIG = "pritavan.mixins.json";

    private static MixinClassLoader loader;
    private static Side side;

    private MixinHost() {}

    /**
     * The loader through which the host loads its main class: the stand-ins, the mod and the host are
     * defined by it with the mixins applied; the JDK and the libraries come from this class's loader.
     * Mixin boots on the first call; later calls must ask for the same side and get the same loader.
     */
    public static synchronized ClassLoader classLoader(Side wanted) {
        if (loader != null) {
            if (wanted != side) throw new IllegalStateException("Mixin already booted for " + side);
            return loader;
        }
        loader = new MixinClassLoader(MixinHost.class.getClassLoader());
        side = wanted;
        // Named outright, so the library's own services (LaunchWrapper, ModLauncher) are never tried.
        System.setProperty("mixin.bootstrapService", HostMixinServiceBootstrap.class.getName());
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment env = MixinEnvironment.getDefaultEnvironment();
        env.setSide(wanted);
        // A @Mixin target that is missing is an error too, not a warning.
        env.setOption(MixinEnvironment.Option.DEBUG_TARGETS, true);
        Mixins.addConfiguration(CONFIG);
        Mixins.registerErrorHandlerClass(LoudErrors.class.getName());
        HostMixinService service = (HostMixinService) MixinService.getService();
        service.gotoPhase(Phase.DEFAULT);
        loader.start(service.createTransformer());
        // MixinExtras joins the transformer that now exists, before any class is transformed.
        MixinExtrasBootstrap.init();
        // The config and its plugin are selected now, not in the middle of the first class the host loads.
        loader.selectConfigs();
        return loader;
    }

    static MixinClassLoader loader() {
        if (loader == null) throw new IllegalStateException("Mixin runs only through MixinHost.classLoader");
        return loader;
    }

    /** Every mixin that fails to prepare or apply stops the load, whatever the config says. */
    public static final class LoudErrors implements IMixinErrorHandler {
        @Override
        public ErrorAction onPrepareError(IMixinConfig config, Throwable th, IMixinInfo mixin, ErrorAction action) {
            return ErrorAction.ERROR;
        }

        @Override
        public ErrorAction onApplyError(String target, Throwable th, IMixinInfo mixin, ErrorAction action) {
            return ErrorAction.ERROR;
        }
    }
}
