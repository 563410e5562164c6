package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 21: structures and wide features are kept off streams (a located structure excepted), and the stream biome spawns
 * river mobs. Seed 3: a stream crosses the box of the stand-in village at 296, -328, which is the nearest village from
 * 100, -150 and lies beyond the structure starts made while the chunks there generate; a world data pack puts a pond (a
 * lake feature) on every chunk corner, spawn's within reach of the stream.
 */
class KeepOutJobTest {
    @TempDir
    static Path withoutStreams;
    @TempDir
    static Path withStreams;
    @TempDir
    static Path streamBiome;
    static HostRun off;
    static HostRun on;
    static HostRun spawning;

    private static final String TRACE = "-Dpritavan.carvetrace=293,-321,0";
    private static final Pattern LOCATED = Pattern.compile("The nearest minecraft:village_plains is at \\[(-?\\d+), ~, (-?\\d+)]");

    @BeforeAll
    static void run() throws Exception {
        Files.createDirectories(withoutStreams.resolve("config"));
        Files.writeString(withoutStreams.resolve("config/pritavan-common.toml"), "[planning]\n\tgenerateStreams = false\n\tgenerateLakes = false\n");
        for (Path game : List.of(withoutStreams, withStreams)) {
            Path pack = game.resolve("world/datapacks/ponds/data/keepout");
            write(pack.resolve("worldgen/configured_feature/pond.json"), "{\"type\": \"minecraft:lake\", \"config\": {}}");
            write(pack.resolve("worldgen/placed_feature/pond.json"), "{\"feature\": \"keepout:pond\", \"placement\": "
                    + "[{\"type\": \"minecraft:heightmap\", \"heightmap\": \"WORLD_SURFACE_WG\"}]}");
            write(pack.resolve("neoforge/biome_modifier/pond.json"), "{\"type\": \"pritavan:add_features_overworld\", "
                    + "\"biomes\": \"#minecraft:is_overworld\", \"features\": [\"keepout:pond\"], \"step\": \"lakes\"}");
        }
        off = HostRun.run(withoutStreams, List.of("-Dhost.seed=3"), List.of(), "/streams map 48", "tp 296 -328",
                "/locate structure minecraft:village_plains", "quit");
        // The carve trace covers a stream column inside the village's box.
        on = HostRun.run(withStreams, List.of("-Dhost.seed=3", TRACE), List.of(), "/streams map 48", "tp 296 -328",
                "/locate structure minecraft:village_plains", "/streams map 24", "quit");
        // Streams take the mod's own biome (which lists no mobs of its own); mobs spawn as the game rule allows. Only the
        // operator's own chunk is sent, so the village at 296, -328 is located from 100, -150 before it is generated.
        write(streamBiome.resolve("config/pritavan-common.toml"), "[appearance.biomes]\n\trebiomeStreams = 2\n");
        spawning = HostRun.run(streamBiome, List.of("-Dhost.seed=3", "-Dhost.doMobSpawning=true", "-Dhost.viewRadius=0", TRACE), List.of(),
                "tp 15 0", "tick 100", "color 15 81 0", "/streams map 48",
                "tp 100 -150", "/locate structure minecraft:village_plains", "tp 296 -328", "/locate structure minecraft:village_plains", "quit");
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void aVillageWhoseFootprintCrossesTheStreamIsNotStarted() {
        Matcher bare = LOCATED.matcher(off.output);
        assertTrue(bare.find(), off.output);
        int x = Integer.parseInt(bare.group(1)), z = Integer.parseInt(bare.group(2));
        // With streams on, the stream runs through that village's 24-block box ...
        Matcher segment = Pattern.compile(" seg \\d+ \\| \\((-?\\d+),(-?\\d+)\\)").matcher(on.after("/streams map 24"));
        boolean crosses = false;
        while (segment.find()) {
            crosses |= Math.abs(Integer.parseInt(segment.group(1)) - x) <= 11 && Math.abs(Integer.parseInt(segment.group(2)) - z) <= 11;
        }
        assertTrue(crosses, on.after("/streams map 24"));
        // ... so the nearest village is another one.
        Matcher kept = LOCATED.matcher(on.output);
        assertTrue(kept.find(), on.output);
        assertNotEquals(bare.group(), kept.group());
    }

    @Test
    void aVillageLocatedBeforeItIsGeneratedIsKeptThoughItsBoxCrossesAStream() {
        String here = "The nearest minecraft:village_plains is at [296, ~, -328]";
        // Generated first, its box on the stream: not started, another is the nearest.
        String generated = on.output.substring(on.output.indexOf("> tp 296 -328"));
        assertTrue(generated.contains("The nearest minecraft:village_plains is at") && !generated.contains(here), generated);
        // Located first (its point is off the water, so it is promised), then generated: it stands.
        String located = spawning.output.substring(spawning.output.indexOf("> tp 100 -150"));
        assertTrue(located.lines().filter(l -> l.contains(here)).count() == 2, located);
    }

    @Test
    void theCarverSparesTheBoxOfAKeptVillage() {
        // The chunk's structure references name the kept village, so the stream column in its box is not carved ...
        assertTrue(spawning.output.contains("(293,-321) STRUCTURE-SHIELD: column inside a structure footprint"), spawning.output);
        // ... where, with the village dropped, the stream runs through.
        assertTrue(on.output.contains("(293,-321) plan corr=true chan=true") && !on.output.contains("STRUCTURE-SHIELD"), on.output);
    }

    @Test
    void aPondReachingIntoTheStreamCorridorIsDeclined() {
        List<String> bare = waterMap(off), kept = waterMap(on);
        assertTrue(pondNear(bare, 0, 0), String.join("\n", bare));
        assertFalse(pondNear(kept, 0, 0), String.join("\n", kept));
        // Away from the stream the pond still comes.
        assertTrue(pondNear(kept, -16, 0), String.join("\n", kept));
    }

    /** The water map's rows (north first) from x, z = -48: O marks water no stream or lake explains, here the ponds. */
    private static List<String> waterMap(HostRun run) {
        return run.after("/streams map 48").lines().filter(l -> l.contains("[SR-WATERMAP] ") && !l.contains("==") && !l.contains("orphans="))
                .map(l -> l.substring(l.indexOf("[SR-WATERMAP] ") + 14).replace("|", "")).filter(r -> !r.startsWith("-")).toList();
    }

    private static boolean pondNear(List<String> map, int x, int z) {
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                if (map.get(z + dz + 48).charAt(x + dx + 48) == 'O') return true;
            }
        }
        return false;
    }

    @Test
    void theStreamBiomeSpawnsTheRiversMobs() {
        assertTrue(spawning.after("color 15 81 0").contains("in pritavan:stream"), spawning.after("color 15 81 0"));
        // Every watered cell of the 3x3 chunks around the operator took the stream biome ...
        assertTrue(spawning.after("/streams map 48").contains("SHOULD-STAMP-BUT-LAND=0"), spawning.after("/streams map 48"));
        // ... and drowned, the river's mobs, spawned in that water.
        Matcher mob = Pattern.compile("\\[host] mob drowned at (-?\\d+)\\.\\d+ \\d+\\.\\d+ (-?\\d+)\\.\\d+").matcher(spawning.after("tick 100"));
        boolean inStream = false;
        while (mob.find()) {
            int x = Integer.parseInt(mob.group(1)), z = Integer.parseInt(mob.group(2));
            inStream |= x >= -16 && x < 32 && z >= -16 && z < 32;
        }
        assertTrue(inStream, spawning.after("tick 100"));
    }
}
