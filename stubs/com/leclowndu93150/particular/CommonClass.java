// Stand-in for Particular: written from PritaVan's callers, not the real class.
package com.leclowndu93150.particular;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

// Particular's cascade: foam where falling water lands. The host calls init() when Particular is listed.
public final class CommonClass {
    public static final ResourceLocation CASCADE_ID = ResourceLocation.fromNamespaceAndPath("particular", "cascade");
    public static SimpleParticleType CASCADE;

    private CommonClass() {
    }

    public static void init() {
        CASCADE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, CASCADE_ID, new SimpleParticleType(false));
    }

    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(CASCADE, sprites -> (type, level, x, y, z, xd, yd, zd) -> new Cascade(level, x, y, z, xd, yd, zd, sprites));
    }

    // A falling water cell over one that is not falling gets a foam puff on top of the lower cell.
    public static void updateCascade(Level level, BlockPos pos, FluidState fluidState) {
        if (CASCADE == null || fluidState.isEmpty()) return;
        if (!fluidState.hasProperty(FlowingFluid.FALLING) || !fluidState.getValue(FlowingFluid.FALLING)) return;
        FluidState below = level.getFluidState(pos.below());
        if (below.hasProperty(FlowingFluid.FALLING) && below.getValue(FlowingFluid.FALLING)) return;
        level.addParticle(CASCADE, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0, 0.05, 0.0);
    }

    static final class Cascade extends TextureSheetParticle {
        Cascade(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
            super(level, x, y, z);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.gravity = 0.1F;
            this.lifetime = 20;
            pickSprite(sprites);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
