// Stand-in for the other mods' own runtime (Sable, Distant Horizons, Dynamic Trees, Particular, Effective, Physics Mod, Create, Iris, Flowing Fluids, ReTerraForged): written from PritaVan's callers, not the real mods.
package host;

import java.util.ArrayList;
import java.util.List;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkProcessingEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import raccoonman.reterraforged.world.worldgen.ChunkFlowField;
import raccoonman.reterraforged.world.worldgen.IFlowFieldHolder;
import traben.flowing_fluids.FFFluidUtils;
import traben.flowing_fluids.api.FlowingFluidsAPI;

/**
 * What a listed mod does by itself in a game, where PritaVan hooks in: Sable steps its physics each
 * server tick, Distant Horizons turns each chunk it is sent into LOD blocks, Dynamic Trees plants trees in
 * each chunk generated, Particular and Effective register their cascade particles (Particular raises its own
 * where falling water lands around the player), the Physics Mod's ocean takes in surface water, a Create pump drains a
 * source, Iris hands its block ids to the renderer, Flowing Fluids moves water by amounts, ReTerraForged's chunks hold the
 * flow of its rivers. The host calls these only when the mod is listed; each mod's part is its own class.
 */
final class OtherMods {
    private OtherMods() {
    }

    static boolean listed(String id) {
        return ModList.get().isLoaded(id);
    }

    /** Sable: one physics system per level, stepped each server tick; bodies summoned onto the water. */
    static final class Sable {
        private final SubLevelPhysicsSystem physics;
        private final List<ServerSubLevel> bodies = new ArrayList<>();

        Sable(ServerLevel level) {
            physics = new SubLevelPhysicsSystem(level);
        }

        void tick() {
            physics.tick();
        }

        /** A 3x1x3 raft on the surface at x, z. */
        String summon(int x, int z) {
            ServerLevel level = physics.getLevel();
            ServerSubLevel body = new ServerSubLevel(bodies.size() + 1, new BoundingBox3i(-1, 0, -1, 1, 0, 1));
            body.logicalPose().set(new Vector3d(x + 0.5, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 0.1, z + 0.5),
                    new Quaterniond(), new Vector3d());
            SubLevelContainer.getContainer(level).add(body);
            bodies.add(body);
            return describe(body);
        }

        List<String> report() {
            return bodies.stream().map(Sable::describe).toList();
        }

        private static String describe(ServerSubLevel body) {
            var p = body.logicalPose().position();
            return String.format("sable body %d at %.2f %.2f %.2f", body.getRuntimeId(), p.x(), p.y(), p.z());
        }
    }

    /** Distant Horizons: the blocks of a chunk, column by column down from its surface, become LOD blocks. */
    static final class DistantHorizons {
        private static final IDhApiLevelWrapper LEVEL = new IDhApiLevelWrapper() {
        };

