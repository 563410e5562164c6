// Stand-in for Effective: written from PritaVan's callers, not the real class.
package org.ladysnake.effective;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

// Effective's cascade particle, reached by PritaVan through its registry id only.
// The host calls init() when Effective is listed.
public final class Effective {
    public static final ResourceLocation CASCADE_ID = ResourceLocation.fromNamespaceAndPath("effective", "cascade");
    public static SimpleParticleType CASCADE;

    private Effective() {
    }

    public static void init() {
        CASCADE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, CASCADE_ID, new SimpleParticleType(false));
    }

    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(CASCADE, sprites -> (type, level, x, y, z, xd, yd, zd) -> new Cascade(level, x, y, z, xd, yd, zd, sprites));
    }

    static final class Cascade extends TextureSheetParticle {
        Cascade(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
            super(level, x, y, z);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.gravity = 0.2F;
            this.lifetime = 16;
            pickSprite(sprites);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
