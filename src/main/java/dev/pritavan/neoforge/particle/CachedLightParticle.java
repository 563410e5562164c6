/*
 * Base for the stream particles that reuses one sampled light value until the particle's
 * ParticleLight key changes or ParticleLight.REFRESH_TICKS ticks pass.
 */
package dev.pritavan.neoforge.particle;

import dev.pritavan.client.ParticleLight;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;

public abstract class CachedLightParticle extends TextureSheetParticle {

    /**
     * These start values act as "never sampled" markers, so the first light request normally
     * resamples.
     */
    private long litKey = Long.MIN_VALUE;
    private int litAge = -1024;
    private int litVal;

    protected CachedLightParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    protected int getLightColor(float partialTick) {
        // With caching disabled, the short-circuit skips stale(), so light is sampled on every
        // call and the cache fields stay untouched.
        if (!ParticleLight.ENABLED || stale()) {
            litVal = super.getLightColor(partialTick);
        }
        return litVal;
    }

    // Light is resampled when the position key changes or after 8 ticks.
    private boolean stale() {
        long key = ParticleLight.key(x, y, z);
        if (key == litKey && age - litAge < ParticleLight.REFRESH_TICKS) {
            return false;
        }
        litKey = key;
        litAge = age;
        return true;
    }
}
