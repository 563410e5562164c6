// Stand-in for the game and its loader (NeoForge on Minecraft): the example host that loads PritaVan and runs its jobs.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import host.mixin.MixinHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * Does the game's part: loads the mod found on the class path as NeoForge would, starts a server over
 * each world folder given (one after another, in this JVM), logs an operator in with an integrated
 * client (on the CLIENT dist), and reads console lines from standard input:
 * {@code /command}, {@code tick N}, {@code tp X Z}, {@code summon item|boat X Z}, {@code /locate structure ID}, {@code config} (the mod list's config button, client),
 * the operator's {@code reel} (the last summoned entity), {@code frostwalk X Z}, {@code break X Y Z} and {@code pour X Y Z}, {@code look X Y Z},
 * {@code color X Y Z} (client) and {@code quit}
 * (which closes the current world; the end of input closes them all).
 * Settings: {@code -Dfml.gameDir} (config in its config/ folder), {@code -Dfml.dist} (CLIENT or
 * DEDICATED_SERVER), {@code -Dhost.mods} (other mods counted as loaded), {@code -Dhost.seed},
 * {@code -Dhost.spawnRadius} and {@code -Dhost.viewRadius} (in chunks), {@code -Dhost.doMobSpawning} (the game rule, also set by its command; off unless set),
 * {@code -Dhost.tickMillis} (the length of a tick, default 50).
 */
public final class ExampleHost {
    private static final String MOD_ID = "pritavan";
    private static final long SEED = Long.getLong("host.seed", 1L);
    private static final int SPAWN_RADIUS = Integer.getInteger("host.spawnRadius", 2);
    private static final int VIEW_RADIUS = Integer.getInteger("host.viewRadius", 2);
    /** The length of a tick: 50 ms, as the game runs 20 ticks a second (0: as fast as it can). */
    private static final long TICK_NANOS = Long.getLong("host.tickMillis", 50L) * 1_000_000L;

    private final boolean client = FMLEnvironment.dist == Dist.CLIENT;
    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final List<DataPackRegistryEvent.NewRegistry.DataPackRegistry<?>> dataRegistries = new ArrayList<>();
    private Minecraft minecraft;
    private MinecraftServer server;
    private ServerPlayer player;
    private final List<Entity> summoned = new ArrayList<>();
    /** Sable's physics for the open world, when Sable is listed. */
    private OtherMods.Sable sable;

    /** The loader's layer: the mod list, then Mixin; everything else runs through Mixin's class loader. */
    public static void main(String[] args) throws Exception {
        if (!"pritavan-host".equals(ExampleHost.class.getClassLoader().getName())) {
            List<ModFileInfo> mods = new ArrayList<>();
            mods.add(new ModFileInfo(List.of(new ModInfo(MOD_ID, modVersion()))));
            for (String other : otherMods()) mods.add(new ModFileInfo(List.of(new ModInfo(other, "1.0"))));
            LoadingModList.of(mods);
            ClassLoader loader = MixinHost.classLoader(FMLEnvironment.dist == Dist.CLIENT
                    ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
            Thread.currentThread().setContextClassLoader(loader);
            Class.forName(ExampleHost.class.getName(), true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) args);
            return;
        }
        new ExampleHost().run(args);
    }

    private static List<String> otherMods() {
        return Arrays.stream(System.getProperty("host.mods", "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /** The mod's version, from the first [[mods]] entry of its neoforge.mods.toml. */
    private static String modVersion() throws IOException {
        try (var in = ExampleHost.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            List<Config> mods = new TomlParser().parse(new InputStreamReader(in)).get("mods");
            return mods.get(0).get("version");
        }
    }

    private void run(String[] worlds) throws Exception {
        loadMod();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        boolean open = true;
        for (String world : worlds) {
            if (open) open = playWorld(Path.of(world), console);
        }
        System.out.println("[host] done");
        System.exit(0);
    }

    // ---------------------------------------------------------------- the loader

    private void loadMod() throws Exception {
        List<ModContainer> containers = new ArrayList<>();
        ModContainer mod = new ModContainer(LoadingModList.get().getModFileById(MOD_ID).getMods().get(0), modBus);
        containers.add(mod);
        for (String other : otherMods()) {
            containers.add(new ModContainer(LoadingModList.get().getModFileById(other).getMods().get(0),
                    BusBuilder.builder().markerType(IModBusEvent.class).build()));
        }
        ModList.of(containers);
        Dist dist = FMLEnvironment.dist;
        for (ClassNode node : modClasses()) {
            Class<?> type = Class.forName(node.name.replace('/', '.'), true, ExampleHost.class.getClassLoader());
            Mod entry = type.getAnnotation(Mod.class);
            if (entry != null && entry.value().equals(MOD_ID)) {
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, mod);
                System.out.println("[host] constructed " + type.getName());
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        // Fluids before blocks, as the game registers them.
        modBus.post(new RegisterEvent(BuiltInRegistries.FLUID));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) {
            if (registry != BuiltInRegistries.FLUID) modBus.post(new RegisterEvent(registry));
        }
        OtherMods.Cascades.register();
        if (OtherMods.listed("dynamictrees")) NeoForge.EVENT_BUS.addListener(OtherMods.DynamicTrees::plant);
        if (OtherMods.listed("reterraforged")) OtherMods.ReTerraForged.join();
        DataPackRegistryEvent.NewRegistry newRegistry = new DataPackRegistryEvent.NewRegistry();
        modBus.post(newRegistry);
        dataRegistries.addAll(newRegistry.getRegistries());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (client) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        modBus.post(new RegisterPayloadHandlersEvent());
        if (client) {
            minecraft = new Minecraft(FMLPaths.GAMEDIR.get().toFile());
            FMLClientSetupEvent setup = new FMLClientSetupEvent(mod);
            modBus.post(setup);
            setup.runEnqueuedWork();
            RegisterParticleProvidersEvent providers = new RegisterParticleProvidersEvent(minecraft.particleEngine);
            modBus.post(providers);
            OtherMods.Cascades.providers(providers);
            if (OtherMods.listed("particular")) NeoForge.EVENT_BUS.addListener(OtherMods.Cascades::update);
            modBus.post(new RegisterColorHandlersEvent.Block(minecraft.getBlockColors()));
            if (OtherMods.listed("iris")) System.out.println("[host] iris: pritavan:stream has block id " + OtherMods.Iris.streamId());
        }
        System.out.println("[host] loaded " + MOD_ID + " on " + dist + (otherMods().isEmpty() ? "" : " with " + otherMods()));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) {
            List<String> own = registry.keySet().stream().filter(id -> id.getNamespace().equals(MOD_ID)).map(Object::toString).sorted().toList();
            if (!own.isEmpty()) System.out.println("[host] registered " + registry.key().location() + ": " + own);
        }
        System.out.println("[host] data-pack registries: " + dataRegistries.stream().map(r -> r.key().location().toString()).toList());
        System.out.println("[host] configs: " + Stream.of(ModConfig.Type.values()).flatMap(t -> ConfigTracker.INSTANCE.configs(t).stream())
                .map(ModConfig::getFileName).toList());
        System.out.println("[host] payloads: " + NetworkRegistry.ids());
    }

    /** The classes of the mod's own class folder (where its neoforge.mods.toml lies). */
    private static List<ClassNode> modClasses() throws IOException, URISyntaxException {
        Path root = Path.of(ExampleHost.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI())
                .getParent().getParent();
        List<ClassNode> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve("dev"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                List<AnnotationNode> annotations = node.visibleAnnotations == null ? List.of() : node.visibleAnnotations;
                if (annotations.stream().anyMatch(a -> a.desc.equals("Lnet/neoforged/fml/common/Mod;")
                        || a.desc.equals("Lnet/neoforged/fml/common/EventBusSubscriber;"))) {
                    out.add(node);
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- the server and the client

    /** Plays one world until quit (true: go on with the next world) or the end of input (false). */
    private boolean playWorld(Path folder, BufferedReader console) throws Exception {
        System.out.println("[host] opening world " + folder);
        server = new MinecraftServer(folder, SEED, SPAWN_RADIUS, dataRegistries);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // The game's own commands, in plain form, as far as the stand-in world has state for them: tp @s X Y Z [YAW PITCH],
        // gamerule doMobSpawning true|false and weather clear|rain|thunder [DURATION].
        com.mojang.brigadier.arguments.ArgumentType<Double> coordinate = com.mojang.brigadier.StringReader::readDouble;
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2)).then(Commands.literal("@s")
                .then(Commands.argument("x", coordinate).then(Commands.argument("y", coordinate).then(Commands.argument("z", coordinate)
                        .executes(c -> teleport(c, false))
                        .then(Commands.argument("yaw", coordinate).then(Commands.argument("pitch", coordinate)
                                .executes(c -> teleport(c, true)))))))));
        com.mojang.brigadier.arguments.ArgumentType<Boolean> bool = com.mojang.brigadier.StringReader::readBoolean;
        dispatcher.register(Commands.literal("gamerule").requires(s -> s.hasPermission(2)).then(Commands.literal("doMobSpawning")
                .then(Commands.argument("value", bool).executes(c -> {
                    boolean value = c.getArgument("value", Boolean.class);
                    c.getSource().getLevel().doMobSpawning = value;
                    c.getSource().sendSuccess(() -> Component.literal("Game rule doMobSpawning is now set to: " + value), true);
                    return 1;
                }))));
        var weather = Commands.literal("weather").requires(s -> s.hasPermission(2));
        for (String kind : List.of("clear", "rain", "thunder")) {
            weather.then(Commands.literal(kind).executes(c -> setWeather(c.getSource(), kind, 0))
                    .then(Commands.argument("duration", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                            .executes(c -> setWeather(c.getSource(), kind, IntegerArgumentType.getInteger(c, "duration")))));
        }
        dispatcher.register(weather);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        Thread render = null;
        if (client) {
            minecraft.setScreen(new LevelLoadingScreen(() -> 0));
            render = new Thread(this::renderWhileLoading, "Render thread");
            render.setDaemon(true);
            render.start();
        }
        server.initServer();
        if (render != null) {
            render.interrupt();
            render.join();
            minecraft.setScreen(null);
        }
        if (server.isStopped()) {
            // A mod halted the server while it started: no one joins; the next world opens.
            System.out.println("[host] world closed while starting");
            return true;
        }
        ServerLevel level = server.overworld();
        if (OtherMods.listed("sable")) sable = new OtherMods.Sable(level);
        player = new ServerPlayer(server, level, UUID.nameUUIDFromBytes("Operator".getBytes()), "Operator");
        player.connection = new ServerGamePacketListenerImpl(player, NetworkRegistry.ids());
        player.setPos(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        server.getPlayerList().getPlayers().add(player);
        level.players().add(player);
        if (client) {
            ClientLevel clientLevel = new ClientLevel(level.dimension(), server.registryAccess(), level.getMinBuildHeight(),
                    level.getHeight(), level.getSeaLevel(), level.getNoiseBiome(0, 16, 0));
            minecraft.level = clientLevel;
            minecraft.player = new LocalPlayer(clientLevel, new ClientPacketListener(), player.getUUID(), "Operator");
            minecraft.player.setPos(player.getX(), player.getY(), player.getZ());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        sendChunksAround(0, 0, null);
        System.out.println("[host] " + player.getName().getString() + " joined at " + player.blockPosition());

        boolean next = true;
        String line;
        while (true) {
            line = console.readLine();
            if (line == null) {
                next = false;
                break;
            }
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                consoleLine(line, dispatcher);
            } catch (CommandSyntaxException e) {
                player.sendSystemMessage(Component.literal(e.getMessage()));
            } catch (RuntimeException e) {
                System.out.println("[host] bad line: " + e.getMessage());
            }
        }
        closeWorld();
        return next;
    }

    private void consoleLine(String line, CommandDispatcher<CommandSourceStack> dispatcher) throws CommandSyntaxException {
        String[] w = line.split("\\s+");
        if (line.startsWith("/locate structure ")) {
            locateStructure(w[2]);
        } else if (line.startsWith("/")) {
            dispatcher.execute(line.substring(1), new CommandSourceStack(player, player.position(), player.serverLevel(), 4, player));
        } else if (w[0].equals("tick")) {
            long due = System.nanoTime();
            for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                tick(dispatcher);
                due += TICK_NANOS;
                java.util.concurrent.locks.LockSupport.parkNanos(due - System.nanoTime());
            }
            report();
        } else if (w[0].equals("tp")) {
            double x = Double.parseDouble(w[1]) + 0.5, z = Double.parseDouble(w[2]) + 0.5;
            ServerLevel level = player.serverLevel();
            EntityTeleportEvent event = new EntityTeleportEvent(player, x, player.getY(), z);
            if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
                level.getChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
                moveTo(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z)), z);
                System.out.println("[host] Operator now at " + player.blockPosition());
            }
        } else if (w[0].equals("reel")) {
            // The operator's fishing line, hooked on the last entity summoned, is reeled in.
            Entity hooked = summoned.get(summoned.size() - 1);
            net.minecraft.world.entity.projectile.FishingHook hook = EntityType.FISHING_BOBBER.create(hooked.level());
            hook.setOwner(player);
            hook.setPos(hooked.getX(), hooked.getY(), hooked.getZ());
            hook.setHookedEntity(hooked);
            hook.retrieve();
            System.out.println("[host] reeled in " + describe(hooked));
        } else if (w[0].equals("frostwalk")) {
            // The operator steps onto X Z in Frost Walker II boots: the enchantment's effect (the game's
            // frost_walker data) turns the water sources around the feet into frosted ice.
            int x = Integer.parseInt(w[1]), z = Integer.parseInt(w[2]);
            ServerLevel level = player.serverLevel();
            var air = net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate.matchesBlocks(
                    new net.minecraft.core.Vec3i(0, 1, 0), net.minecraft.world.level.block.Blocks.AIR);
            var water = net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate.allOf(air,
                    net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate.matchesBlocks(net.minecraft.world.level.block.Blocks.WATER),
                    net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate.matchesFluids(net.minecraft.world.level.material.Fluids.WATER));
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            new net.minecraft.world.item.enchantment.effects.ReplaceDisk(3.0F, 1.0F, 1, new net.minecraft.core.Vec3i(0, -1, 0),
                    java.util.Optional.of(water), net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider.simple(
                    net.minecraft.world.level.block.Blocks.FROSTED_ICE)).apply(level, 2, player, new net.minecraft.world.phys.Vec3(x + 0.5, y, z + 0.5));
            look(new BlockPos(x, y - 1, z));
        } else if (w[0].equals("break")) {
            // The operator breaks the block at X Y Z (ice as the game's IceBlock does).
            BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            ServerLevel level = player.serverLevel();
            var state = level.getBlockState(pos);
            if (state.getBlock() instanceof net.minecraft.world.level.block.IceBlock ice) ice.playerDestroy(level, player, pos, state);
            else {
                if (OtherMods.listed("flowing_fluids")) OtherMods.FlowingFluids.displace(level, pos);
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
            }
            look(pos);
        } else if (w[0].equals("pour")) {
            // The operator empties a water bucket at X Y Z (by Flowing Fluids' amounts, when listed).
            BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            if (OtherMods.listed("flowing_fluids")) System.out.println("[host] " + OtherMods.FlowingFluids.pour(player.serverLevel(), pos));
            else player.serverLevel().setBlock(pos, net.minecraft.world.level.block.Blocks.WATER.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
            look(pos);
        } else if (w[0].equals("look")) {
            // What the debug screen shows for the block the operator looks at.
            look(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
        } else if (w[0].equals("color") && client) {
            // The colours the client draws water, grass and leaves with at X Y Z (biome blend included).
            BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            System.out.println("[host] colours at " + pos.toShortString() + " in " + minecraft.level.getBiome(pos).unwrapKey().map(k -> k.location().toString()).orElse("?")
                    + String.format(": water #%06x grass #%06x foliage #%06x",
                    net.minecraft.client.renderer.BiomeColors.getAverageWaterColor(minecraft.level, pos),
                    net.minecraft.client.renderer.BiomeColors.getAverageGrassColor(minecraft.level, pos),
                    net.minecraft.client.renderer.BiomeColors.getAverageFoliageColor(minecraft.level, pos)));
        } else if (w[0].equals("pump")) {
            // A Create pump drains the source block at X Y Z (Flowing Fluids collects the fluids it handles, when listed).
            BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            String collected = OtherMods.listed("create") && OtherMods.listed("flowing_fluids") ? OtherMods.FlowingFluids.pump(player.serverLevel(), pos) : null;
            System.out.println("[host] " + (collected != null ? collected
                    : OtherMods.listed("create") ? OtherMods.Create.drain(player.serverLevel(), pos) : "no create"));
        } else if (w[0].equals("summon") && w[1].equals("sable")) {
            System.out.println("[host] summoned " + sable.summon(Integer.parseInt(w[2]), Integer.parseInt(w[3])));
        } else if (w[0].equals("summon")) {
            EntityType<?> type = w[1].equals("boat") ? EntityType.BOAT : EntityType.ITEM;
            ServerLevel level = player.serverLevel();
            int x = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]);
            level.getChunk(x >> 4, z >> 4);
            Entity entity = type.create(level);
            // On the water surface: the top of the highest fluid or block there.
            entity.setPos(x + 0.5, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 0.1, z + 0.5);
            level.addFreshEntity(entity);
            summoned.add(entity);
            System.out.println("[host] summoned " + describe(entity));
        } else if (line.equals("config") && client) {
            // The mod list's Config button: the screen from the mod's IConfigScreenFactory, left with Done.
            ModContainer mod = ModList.get().getModContainerById(MOD_ID).orElseThrow();
            IConfigScreenFactory factory = mod.getCustomExtension(IConfigScreenFactory.class).orElse(null);
            if (factory == null) {
                System.out.println("[host] mod list: " + MOD_ID + " has no config screen");
                return;
            }
            minecraft.setScreen(factory.createScreen(mod, minecraft.screen));
            List<Button> buttons = minecraft.screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
            System.out.println("[host] config screen " + minecraft.screen.getClass().getName() + " \"" + minecraft.screen.getTitle().getString()
                    + "\": " + buttons.stream().map(b -> b.getMessage().getString()).toList());
            buttons.get(buttons.size() - 1).onPress();
        } else {
            throw new IllegalArgumentException(line);
        }
    }

    /**
     * The game's /locate structure: ring by ring of chunks (up to 32 out), the nearest where the structure starts, read from
     * the chunk where its starts were made, else asked of the structure (its valid generation point) without generating it.
     */
    private void locateStructure(String id) {
        ServerLevel level = player.serverLevel();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ResourceLocation.parse(id));
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        int cx = player.getBlockX() >> 4, cz = player.getBlockZ() >> 4;
        for (int r = 0; r <= 32 && structure != null; r++) {
            BlockPos best = null;
            for (int x = cx - r; x <= cx + r; x++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    if (Math.max(Math.abs(x - cx), Math.abs(z - cz)) != r) continue;
                    int chunkX = x, chunkZ = z;
                    if (state.possibleStructureSets().stream().noneMatch(set -> set.value().placement().isStructureChunk(state, chunkX, chunkZ)
                            && set.value().structures().stream().anyMatch(e -> e.structure().value() == structure))) continue;
                    ChunkPos pos = new ChunkPos(x, z);
                    var chunk = level.getChunk(x, z, ChunkStatus.STRUCTURE_STARTS, false);
                    if (chunk != null) {
                        StructureStart start = chunk.getStartForStructure(structure);
                        if (start == null || !start.isValid()) continue;
                    } else if (structure.findValidGenerationPoint(new Structure.GenerationContext(level.registryAccess(),
                            level.getChunkSource().getGenerator(), level.getChunkSource().getGenerator().getBiomeSource(),
                            state.randomState(), state.getLevelSeed(), pos, level, structure.biomes()::contains)).isEmpty()) {
                        continue;
                    }
                    BlockPos at = new BlockPos(pos.getMinBlockX() + 8, 0, pos.getMinBlockZ() + 8);
                    if (best == null || distanceTo(at) < distanceTo(best)) best = at;
                }
            }
            if (best != null) {
                player.sendSystemMessage(Component.literal("The nearest " + id + " is at [" + best.getX() + ", ~, " + best.getZ() + "] ("
                        + (int) distanceTo(best) + " blocks away)"));
                return;
            }
        }
        player.sendSystemMessage(Component.literal("Could not find a structure of type \"" + id + "\" nearby"));
    }

    private double distanceTo(BlockPos pos) {
        return Math.hypot(pos.getX() - player.getBlockX(), pos.getZ() - player.getBlockZ());
    }

    /** The game's tp of the operator to X Y Z (facing YAW PITCH, when given), unless a listener cancels it. */
    private int teleport(CommandContext<CommandSourceStack> command, boolean facing) {
        double x = command.getArgument("x", Double.class), y = command.getArgument("y", Double.class), z = command.getArgument("z", Double.class);
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent(player, x, y, z)).isCanceled()) return 0;
        if (facing) {
            for (Entity operator : client ? List.of(player, minecraft.player) : List.<Entity>of(player)) {
                operator.setYRot(command.getArgument("yaw", Double.class).floatValue());
                operator.setXRot(command.getArgument("pitch", Double.class).floatValue());
            }
        }
        moveTo(x, y, z);
        command.getSource().sendSuccess(() -> Component.literal(String.format("Teleported %s to %f, %f, %f", player.getName().getString(), x, y, z)), true);
        return 1;
    }

    /** The game's weather command: the overworld's weather, for the duration in ticks when given (0: until changed). */
    private int setWeather(CommandSourceStack source, String kind, int duration) {
        server.overworld().setWeather(!kind.equals("clear"), kind.equals("thunder"), duration);
        source.sendSuccess(() -> Component.literal("Set the weather to " + (kind.equals("thunder") ? "rain & thunder" : kind)), true);
        return 1;
    }

    /** The server moves the operator: the client's player is put there too and sent the chunks around. */
    private void moveTo(double x, double y, double z) {
        player.setPos(x, y, z);
        if (client) minecraft.player.setPos(x, y, z);
        sendChunksAround(player.getBlockX() >> 4, player.getBlockZ() >> 4, null);
    }

    /**
     * One server tick, the payloads it sent delivered to the client, one client tick, then what the client sent taken by the
     * server (its player's move, with the chunks around a new chunk sent, and its commands, run as the operator's) and a frame.
     */
    private void tick(CommandDispatcher<CommandSourceStack> dispatcher) {
        server.tickServer(() -> true);
        if (sable != null) sable.tick();
        if (!client) return;
        // The game's weather packets: the client's level takes the rain and thunder levels of the operator's level (the
        // thunder level read is the one set, as thunder comes only with rain at full level).
        minecraft.level.setRainLevel(player.serverLevel().getRainLevel(1.0F));
        minecraft.level.setThunderLevel(player.serverLevel().getThunderLevel(1.0F));
        ServerGamePacketListenerImpl.SentPayload packet;
        while ((packet = player.connection.pollSent()) != null) {
            NetworkRegistry.handle(packet.id(), packet.data(),
                    task -> java.util.concurrent.CompletableFuture.runAsync(task, minecraft::execute));
        }
        minecraft.tick();
        int cx = player.getBlockX() >> 4, cz = player.getBlockZ() >> 4;
        player.setPos(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ());
        if (player.getBlockX() >> 4 != cx || player.getBlockZ() >> 4 != cz) {
            sendChunksAround(player.getBlockX() >> 4, player.getBlockZ() >> 4, new ChunkPos(cx, cz));
        }
        for (String command; (command = minecraft.player.connection.pollCommand()) != null; ) {
            try {
                dispatcher.execute(command, new CommandSourceStack(player, player.position(), player.serverLevel(), 4, player));
            } catch (CommandSyntaxException e) {
                player.sendSystemMessage(Component.literal(e.getMessage()));
            }
        }
        minecraft.renderFrame(IGNORED_VERTICES, 0.0F);
    }

    /**
     * Shows the chunks around (cx, cz) to the player (those not already in view around {@code from}, when given): the server
     * announces them, the client gets them.
     */
    private void sendChunksAround(int cx, int cz, ChunkPos from) {
        ServerLevel level = player.serverLevel();
        // The client forgets the chunks now out of view.
        for (Long key : client ? minecraft.level.getChunkSource().loaded() : java.util.Set.<Long>of()) {
            ChunkPos pos = new ChunkPos(key);
            if (Math.max(Math.abs(pos.x - cx), Math.abs(pos.z - cz)) <= VIEW_RADIUS) continue;
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level.getChunk(pos.x, pos.z), minecraft.level));
            minecraft.level.getChunkSource().drop(pos.x, pos.z);
        }
        java.util.Map<String, Integer> lodReplaced = new java.util.TreeMap<>();
        for (int x = cx - VIEW_RADIUS; x <= cx + VIEW_RADIUS; x++) {
            for (int z = cz - VIEW_RADIUS; z <= cz + VIEW_RADIUS; z++) {
                if (from != null && Math.max(Math.abs(x - from.x), Math.abs(z - from.z)) <= VIEW_RADIUS) continue;
                LevelChunk chunk = level.getChunk(x, z);
                NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, chunk, level));
                if (client) {
                    minecraft.level.getChunkSource().add(chunk);
                    NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, minecraft.level, false));
                    if (OtherMods.listed("distanthorizons")) OtherMods.DistantHorizons.lod(chunk, lodReplaced);
                }
            }
        }
        if (client && OtherMods.listed("distanthorizons")) System.out.println("[host] distant horizons LOD blocks replaced: " + lodReplaced);
    }

    private void report() {
        System.out.println("[host] " + player.getName().getString() + " at " + player.blockPosition()
                + String.format(" facing (%.1f / %.1f)", player.getYRot(), player.getXRot()));
        for (Entity e : summoned) System.out.println("[host] " + describe(e));
        for (String body : sable == null ? List.<String>of() : sable.report()) System.out.println("[host] " + body);
        if (OtherMods.listed("physicsmod")) System.out.println("[host] " + OtherMods.PhysicsMod.ocean(player.serverLevel(), player.blockPosition()));
        if (OtherMods.listed("dynamictrees")) System.out.println("[host] " + OtherMods.DynamicTrees.report(player.serverLevel()));
        // The mobs that spawned by themselves, as the player would see them about.
        for (Entity e : player.serverLevel().getAllEntities()) {
            if (!summoned.contains(e) && e.getType().getCategory() == MobCategory.MONSTER) System.out.println("[host] mob " + describe(e));
        }
        if (client) {
            System.out.println("[host] client: particles " + minecraft.particleEngine.totalAdded() + " added ("
                    + minecraft.particleEngine.countParticles() + " live), sounds started "
                    + minecraft.getSoundManager().started().size() + ", sections re-meshed "
                    + minecraft.levelRenderer.takeDirtySections().size());
            if (OtherMods.listed("particular") || OtherMods.listed("effective")) {
                System.out.println("[host] client: cascade particles live " + OtherMods.Cascades.live(minecraft.particleEngine.particles())
                        + ", raised by particular's own updates " + OtherMods.Cascades.takeRaised());
            }
        }
    }

    private void look(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        System.out.println("[host] at " + pos.toShortString() + ": " + level.getBlockState(pos) + " holding " + level.getFluidState(pos));
    }

    private static String describe(Entity e) {
        return EntityType.getKey(e.getType()).getPath() + " at " + String.format("%.2f %.2f %.2f", e.getX(), e.getY(), e.getZ());
    }

    /** The client draws its loading screen while the server makes the spawn chunks. */
    private void renderWhileLoading() {
        List<String> shown = new ArrayList<>();
        while (!Thread.currentThread().isInterrupted()) {
            for (var s : minecraft.renderFrame(IGNORED_VERTICES, 0.0F).drawn()) {
                if (!shown.contains(s.text())) {
                    shown.add(s.text());
                    System.out.println("[host] loading screen: " + s.text());
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Stops the server; the client drops its chunks and level. */
    private void closeWorld() {
        if (client) {
            for (Long key : minecraft.level.getChunkSource().loaded()) {
                ChunkPos pos = new ChunkPos(key);
                LevelChunk chunk = player.serverLevel().getChunk(pos.x, pos.z);
                NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, minecraft.level));
                minecraft.level.getChunkSource().drop(pos.x, pos.z);
            }
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
            minecraft.level = null;
            minecraft.player = null;
        }
        for (ChunkPos pos : player.serverLevel().getChunkSource().chunkMap.loaded()) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(player.serverLevel().getChunk(pos.x, pos.z), player.serverLevel()));
        }
        server.halt(true);
        summoned.clear();
        sable = null;
        System.out.println("[host] world closed");
    }

    private static final VertexConsumer IGNORED_VERTICES = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setColor(float r, float g, float b, float a) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            return this;
        }
    };
}
