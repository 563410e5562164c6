package dev.pritavan.neoforge;

import dev.pritavan.Constants;
import dev.pritavan.PritaVan;
import dev.pritavan.command.RegenPending;
import dev.pritavan.command.StreamsCommands;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.neoforge.compat.SableFlowCompat;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.neoforge.net.StreamFlowNet;
import dev.pritavan.neoforge.particle.StreamParticles;
import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamsWorldgen;
import dev.pritavan.worldgen.bank.BankFeature;
import dev.pritavan.worldgen.bank.BankStyle;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * NeoForge entry point. Registers the terrain features, configs, data-pack registries, fluids, particles,
 * networking and the {@code /streams} commands, and wires the server, level and chunk event hooks.
 */
@Mod("pritavan")
public class PritaVanNeoForge {

    /**
     * Features are queued here and only reach the game registry once this register is attached to
     * the mod bus in the constructor.
     */
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(BuiltInRegistries.FEATURE, "pritavan");

    static {
        // Each supplier hands back an instance already built in StreamsWorldgen, so the id
        // "pritavan:river_carver" and the rest name those same objects.
        FEATURES.register("river_carver", () -> StreamsWorldgen.RIVER_CARVER);
        FEATURES.register("stream_vegetation", () -> StreamsWorldgen.STREAM_VEGETATION);
        FEATURES.register("snow_cleanup", () -> StreamsWorldgen.SNOW_CLEANUP);
        FEATURES.register("river_flow", () -> StreamsWorldgen.RIVER_FLOW);
        FEATURES.register("water_skin", () -> StreamsWorldgen.WATER_SKIN);
        FEATURES.register("bank_rock", () -> StreamsWorldgen.BANK_ROCK);
        FEATURES.register("fallen_log", () -> StreamsWorldgen.FALLEN_LOG);
        FEATURES.register("bank_template", () -> StreamsWorldgen.BANK_TEMPLATE);
    }

    public PritaVanNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        // Common setup runs before any registration or listener below.
        PritaVan.init();
        // Without this call the static entries above never register.
        FEATURES.register(modEventBus);
        OverworldFeaturesModifier.register(modEventBus);
        // Migrate older config files before the configs are registered.
        ConfigMigration.migrate(FMLPaths.CONFIGDIR.get());
        modContainer.registerConfig(ModConfig.Type.COMMON, StreamsConfigNeo.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, StreamsConfigNeo.CLIENT_SPEC);

        // Refresh the cached toggles on config load and reload.
        modEventBus.addListener((ModConfigEvent.Loading e) -> StreamsConfigNeo.refreshHotFlags());
        // Loading fires once and Reloading on each file change, so the cached toggles follow both.
        modEventBus.addListener((ModConfigEvent.Reloading e) -> StreamsConfigNeo.refreshHotFlags());

        // Bank data-pack registries.
        modEventBus.addListener((DataPackRegistryEvent.NewRegistry e) -> {
            // Bank styles and bank features are decoded from data packs through these codecs.
            e.dataPackRegistry(BankStyle.REGISTRY_KEY, BankStyle.CODEC);
            e.dataPackRegistry(BankFeature.REGISTRY_KEY, BankFeature.CODEC);
        });