        /** Adds to the counts the chunk's blocks the LOD keeps as another block than the chunk has ("from -> to"). */
        static void lod(LevelChunk chunk, java.util.Map<String, Integer> replaced) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = chunk.getPos().getMinBlockX(); x < chunk.getPos().getMinBlockX() + 16; x++) {
                for (int z = chunk.getPos().getMinBlockZ(); z < chunk.getPos().getMinBlockZ() + 16; z++) {
                    int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                    for (int y = top; y > top - 16; y--) {
                        BlockState state = chunk.getBlockState(pos.set(x, y, z));
                        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                        DhApiChunkProcessingEvent.EventParam param = new DhApiChunkProcessingEvent.EventParam(LEVEL, () -> id);
                        for (DhApiChunkProcessingEvent handler : DhApiEventRegister.handlers(DhApiChunkProcessingEvent.class)) {
                            handler.blockOrBiomeChangedDuringChunkProcessing(new DhApiEventParam<>(param));
                        }
                        IDhApiBlockStateWrapper kept = param.resultBlock();
                        if (!kept.getSerialString().equals(id)) replaced.merge(id + " -> " + kept.getSerialString(), 1, Integer::sum);
                    }
                }
            }
        }
    }

    /** Dynamic Trees: in each chunk generated, trees at sites of the chunk's random, on the ground its ground finder finds. */
    static final class DynamicTrees {
        private static final com.dtteam.dynamictrees.worldgen.OverworldGroundFinder GROUND = new com.dtteam.dynamictrees.worldgen.OverworldGroundFinder();
        private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> SOIL = net.minecraft.tags.TagKey.create(
                net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.ResourceLocation.withDefaultNamespace("dirt"));
        /** Per level: the trees planted and the sites where no ground was found. */
        private static final java.util.Map<ServerLevel, int[]> COUNTS = new java.util.concurrent.ConcurrentHashMap<>();

        /** Three sites per chunk, two blocks in from its edges so that a crown stays in the chunk. */
        static void plant(net.neoforged.neoforge.event.level.ChunkEvent.Load event) {
            if (!event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level)) return;
            net.minecraft.world.level.ChunkPos chunk = event.getChunk().getPos();
            net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(level.getSeed() ^ chunk.toLong() * 341873128712L);
            int[] counts = COUNTS.computeIfAbsent(level, l -> new int[2]);
            for (int i = 0; i < 3; i++) {
                BlockPos site = new BlockPos(chunk.getMinBlockX() + 2 + random.nextInt(12), level.getMaxBuildHeight(), chunk.getMinBlockZ() + 2 + random.nextInt(12));
                int height = 4 + random.nextInt(3);
                List<BlockPos> ground = GROUND.findGround(level, site, Heightmap.Types.OCEAN_FLOOR_WG);
                if (ground.isEmpty()) counts[1]++;
                for (BlockPos at : ground) if (grow(level, at, height)) counts[0]++;
            }
        }

        /** A trunk of logs on soil, through what can be replaced (plants, water), under a crown of leaves. */
        private static boolean grow(ServerLevel level, BlockPos ground, int height) {
            if (!level.getBlockState(ground).is(SOIL)) return false;
            for (int dy = 1; dy <= height + 1; dy++) if (!level.getBlockState(ground.above(dy)).canBeReplaced()) return false;
            for (int dy = height - 1; dy <= height + 1; dy++) {
                int r = dy > height ? 1 : 2;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos leaf = ground.offset(dx, dy, dz);
                        if (level.getBlockState(leaf).canBeReplaced()) level.setBlock(leaf, Blocks.OAK_LEAVES.defaultBlockState(), 2);
                    }
                }
            }
            for (int dy = 1; dy <= height; dy++) level.setBlock(ground.above(dy), Blocks.OAK_LOG.defaultBlockState(), 2);
            return true;
        }

        static String report(ServerLevel level) {
            int[] counts = COUNTS.getOrDefault(level, new int[2]);
            return "dynamic trees planted " + counts[0] + " trees, found no ground at " + counts[1] + " sites";
        }
    }

    /** Particular and Effective: their cascade particle types, registered with the game's, and drawn by the client. */
    static final class Cascades {
        static void register() {
            if (listed("particular")) com.leclowndu93150.particular.CommonClass.init();
            if (listed("effective")) org.ladysnake.effective.Effective.init();
        }

        static void providers(net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent event) {
            if (listed("particular")) com.leclowndu93150.particular.CommonClass.registerParticleProviders(event);
            if (listed("effective")) org.ladysnake.effective.Effective.registerParticleProviders(event);
        }

        /** The particles Particular raised itself, since the last report. */
        private static long raised;

        /** Particular, each client tick: a cascade update for each falling water cell around the player. */
        static void update(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.level == null || mc.player == null) return;
            long before = mc.particleEngine.totalAdded();
            BlockPos at = mc.player.blockPosition();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = at.getX() - 16; x <= at.getX() + 16; x++) {
                for (int y = at.getY() - 8; y <= at.getY() + 8; y++) {
                    for (int z = at.getZ() - 16; z <= at.getZ() + 16; z++) {
                        var fluid = mc.level.getFluidState(pos.set(x, y, z));
                        if (fluid.hasProperty(FlowingFluid.FALLING) && fluid.getValue(FlowingFluid.FALLING)) {
                            com.leclowndu93150.particular.CommonClass.updateCascade(mc.level, pos, fluid);
                        }
                    }
                }
            }
            raised += mc.particleEngine.totalAdded() - before;
        }

        static long takeRaised() {
            long out = raised;
            raised = 0;
            return out;
        }

        /** The live particles by mod, of the cascades of both. */
        static java.util.Map<String, Long> live(List<net.minecraft.client.particle.Particle> particles) {
            java.util.Map<String, Long> out = new java.util.TreeMap<>();
            for (var p : particles) {
                String name = p.getClass().getName();
                if (name.endsWith("$Cascade")) out.merge(name.startsWith("org.ladysnake") ? "effective" : "particular", 1L, Long::sum);
            }
            return out;
        }
    }

    /** The Physics Mod: its ocean simulation takes in the water blocks around the player (the top ones of each column). */
    static final class PhysicsMod {
        static String ocean(ServerLevel level, BlockPos at) {
            int water = 0, taken = 0;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = at.getX() - 16; x <= at.getX() + 16; x++) {
                for (int z = at.getZ() - 16; z <= at.getZ() + 16; z++) {
                    int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (!state.getFluidState().is(net.minecraft.tags.FluidTags.WATER)) continue;
                    water++;
                    taken += net.diebuddies.physics.ocean.BlockToByte.convert(state);
                }
            }
            return "physics mod ocean takes in " + taken + " of " + water + " surface water blocks";
        }
    }

    /** Create: a pump's drain on the source block at a position. */
    static final class Create {
        static String drain(ServerLevel level, BlockPos pos) {
            var stack = new com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour(level).getDrainableFluid(pos);
            return "create pump at " + pos.toShortString() + " drains " + BuiltInRegistries.FLUID.getKey(stack.getFluid()) + " " + stack.getAmount() + " mB";
        }
    }

    /** Iris: a shader pack's block ids (water has one) handed to the renderer settings when it loads. */
    static final class Iris {
        static int streamId() {
            Object2IntOpenHashMap<BlockState> ids = new Object2IntOpenHashMap<>();
            ids.defaultReturnValue(-1);
            ids.put(Blocks.WATER.defaultBlockState(), 32000);
            WorldRenderingSettings.INSTANCE.setBlockStateIds(ids);
            BlockState stream = BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("pritavan", "stream"))
                    .defaultBlockState();
            return WorldRenderingSettings.INSTANCE.getBlockStateIds().getInt(stream);
        }
    }

    /** Flowing Fluids: water moves by amounts, eighths of a block, between connected cells; fluids another mod disabled are left to the game. */
    static final class FlowingFluids {
        private static final int BUCKET = 8;

        /** A water bucket emptied at pos: its amounts go into the cell and the water connected to it. */
        static String pour(ServerLevel level, BlockPos pos) {
            int left = FFFluidUtils.placeConnectedFluidAmountAndPlaceActionAndNotify(level, pos, Fluids.WATER, BUCKET, () -> { });
            return "flowing fluids places " + (BUCKET - left) + " of " + BUCKET + " water amounts at " + pos.toShortString();
        }

        /** A pump's bucket of the fluid at pos, taken from the cells connected to it; null when that fluid is left to the game. */
        static String pump(ServerLevel level, BlockPos pos) {
            Fluid fluid = level.getFluidState(pos).getType();
            if (fluid == Fluids.EMPTY || FlowingFluidsAPI.isFluidDisabled(fluid)) return null;
            boolean taken = FFFluidUtils.collectConnectedFluidAmountAndRemoveAction(level, pos, fluid, BUCKET, () -> { });
            return "flowing fluids pump at " + pos.toShortString() + (taken ? " collects " : " finds no ") + BUCKET + " "
                    + BuiltInRegistries.FLUID.getKey(fluid) + " amounts";
        }

        /** A block put at pos: the fluid the cell held, unless left to the game, moves into its neighbours. */
        static void displace(ServerLevel level, BlockPos pos) {
            FluidState held = level.getFluidState(pos);
            if (!FlowingFluidsAPI.isFluidDisabled(held.getType())) FFFluidUtils.displaceFluids(level, pos, held);
        }
    }

    /**
     * ReTerraForged: its own mixin makes each chunk hold the flow of its rivers, one byte a column (the top three bits set
     * where water flows, the low five the way downhill in 32 steps), traced from the chunk's river valleys once the
     * generator runs, from the level's first tick on: the chunks made while the server starts get theirs then.
     */
    static final class ReTerraForged {
        /** The chunk map makes flow-holding chunks from now on. */
        static void join() {
            ChunkMap.chunkFactory = FlowChunk::new;
        }

        static final class FlowChunk extends LevelChunk implements IFlowFieldHolder {
            private ChunkFlowField flow;

            FlowChunk(Level level, ChunkPos pos, Holder<Biome> defaultBiome) {
                super(level, pos, defaultBiome);
            }

            @Override
            public synchronized ChunkFlowField reterraforged$getFlowField() {
                if (flow == null && getLevel() instanceof ServerLevel level && level.getGameTime() > 0) flow = new ChunkFlowField(trace(level));
                return flow;
            }

            /** Each column topped by the game's water in the river biome flows the way the terrain falls there (its density, solid above 0, drops). */
            private byte[] trace(ServerLevel level) {
                DensityFunction density = level.getChunkSource().randomState().router().finalDensity();
                byte[] raw = new byte[256];
                for (int i = 0; i < raw.length; i++) {
                    int x = getPos().getMinBlockX() + (i & 15), z = getPos().getMinBlockZ() + (i >> 4);
                    int y = getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                    FluidState top = getFluidState(new BlockPos(x, y, z));
                    if (!(top.is(Fluids.WATER) || top.is(Fluids.FLOWING_WATER)) || !getNoiseBiome(x >> 2, y >> 2, z >> 2).is(BiomeTags.IS_RIVER)) continue;
                    double downX = density(density, x - 1, y, z) - density(density, x + 1, y, z);
                    double downZ = density(density, x, y, z - 1) - density(density, x, y, z + 1);
                    raw[i] = (byte) (0xE0 | Math.floorMod(Math.round(Math.atan2(downZ, downX) / (2.0 * Math.PI) * 32.0), 32));
                }
                return raw;
            }

            private static double density(DensityFunction density, int x, int y, int z) {
                return density.compute(new DensityFunction.SinglePointContext(x, y, z));
            }
        }
    }
}
