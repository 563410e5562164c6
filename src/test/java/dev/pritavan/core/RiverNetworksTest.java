package dev.pritavan.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.config.WatershedSize;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSegment;
import dev.pritavan.core.terrain.CachingTerrainSampler;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.worldgen.FileNetworkStore;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** River networks traced by a RiverEngine set up as StreamsWorldgen.engine() sets it up. */
class RiverNetworksTest {

    private static final long SEED = 12345L;
    private static final int SEA_LEVEL = 63;
    private static final int GRID_SPACING = 16;

    /** Centre of the plate under the origin; the terrain is laid out around it. */
    private double centerX, centerZ;
    private int builds;

    /** Ground falling east to a sea 300 blocks past the plate centre, with a valley along the centre line. */
    private double ground(int x, int z) {
        double seaX = centerX + 300, dz = z - centerZ;
        if (x >= seaX) {
            return SEA_LEVEL - 1 - Math.min(25, (x - seaX) * 0.1);
        }
        double valley = 14 * Math.exp(-dz * dz / (90.0 * 90.0)) * Math.min(1.0, (seaX - x) / 150.0);
        return SEA_LEVEL + 1 + 0.06 * (seaX - x) - valley + 2 * Math.sin(x / 97.0) * Math.sin(z / 131.0);
    }

    /** The engine as StreamsWorldgen.engine() builds it, with the platform helper's default settings. */
    private RiverEngine engine(Path folder) {
        TerrainSampler terrain = new TerrainSampler() {
            @Override
            public double height(int x, int z) {
                return ground(x, z);
            }

            @Override
            public double surfaceHeight(int x, int z) {
                return Math.max(ground(x, z), SEA_LEVEL);
            }
        };
        RiverEngine engine = new RiverEngine(SEED,
                StreamsConfig.defaults(GRID_SPACING, 1.0, WatershedSize.DEFAULT.blocks(), 32, 8, 4, 4, false)
                        .withSeaLevel(SEA_LEVEL)
                        .withMinRiverAccumulation(6.0)
                        .withMinSeaChainNodes(50 / GRID_SPACING)
                        .withMinLengthScope(2)
                        .withLakeArea(1024.0, 0.0)
                        .withOutletBiomes("#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp,#c:is_wet")
                        .withAdaptiveGridRead(true)
                        .withHydraulics(new HydraulicGeometry(0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5))
                        .withWetnessMultiplier(1.0)
                        .withWetnessDryFloor(0.02)
                        .withConnect(false, 24)
                        .withSinkRooted(false)
                        .withGrowDensity(0.75)
                        .withConfineToBanks(false)
                        .withContainmentBerm(true)
                        .withAppearance(1.2, 0.4, 10.0, 0.24)
                        .withBankNoise(0.21),
                new CachingTerrainSampler(terrain, 65536), (x, y, z) -> 1.0);
        engine.setBuildListener((key, real, oceanSkipped, millis, segments) -> builds++);
        engine.setNetworkStore(new FileNetworkStore(folder, SEED, engine.config()));
        PlateDomain domain = new PlateDomain(engine.lattice(), engine.plateAt(0, 0));
        centerX = domain.centerX;
        centerZ = domain.centerZ;
        return engine;
    }

    @Test
    void riversRunDownhillAndEndInTheSeaOrALake(@TempDir Path folder) {
        RiverEngine engine = engine(folder);
        RiverNetwork network = engine.networkFor(engine.plateAt(0, 0));
        assertFalse(network.segments().isEmpty());
        Set<String> starts = new HashSet<>();
        for (RiverSegment s : network.segments()) {
            assertTrue(s.y2() <= s.y1() + 1e-9, () -> "runs uphill: " + s);
            starts.add(s.x1() + "," + s.z1());
        }
        int mouths = 0;
        for (RiverSegment s : network.segments()) {
            if (starts.contains(s.x2() + "," + s.z2())) {
                continue;
            }
            int x = (int) Math.floor(s.x2()), z = (int) Math.floor(s.z2());
            assertTrue(ground(x, z) <= SEA_LEVEL || network.lakeAt(x, z) != null, () -> "ends on dry land: " + s);
            mouths++;
        }
        assertTrue(mouths > 0);
    }

    @Test
    void aNewEngineLoadsThePlateFromTheStoreFolder(@TempDir Path folder) {
        RiverEngine first = engine(folder);
        PlateKey key = first.plateAt(0, 0);
        RiverNetwork built = first.networkFor(key);
        assertEquals(1, builds);

        RiverNetwork loaded = engine(folder).networkFor(key);
        assertEquals(1, builds, "the second engine rebuilt the plate");
        assertEquals(built.segments(), loaded.segments());
        assertEquals(built.lakes().size(), loaded.lakes().size());
    }
}
