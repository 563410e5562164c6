/*
 * Declares five simple particle types in a deferred register, which register() attaches to the mod
 * event bus. The holders resolve only after that registration runs.
 */
package dev.pritavan.neoforge.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class StreamParticles {

    /**
     * Names combine with this namespace, e.g. pritavan:stream_bubble, and must match the
     * client's provider registration.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "pritavan");

    /**
     * Each type passes false as the override-limiter flag, leaving it subject to the client's
     * particle setting.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAM_BUBBLE =
            PARTICLE_TYPES.register("stream_bubble", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAM_SPLASH =
            PARTICLE_TYPES.register("stream_splash", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAM_FOAM =
            PARTICLE_TYPES.register("stream_foam", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAM_LEAF =
            PARTICLE_TYPES.register("stream_leaf", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAM_STICK =
            PARTICLE_TYPES.register("stream_stick", () -> new SimpleParticleType(false));

    /**
     * Must be called with the mod event bus before registry events fire, or none of the holders
     * ever resolve.
     */
    public static void register(IEventBus modEventBus) {
        PARTICLE_TYPES.register(modEventBus);
    }

    private StreamParticles() {
    }
}
