// Stand-in for the mod loader's Mixin service: written from PritaVan's callers, not the real class.
package host.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Names the host's Mixin service to Mixin; there is nothing to set up before it. */
public final class HostMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "PritaVan example host"; }
    @Override public String getServiceClassName() { return HostMixinService.class.getName(); }
    @Override public void bootstrap() {}
}
