// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;

/** A structure type: finds where it may start in a chunk and lays out its pieces there. */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The generation point, if the biome there is one this structure may stand in. */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context).filter(stub -> {
            BlockPos p = stub.position();
            Holder<Biome> biome = context.biomeSource().getNoiseBiome(p.getX() >> 2, p.getY() >> 2, p.getZ() >> 2,
                    context.randomState().sampler());
            return context.validBiome().test(biome);
        });
    }

    /**
     * Unlike the game's method, this takes no structure template manager and gathers pieces into a
     * plain list rather than a pieces builder.
     */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
                                   RandomState randomState, long seed, ChunkPos chunkPos, int references,
                                   LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState, seed,
                chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isPresent()) {
            List<StructurePiece> pieces = new ArrayList<>();
            stub.get().generator().accept(pieces);
            StructureStart start = new StructureStart(this, chunkPos, references, pieces);
            if (start.isValid()) return start;
        }
        return StructureStart.INVALID_START;
    }

    /**
     * Holds only biomes and step, while the game's settings also carry mob spawn overrides and a
     * terrain adaptation.
     */
    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    RandomState randomState, long seed, ChunkPos chunkPos,
                                    LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
    }

    public record GenerationStub(BlockPos position, Consumer<List<StructurePiece>> generator) {
    }
}
