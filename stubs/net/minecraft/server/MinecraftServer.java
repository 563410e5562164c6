// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.OverworldBiomeBuilder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouterData;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.PlainStructure;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent.NewRegistry.DataPackRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * A server over one world folder (given by whoever starts it) and seed. It builds the data-driven
 * registries (noises, density functions, biomes with their tags, empty configured/placed feature registries,
 * structure and structure set registries holding one plain stand-in village, the overworld stem, the registries mods add) and binds the game's block and
 * fluid tags; then it loads the data packs (every data/ folder on the class path, then the world's datapacks/): tags, biomes,
 * configured and placed features, the mods' registries, and the biome modifiers, applied to every
 * biome. initServer makes the overworld and its spawn chunks, with NeoForge's lifecycle events around it. Tasks handed to execute from other threads run
 * at the next tickServer; on the server thread they run at once.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final long seed;
    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Registry<LevelStem> stems;
    private final PlayerList playerList;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread;
    private volatile boolean running = true;
    private volatile boolean stopped;
    private int tickCount;
    private long averageTickTimeNanos;

    /** Spawn chunks made before the server counts as started: this many chunks around 0, 0. */
    private final int spawnChunkRadius;

    public MinecraftServer(Path worldFolder, long seed, int spawnChunkRadius, List<DataPackRegistry<?>> modRegistries) {
        this.spawnChunkRadius = spawnChunkRadius;
        this.worldFolder = worldFolder;
        this.seed = seed;
        this.serverThread = Thread.currentThread();
        MappedRegistry<NormalNoise.NoiseParameters> noises = new MappedRegistry<>(Registries.NOISE);
        MappedRegistry<DensityFunction> functions = new MappedRegistry<>(Registries.DENSITY_FUNCTION);
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        MappedRegistry<ConfiguredFeature<?, ?>> configured = new MappedRegistry<>(Registries.CONFIGURED_FEATURE);
        MappedRegistry<PlacedFeature> placed = new MappedRegistry<>(Registries.PLACED_FEATURE);
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        MappedRegistry<StructureSet> structureSets = new MappedRegistry<>(Registries.STRUCTURE_SET);
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        NoiseRouterData.bootstrapNoises(noises);
        OverworldBiomeBuilder.bootstrap(biomes);
        bindBiomeTag(biomes, "is_ocean", "minecraft:ocean", "minecraft:deep_ocean", "minecraft:frozen_ocean");
        bindBiomeTag(biomes, "is_deep_ocean", "minecraft:deep_ocean");
        bindBiomeTag(biomes, "is_river", "minecraft:river", "minecraft:frozen_river");
        bindBiomeTag(biomes, "is_forest", "minecraft:forest");
        bindBiomeTag(biomes, "is_overworld", "#minecraft:is_ocean", "#minecraft:is_river", "minecraft:plains", "minecraft:forest", "minecraft:snowy_plains");
        bindVanillaTags();
        // The game's surface structures, as one plain stand-in: a village of one box on the land biomes, one per 34 x 34 chunks,
        // so that (as in the game) the nearest may lie beyond the starts made so far, up to 8 chunks past the generated ones.
        Holder<Structure> village = Registry.registerForHolder(structures, ResourceLocation.fromNamespaceAndPath("minecraft", "village_plains"),
                new PlainStructure(new Structure.StructureSettings(biomes.getOrCreateTag(TagKey.create(Registries.BIOME,
                        ResourceLocation.fromNamespaceAndPath("minecraft", "is_overworld"))), GenerationStep.Decoration.SURFACE_STRUCTURES), 24, 10));
        Registry.register(structureSets, ResourceLocation.fromNamespaceAndPath("minecraft", "villages"), new StructureSet(
                List.of(new StructureSet.StructureSelectionEntry(village, 1)), new RandomSpreadStructurePlacement(34, 8, 10387312)));
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.createFromList(OverworldBiomeBuilder.parameters(biomes)),
                NoiseRouterData.overworld(functions, noises), 63, -64, 384);
        Registry.register(stems, LevelStem.OVERWORLD, new LevelStem(Holder.direct(new DimensionType(1.0, -64, 384)), generator));
        List<Registry<?>> registries = new ArrayList<>(List.of(noises, functions, biomes, configured, placed, structures, structureSets, stems));
        List<MappedRegistry<?>> modData = new ArrayList<>();
        for (DataPackRegistry<?> r : modRegistries) modData.add(new MappedRegistry<>(r.key()));
        registries.addAll(modData);
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(registries);
        this.stems = stems;
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registryAccess);
        List<BiomeModifier> modifiers = new ArrayList<>();
        Codec<BiomeModifier> modifierCodec = NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS.byNameCodec()
                .dispatch("type", BiomeModifier::codec, c -> c);
        for (Path data : dataFolders(worldFolder)) {
            TagLoader.loadAll(data, registryAccess);
            loadEntries(data, biomes, Biome.DIRECT_CODEC, ops);
            loadEntries(data, configured, ConfiguredFeature.DIRECT_CODEC, ops);
            loadEntries(data, placed, PlacedFeature.DIRECT_CODEC, ops);
            for (int i = 0; i < modData.size(); i++) loadModEntries(data, modData.get(i), modRegistries.get(i), ops);
            for (Path file : jsonFiles(data, "neoforge/biome_modifier")) modifiers.add(decode(file, modifierCodec, ops));
        }
        biomes.holders().forEach(b -> b.value().modifiableBiomeInfo().applyBiomeModifications(b, modifiers));
        this.playerList = new PlayerList(this, 10);
    }

    /**
     * Starts the server: ServerAboutToStartEvent, then the levels are made (LevelEvent.Load for
     * each) and the spawn chunks generated, then ServerStartedEvent. Other chunks are generated when
     * first asked for.
     */
    public boolean initServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD, stems.getOptional(LevelStem.OVERWORLD).orElseThrow(), seed);
        levels.put(Level.OVERWORLD, overworld);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        // The spawn square is generated directly on this thread before the started event, while
        // the game loads spawn chunks through chunk tickets on its chunk system.
        for (int x = -spawnChunkRadius; x <= spawnChunkRadius; x++) {
            for (int z = -spawnChunkRadius; z <= spawnChunkRadius; z++) overworld.getChunk(x, z);
        }
        ServerLifecycleHooks.handleServerStarted(this);
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T> void loadModEntries(Path data, MappedRegistry<?> registry, DataPackRegistry<T> spec, RegistryOps<JsonElement> ops) {
        loadEntries(data, (MappedRegistry<T>) registry, spec.codec(), ops);
    }

    /** Reads data/<ns>/<registry folder>/<path>.json into the registry as <ns>:<path>. */
    private static <T> void loadEntries(Path data, MappedRegistry<T> registry, Codec<T> codec, RegistryOps<JsonElement> ops) {
        ResourceLocation key = registry.key().location();
        String folder = key.getNamespace().equals("minecraft") ? key.getPath() : key.getNamespace() + "/" + key.getPath();
        for (Path file : jsonFiles(data, folder)) {
            Path rel = data.relativize(file);
            String ns = rel.getName(0).toString();
            String name = rel.subpath(1, rel.getNameCount()).toString().replace('\\', '/');
            String path = name.substring(folder.length() + 1, name.length() - ".json".length());
            Registry.register(registry, ResourceLocation.fromNamespaceAndPath(ns, path), decode(file, codec, ops));
        }
    }

    private static <T> T decode(Path file, Codec<T> codec, RegistryOps<JsonElement> ops) {
        try (Reader r = Files.newBufferedReader(file)) {
            return codec.parse(ops, JsonParser.parseReader(r)).getOrThrow(msg -> new IllegalStateException(file + ": " + msg));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every data/<ns>/<folder>/**.json under this data folder, in name order. */
    private static List<Path> jsonFiles(Path data, String folder) {
        List<Path> out = new ArrayList<>();
        try (var namespaces = Files.list(data)) {
            for (Path ns : namespaces.sorted().toList()) {
                Path dir = ns.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (var files = Files.walk(dir)) {
                    files.filter(f -> f.toString().endsWith(".json")).sorted().forEach(out::add);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** The data/ folders of the class path (the packs of the loaded mods), then those of the world's datapacks/ folder. */
    private static List<Path> dataFolders(Path worldFolder) {
        List<Path> out = new ArrayList<>();
        try {
            // Only data folders reachable as plain file: URLs are read, so packs inside jars are
            // skipped; the game also reads the data packs that mod jars carry.
            for (URL url : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                if ("file".equals(url.getProtocol())) out.add(Path.of(url.toURI()));
            }
            Path packs = worldFolder.resolve("datapacks");
            if (Files.isDirectory(packs)) {
                try (var list = Files.list(packs)) {
                    list.sorted().map(pack -> pack.resolve("data")).filter(Files::isDirectory).forEach(out::add);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The game's own block and fluid tags, for the blocks and fluids the stand-ins have. */
    private static void bindVanillaTags() {
        bindTag(BuiltInRegistries.FLUID, "water", "minecraft:water", "minecraft:flowing_water");
        bindTag(BuiltInRegistries.BLOCK, "logs", "minecraft:oak_log", "minecraft:spruce_log", "minecraft:jungle_log",
                "minecraft:acacia_log", "minecraft:stripped_oak_log", "minecraft:stripped_spruce_log");
        bindTag(BuiltInRegistries.BLOCK, "leaves", "minecraft:oak_leaves", "minecraft:jungle_leaves", "minecraft:acacia_leaves");
        bindTag(BuiltInRegistries.BLOCK, "dirt", "minecraft:dirt", "minecraft:grass_block", "minecraft:podzol",
                "minecraft:coarse_dirt", "minecraft:mycelium", "minecraft:mud");
        bindTag(BuiltInRegistries.BLOCK, "sand", "minecraft:sand", "minecraft:red_sand");
        bindTag(BuiltInRegistries.BLOCK, "ice", "minecraft:ice", "minecraft:packed_ice", "minecraft:blue_ice", "minecraft:frosted_ice");
        bindTag(BuiltInRegistries.BLOCK, "mineable/shovel", "#minecraft:dirt", "#minecraft:sand", "minecraft:dirt_path",
                "minecraft:gravel", "minecraft:clay", "minecraft:snow", "minecraft:snow_block", "minecraft:powder_snow");
    }

    private static <T> void bindTag(Registry<T> registry, String name, String... entries) {
        registry.bindTag(TagKey.create(registry.key(), ResourceLocation.fromNamespaceAndPath("minecraft", name)), List.of(entries));
    }

    private static void bindBiomeTag(Registry<Biome> biomes, String name, String... entries) {
        biomes.bindTag(TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("minecraft", name)), List.of(entries));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Runs the queued tasks, ticks every level, then posts ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        tickCount++;
        // Only ServerTickEvent.Post is posted; NeoForge also posts ServerTickEvent.Pre before each
        // server tick, which this stub never fires.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        long spent = System.nanoTime() - start;
        averageTickTimeNanos = tickCount == 1 ? spent : (averageTickTimeNanos * 99 + spent) / 100;
    }

    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    public boolean isReady() {
        return running && !stopped && !levels.isEmpty();
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Stops: ServerStoppingEvent, then each level saves its data and unloads (LevelEvent.Unload). */
    public void halt(boolean waitForShutdown) {
        // waitForShutdown is ignored and the whole shutdown (stopping event, saves, unloads,
        // stopped event) runs here on the calling thread; the game's halt only clears running and,
        // when asked, joins the server thread, which then stops itself.
        if (stopped) return;
        running = false;
        ServerLifecycleHooks.handleServerStopping(this);
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        levels.clear();
        stopped = true;
        ServerLifecycleHooks.handleServerStopped(this);
    }
}