        // Plates that chunk generation waits on are queued by the prefetcher as urgent builds.
        dev.pritavan.core.RiverEngine.setBuildRequester(StreamPrefetcher::submitChunkDemand);
        // Service the background prefetcher once per server tick.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) ->
                StreamPrefetcher.onServerTick(e.getServer()));
        // Per-tick heartbeat for the stall watchdog (only when stall tracing is on).
        if (dev.pritavan.StallWatch.ENABLED) {
            // ENABLED is read once here, so turning stall tracing on later adds no heartbeat until
            // restart.
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) ->
                    dev.pritavan.StallWatch.beatServer());
        }
        // Optional Sable flow-follow, only wired when Sable is present.
        if (net.neoforged.fml.ModList.get().isLoaded("sable")) {
            // Guarded so the compat class is only touched when Sable is loaded.
            SableFlowCompat.register();
        }
        // When a player teleports, submit an urgent prefetch for the landing point.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.EntityTeleportEvent e) -> {
            // Only server players trigger a prefetch. Floor, not a cast: target X -3.7 gives block
            // -4, where an int cast would give -3.
            if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp)
                StreamPrefetcher.submitUrgentAt(sp.serverLevel(),
                        (int) java.lang.Math.floor(e.getTargetX()), (int) java.lang.Math.floor(e.getTargetZ()));
        });
        // Before the server starts: re-apply the pending regeneration queue and exempt our fluids early.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerAboutToStartEvent e) -> {
            // The pending regeneration queue is applied before the fluids are exempted, both
            // before ServerStartedEvent.
            RegenPending.applyAtBoot(e.getServer());
            // The chunk-stall watchdog runs from before world creation until the server stops.
            dev.pritavan.worldgen.ChunkStallWatch.start(e.getServer());
            // The fluids are exempted here and again once the server has started.
            dev.pritavan.compat.FlowingFluidsCompat.exemptFluidsEarly(
                    e.getServer(), dev.pritavan.neoforge.fluid.StreamFluids.SOURCE.get(),
                    dev.pritavan.neoforge.fluid.StreamFluids.FLOWING.get());
        });
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            // Exempt our fluids from Flowing Fluids handling.
            dev.pritavan.compat.FlowingFluidsCompat.exemptFluids(
                    e.getServer(), dev.pritavan.neoforge.fluid.StreamFluids.SOURCE.get(),
                    dev.pritavan.neoforge.fluid.StreamFluids.FLOWING.get());
            dev.pritavan.compat.DynamicTreesCompat.reportOnce();
            // Optional auto-trace: the pritavan.autotrace system property holds two comma-separated
            // integers. Without the property: no-op.
            String at = System.getProperty("pritavan.autotrace");
            // A missing or blank property leaves start-up untouched.
            if (at != null && !at.isBlank()) {
                try {
                    // "100,-250" gives 100 and -250; parts after the second are ignored. One part
                    // or a non-number throws a RuntimeException, which is logged while the server
                    // keeps starting.
                    String[] p = at.split(",");
                    StreamPrefetcher.autoTrace(e.getServer(), Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
                } catch (RuntimeException ex) {
                    Constants.LOG.warn("[SR-AUTOTRACE] bad pritavan.autotrace: {}", at, ex);
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppingEvent e) -> {
            // The prefetcher is stopped before the active worldgen state is cleared.
            StreamPrefetcher.onServerStopping();
            StreamsWorldgen.clearActive();
        });
        // When the overworld loads, before its spawn chunks generate: reopen the prefetcher and
        // plate cache a previous server stop closed, and warm the plates around the origin.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.LevelEvent.Load e) -> {
            if (e.getLevel() instanceof ServerLevel sl && sl.dimension().equals(Level.OVERWORLD)
                    && dev.pritavan.platform.Services.PLATFORM.generateRivers()) {
                StreamPrefetcher.warmWorldOrigin(StreamsWorldgen.engine(sl));
            }
        });
        // World-unload hook, which also drops the flow-grid cache.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.LevelEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel sl) {
                // Unloading any server level clears the whole flow-grid cache, not just that
                // level's grids.
                StreamsWorldgen.unloadLevel(sl);
                StreamFlowGrid.clear();
            } else if (e.getLevel() instanceof Level lv && lv.isClientSide()) {
                // Client-side grids would otherwise survive into the next world.
                ClientFlowGrids.clear();
            }
        });

        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.RegisterCommandsEvent e) ->
                StreamsCommands.register(e.getDispatcher()));

        // /streams hint on join, for players that should be welcomed.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only server players whose welcome check passes get the hint.
            if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp
                    && StreamsCommands.shouldWelcome(sp)) {
                sp.sendSystemMessage(StreamsCommands.welcomeMessage());
            }
        });

        // Fluid registration on the mod bus.
        StreamFluids.register(modEventBus);

        // Particle types are skipped on a dedicated server unless the server config enables them.
        if (!(FMLEnvironment.dist == Dist.DEDICATED_SERVER && !StreamsConfigNeo.serverStreamParticlesFromFile())) {
            StreamParticles.register(modEventBus);
        }

        // Flow-grid sync: payload registration on the mod bus, chunk-sent hook on the game bus.
        modEventBus.addListener((net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent e) ->
                StreamFlowNet.register(e));
        NeoForge.EVENT_BUS.addListener((ChunkWatchEvent.Sent e) ->
                StreamFlowNet.onChunkSent(e));

        // RTF flow underlay: store it for loaded overworld chunks (server and client).
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.ChunkEvent.Load e) -> {
            // Only overworld chunks get an underlay; other dimensions are skipped.
            if (e.getLevel() instanceof Level lv && lv.dimension().equals(Level.OVERWORLD)) {
                // Null means no underlay for this chunk, and nothing is stored.
                byte[] u = dev.pritavan.worldgen.compat.RTFBridge.flowUnderlay(e.getChunk());
                // Entries are keyed by side and chunk coordinates. Min block X -32 shifted by 4
                // gives chunk X -2.
                if (u != null) dev.pritavan.flow.RTFFlowUnderlay.put(lv.isClientSide(),
                        e.getChunk().getPos().getMinBlockX() >> 4, e.getChunk().getPos().getMinBlockZ() >> 4, u);
            }
        });
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.ChunkEvent.Unload e) -> {
            // Removal is not limited to the overworld and uses the same side and chunk key as the
            // store.
            if (e.getLevel() instanceof Level lv) dev.pritavan.flow.RTFFlowUnderlay.remove(lv.isClientSide(),
                    e.getChunk().getPos().getMinBlockX() >> 4, e.getChunk().getPos().getMinBlockZ() >> 4);
        });
        // Client-side flow sync cleanup on chunk unload.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.ChunkEvent.Unload e) -> {
            // A separate listener from the underlay removal; it only runs on the client.
            if (e.getLevel() instanceof Level lv && lv.isClientSide()) {
                var cp = e.getChunk().getPos();
                // cp.x and cp.z are the same chunk coordinates as minBlock >> 4 above.
                dev.pritavan.neoforge.net.StreamFlowNet.onClientChunkUnload(cp.x, cp.z);
            }
        });
    }
}
