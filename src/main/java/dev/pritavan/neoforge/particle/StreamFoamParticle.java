/*
 * Foam particle that drifts on its spawn velocity through the base tick, slowed by friction 0.92,
 * and fades over the last third of its 24 to 39 tick life. The public constructor also sets
 * sprite, scale and opacity; the provider path keeps the faint default.
 */
package dev.pritavan.neoforge.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

public class StreamFoamParticle extends CachedLightParticle {

    /**
     * Peak opacity the fade scales from: 0.4 by default, 0.85 for solid foam.
     */
    private float baseAlpha = 0.4F;

    public StreamFoamParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
                              float scale, boolean solid, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz);
        this.pickSprite(sprites);
        this.quadSize *= scale;
        // The delegated constructor already set alpha from the default 0.4, so alpha must be
        // reassigned after baseAlpha changes.
        this.baseAlpha = solid ? 0.85F : 0.4F;
        this.alpha = this.baseAlpha;
    }

    protected StreamFoamParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
        super(level, x, y, z);
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.gravity = 0;
        this.friction = 0.92F;
        this.hasPhysics = false;
        this.lifetime = 24 + this.random.nextInt(16);
        // Replaces the base size with 0.9 to 1.5, which the public constructor then multiplies by
        // scale.
        this.quadSize = 0.9F + this.random.nextFloat() * 0.6F;
        this.rCol = 1.0F;
        this.gCol = 1.0F;
        this.bCol = 1.0F;
        this.alpha = this.baseAlpha;
    }

    @Override
    public void tick() {
        super.tick();
        int fadeStart = this.lifetime * 2 / 3;
        // Example: solid foam with lifetime 30 has fadeStart 20, and at age 25 alpha is 0.85 × 0.5
        // = 0.425.
        if (this.age > fadeStart) {
            this.alpha = this.baseAlpha * Math.max(0F, 1F - (float) (this.age - fadeStart) / (this.lifetime - fadeStart));
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            StreamFoamParticle particle = new StreamFoamParticle(level, x, y, z, vx, vy, vz);
            particle.pickSprite(this.sprites);
            return particle;
        }
    }
}
