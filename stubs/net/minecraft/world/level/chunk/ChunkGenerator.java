// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Makes a dimension's chunks: structure starts and references, biomes, terrain, surface and the biomes' placed features. */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public abstract int getGenDepth();

    /** One above the highest block in the column that the heightmap type counts, as the terrain would make it. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState);

    public void createBiomes(RandomState randomState, ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
    }

    public abstract void fillFromNoise(RandomState randomState, ChunkAccess chunk);

    public abstract void buildSurface(RandomState randomState, ChunkAccess chunk);

    /** Starts, in this chunk, the structures of every set whose placement picks it, where they find a valid point. */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState state, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(state, pos.x, pos.z)) continue;
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                Structure structure = entry.structure().value();
                StructureStart start = structure.generate(registryAccess, this, biomeSource, state.randomState(),
                        state.getLevelSeed(), pos, 0, chunk, structure.biomes()::contains);
                if (start.isValid()) {
                    chunk.setStartForStructure(structure, start);
                    break;
                }
            }
        }
    }

    /** Adds to the chunk a reference to every structure start within 8 chunks whose box meets the chunk. */
    public void createReferences(WorldGenLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (int x = pos.x - 8; x <= pos.x + 8; x++) {
            for (int z = pos.z - 8; z <= pos.z + 8; z++) {
                for (Map.Entry<Structure, StructureStart> start : level.getChunk(x, z).getAllStarts().entrySet()) {
                    BoundingBox box = start.getValue().getBoundingBox();
                    if (box.maxX() >= pos.getMinBlockX() && box.minX() <= pos.getMaxBlockX()
                            && box.maxZ() >= pos.getMinBlockZ() && box.minZ() <= pos.getMaxBlockZ()) {
                        chunk.addReferenceForStructure(start.getKey(), ChunkPos.asLong(x, z));
                    }
                }
            }
        }
    }

    /**
     * Places, step by step, the placed features of every biome in the chunk, each with its own
     * random seeded from the level seed, the chunk, the step and the feature's index.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ());
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (LevelChunkSection section : chunk.getSections()) {
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    for (int z = 0; z < 4; z++) biomes.add(section.getNoiseBiome(x, y, z));
                }
            }
        }
        long decorationSeed = level.getSeed() ^ ChunkPos.asLong(pos.x, pos.z) * 341873128712L;
        int steps = GenerationStep.Decoration.values().length;
        for (int step = 0; step < steps; step++) {
            List<Holder<PlacedFeature>> features = new ArrayList<>();
            for (Holder<Biome> biome : biomes) {
                var lists = biome.value().getGenerationSettings().features();
                if (step >= lists.size()) continue;
                for (Holder<PlacedFeature> feature : lists.get(step)) {
                    if (!features.contains(feature)) features.add(feature);
                }
            }
            for (int index = 0; index < features.size(); index++) {
                XoroshiroRandomSource random = new XoroshiroRandomSource(decorationSeed + index + 10000L * step);
                features.get(index).value().placeWithBiomeCheck(level, this, random, origin);
            }
        }
    }
}
