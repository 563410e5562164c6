// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A 16-wide column of sections with its heightmaps, biomes, structure starts/references and status. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = Collections.synchronizedMap(new EnumMap<>(Heightmap.Types.class));
    private final Map<Structure, StructureStart> structureStarts = Collections.synchronizedMap(new HashMap<>());
    private final Map<Structure, LongSet> structuresRefences = Collections.synchronizedMap(new HashMap<>());
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor, Holder<Biome> defaultBiome) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(defaultBiome);
        // Minecraft starts a chunk with no heightmaps and getHeight primes a missing one from the
        // blocks; here each type exists from construction, so nothing primes it.
        for (Heightmap.Types type : Heightmap.Types.values()) heightmaps.put(type, new Heightmap(this, type));
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    public BlockState getBlockState(int x, int y, int z) {
        int index = getSectionIndex(y);
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(x & 15, y & 15, z & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Fluids.EMPTY.defaultFluidState();
        return sections[index].getFluidState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Sets a state, updates the heightmaps and returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        int index = getSectionIndex(y);
        if (index < 0 || index >= sections.length) return null;
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        // isMoving is ignored, and none of Minecraft's level-chunk work follows here: no onRemove
        // or onPlace, block entities or lighting.
        BlockState old = sections[index].setBlockState(x, y & 15, z, state);
        if (old == state) return null;
        for (Heightmap heightmap : heightmaps.values()) heightmap.update(x, y, z, state);
        return old;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** The highest block matching the heightmap in this column (local x, z), or one below the floor. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = getMinBuildHeight() >> 2;
        int maxQuart = minQuart + (getHeight() >> 2) - 1;
        int qy = Math.max(minQuart, Math.min(maxQuart, quartY));
        int index = getSectionIndex(qy << 2);
        return sections[index].getNoiseBiome(quartX & 3, qy & 3, quartZ & 3);
    }

    /** Fills every biome cell of this chunk from the biome source. */
    public void fillBiomesFromNoise(BiomeSource source, Climate.Sampler sampler) {
        int minQuartX = chunkPos.getMinBlockX() >> 2;
        int minQuartZ = chunkPos.getMinBlockZ() >> 2;
        for (int i = 0; i < sections.length; i++) {
            int minQuartY = (getMinBuildHeight() >> 2) + i * 4;
            PalettedContainer<Holder<Biome>> biomes = sections[i].getBiomes();
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    for (int z = 0; z < 4; z++) {
                        biomes.set(x, y, z, source.getNoiseBiome(minQuartX + x, minQuartY + y, minQuartZ + z, sampler));
                    }
                }
            }
        }
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        // Minecraft also marks the chunk unsaved here; this stub keeps no such flag.
        structureStarts.put(structure, start);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(structureStarts);
    }

    /** Notes that a start in the chunk at the packed position reaches into this chunk. */
    public void addReferenceForStructure(Structure structure, long reference) {
        // As with starts, Minecraft would mark the chunk unsaved.
        structuresRefences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
    }

    public Map<Structure, LongSet> getAllReferences() {
        return Collections.unmodifiableMap(structuresRefences);
    }
}
