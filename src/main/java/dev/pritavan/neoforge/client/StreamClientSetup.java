/*
 * Client-only wiring, driven by the mod event bus. The client setup handler makes the config
 * screen openable and adds per-tick and per-frame listeners to the game bus; some of these are
 * added only when a flag or a loaded mod calls for them. It then queues the translucent render
 * layer for both stream fluids onto the main thread. Two further handlers attach the biome water
 * tint to the stream block and bind providers for the five stream particle types; two of those
 * providers also store their sprite set in static fields of StreamParticleScanner.
 */
package dev.pritavan.neoforge.client;

import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.neoforge.particle.StreamParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only setup: config screen, client tick hooks, fluid render layers, block colors and particles. */
@EventBusSubscriber(modid = "pritavan", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StreamClientSetup {
    /**
     * Never instantiated; the class only carries static event handlers.
     */
    private StreamClientSetup() {
    }

    /**
     * The listeners added here go on NeoForge.EVENT_BUS, not the mod bus this class subscribes to,
     * because client tick, render-frame and chunk events are posted on the game bus.
     */
    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // Make this mod's config openable from the mod list. Failures are ignored.
        try {
            // Catching Throwable means a failure only costs the config button in the mod list,
            // while the rest of client setup still runs.
            ModList.get().getModContainerById("pritavan")
                    .ifPresent(container -> container.registerExtensionPoint(IConfigScreenFactory.class,
                            (IConfigScreenFactory) (c, parent) -> new ConfigurationScreen(c, parent)));
        } catch (Throwable e) {
        }

        // Particle scanner tick.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Post e) ->
                StreamParticleScanner.onClientTick());

        // Client-side flow sweep around the player.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> {
            // Only the player is null-guarded. mc.level is passed on unchanged, so it is null
            // whenever no world is loaded.
            Minecraft mc = Minecraft.getInstance();
            dev.pritavan.flow.RTFFlowClientSweep.onClientTick(mc.level,
                    mc.player != null ? mc.player.blockPosition() : null);
        });
        // FrameDiag gets the FPS reading once per client tick, while the RenderFrameEvent listener
        // below reports every rendered frame.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Post e) ->
                dev.pritavan.client.FrameDiag.tick(net.minecraft.client.Minecraft.getInstance().getFps()));
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.RenderFrameEvent.Post e) ->
                dev.pritavan.client.FrameDiag.frame());
        // RainDiag.ON and HarnessPilot.active() are read once, at setup. Changing either value
        // afterwards neither adds nor removes a listener.
        if (dev.pritavan.client.RainDiag.ON) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                    (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) ->
                            dev.pritavan.client.RainDiag.tick(net.minecraft.client.Minecraft.getInstance()));
        }
        // Test harness driver, only when it is active.
        if (dev.pritavan.client.HarnessPilot.active()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Post e) ->
                    dev.pritavan.client.HarnessPilot.tick(net.minecraft.client.Minecraft.getInstance()));
        }
        // Water recolor for each chunk arriving on the client.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.ChunkEvent.Load e) -> {
            // ChunkEvent.Load fires for server and client levels alike. Server chunks, and chunk
            // objects that are not a full LevelChunk, are skipped.
            if (e.getLevel().isClientSide() && e.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk lc)
                dev.pritavan.client.StreamTint.onChunkArrived(lc);
        });
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Post e) ->
                dev.pritavan.client.StreamTint.clientTick());
        // Client heartbeat for the stall watchdog (only when stall tracing is on).
        if (dev.pritavan.StallWatch.ENABLED) {
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Post e) ->
                    dev.pritavan.StallWatch.beatClient());
        }
        // Client-side drain of the flow sync queue.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Post e) ->
                dev.pritavan.neoforge.net.StreamFlowNet.clientDrainTick());

        // Distant Horizons compat, only when that mod is loaded.
        if (net.neoforged.fml.ModList.get().isLoaded("distanthorizons"))
            dev.pritavan.neoforge.compat.DistantHorizonsCompat.init();

        // Stream fluids render translucent.
        event.enqueueWork(() -> {
            // enqueueWork defers this to the main thread after the parallel setup phase. A fluid
            // without an entry falls back to the solid layer, so the source and flowing fluids
            // each need their own call.
            ItemBlockRenderTypes.setRenderLayer(StreamFluids.SOURCE.get(),
                    RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(StreamFluids.FLOWING.get(),
                    RenderType.translucent());
        });
    }

    // Water tint only when a view and position are given; otherwise -1 (no tint).
    @SubscribeEvent
    static void onRegisterBlockColors(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Block event) {
        // With a view and a position, the color is the water color blended over nearby biomes, so
        // the stream block matches adjacent vanilla water. Returning -1 leaves the block untinted.
        event.register(
                (state, view, pos, tintIndex) -> (view != null && pos != null)
                        ? net.minecraft.client.renderer.BiomeColors.getAverageWaterColor(view, pos)
                        : -1,
                StreamFluids.STREAM_BLOCK.get());
    }

    // The stream particles. SPLASH and FOAM also hand their SpriteSet to the particle scanner.
    @SubscribeEvent
    static void onRegisterParticleProviders(net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(StreamParticles.STREAM_BUBBLE.get(), dev.pritavan.neoforge.particle.StreamBubbleParticle.Provider::new);
        // The lambda stores the sprite set before it builds the provider, so
        // StreamParticleScanner.splashSprites stays unassigned until this handler has run.
        event.registerSpriteSet(StreamParticles.STREAM_SPLASH.get(), sprites -> { StreamParticleScanner.splashSprites = sprites; return new dev.pritavan.neoforge.particle.StreamSplashParticle.Provider(sprites); });
        // Same pattern as the splash particle, filling StreamParticleScanner.foamSprites.
        event.registerSpriteSet(StreamParticles.STREAM_FOAM.get(), sprites -> { StreamParticleScanner.foamSprites = sprites; return new dev.pritavan.neoforge.particle.StreamFoamParticle.Provider(sprites); });
        event.registerSpriteSet(StreamParticles.STREAM_LEAF.get(), dev.pritavan.neoforge.particle.StreamLeafParticle.Provider::new);
        event.registerSpriteSet(StreamParticles.STREAM_STICK.get(), dev.pritavan.neoforge.particle.StreamStickParticle.Provider::new);
    }
}
