/*
 * Splash droplet that flies on its spawn velocity through the base tick, pulled by gravity 0.25
 * and slowed by friction 0.9, and tinted from the biome's water color. Constructors chain: the
 * poof form calls the scaled form, which calls the base one. The provider uses only the base form.
 */
package dev.pritavan.neoforge.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;

public class StreamSplashParticle extends CachedLightParticle {

    protected StreamSplashParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
        super(level, x, y, z);
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.gravity = 0.25F;
        this.friction = 0.9F;
        this.hasPhysics = false;
        // Lifetime 12 to 23 ticks, so lifetime minus fadeStart is at least 4 and the fade never
        // divides by zero.
        this.lifetime = 12 + this.random.nextInt(12);
        this.quadSize = 0.45F + this.random.nextFloat() * 0.35F;
        // Each channel is the water color's channel pulled 82 percent toward white: 0x3F (0.247)
        // becomes 0.82 + 0.18 × 0.247, about 0.864.
        int wc = BiomeColors.getAverageWaterColor(level, BlockPos.containing(x, y, z));
        super.rCol = 0.82F + 0.18F * (((wc >> 16) & 0xFF) / 255.0F);
        super.gCol = 0.82F + 0.18F * (((wc >> 8) & 0xFF) / 255.0F);
        super.bCol = 0.82F + 0.18F * ((wc & 0xFF) / 255.0F);
        this.alpha = 0.92F;
    }

    public StreamSplashParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
                                float scale, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz);
        this.pickSprite(sprites);
        this.quadSize *= scale;
    }

    public StreamSplashParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
                                float scale, boolean poof, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz, scale, sprites);
        // A poof floats and lingers: near-zero gravity, lighter drag, 28 to 47 ticks, 1.7 times
        // the size, and pure white in place of the water tint.
        if (poof) {
            this.gravity = 0.03F;
            this.friction = 0.96F;
            this.lifetime = 28 + this.random.nextInt(20);
            this.quadSize *= 1.7F;
            this.rCol = 1.0F;
            this.gCol = 1.0F;
            this.bCol = 1.0F;
        }
    }

    @Override
    public void tick() {
        super.tick();
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            // Example: lifetime 18 gives fadeStart 12, and age 15 gives alpha 0.92 × 0.5 = 0.46.
            this.alpha = 0.92F * Math.max(0F, 1F - (float) (this.age - fadeStart) / (lifetime - fadeStart));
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
            StreamSplashParticle particle = new StreamSplashParticle(level, x, y, z, vx, vy, vz);
            particle.pickSprite(this.sprites);
            return particle;
        }
    }

}
