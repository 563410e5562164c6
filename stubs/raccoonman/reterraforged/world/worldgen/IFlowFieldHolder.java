// Stand-in for ReTerraForged: written from PritaVan's callers, not the real class.
package raccoonman.reterraforged.world.worldgen;

// Carried by a chunk whose rivers ReTerraForged traced.
public interface IFlowFieldHolder {
    ChunkFlowField reterraforged$getFlowField();
}
