package host;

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
 * Job 15: an item and a boat in the stream beside the spawn (seed 3, flowing toward -z) are carried
 * downstream, the item no faster than its configured drift speed; an item the config holds stays put and a boat
 * a data pack tags drifts_in_current is carried at the vessel drift speed; an item reeled in with a fishing line
 * is not held to the current (FishingHookMixin starts its reel window).
 */
class DriftJobTest {
    @TempDir
    static Path game;
    static HostRun run;

    @BeforeAll
    static void play() throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/pritavan-common.toml"), "[behavior]\nitemDriftSpeed = 0.5\n");
        run = HostRun.run(game, List.of("-Dhost.seed=3"), List.of(),
                "summon boat 15 0", "summon item 13 -2", "tick 100", "tick 20", "tp 10 8", "reel", "tick 10", "quit");
    }

    /** x, y, z of the entity in the output of one console line. */
    static double[] at(String consoleLine, String entity) {
        Matcher m = Pattern.compile("\\[host\\] " + entity + " at (\\S+) (\\S+) (\\S+)").matcher(run.after(consoleLine));
        assertTrue(m.find(), run.output);
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    @Test
    void itemAndBoatDriftDownstreamTheItemAtItsConfiguredSpeed() {
        double[] item = at("tick 100", "item"), item2 = at("tick 20", "item");
        double[] boat = at("tick 100", "boat"), boat2 = at("tick 20", "boat");
        assertTrue(item[2] < -2.5 && item2[2] < item[2], run.output);
        assertTrue(boat[2] < -1.0 && boat2[2] < boat[2] && Math.abs(boat2[1] - 81.5) < 0.5, run.output);
        // Over one second: at most itemDriftSpeed (0.5) times the fastest current (2.0), plus one
        // tick's push of water per tick; an item left to the water alone is carried several times faster.
        double perSecond = Math.hypot(item2[0] - item[0], item2[2] - item[2]);
        assertTrue(perSecond > 0.05 && perSecond < 0.5 * 2.0 + 0.014 * 2.0 * 20, "item drifted " + perSecond + " in 20 ticks\n" + run.output);
    }

    @Test
    void anItemTheConfigHoldsStaysAndABoatTaggedToDriftIsCarriedAtTheVesselSpeed(@TempDir Path other) throws Exception {
        Files.createDirectories(other.resolve("config"));
        Files.writeString(other.resolve("config/pritavan-common.toml"), "[behavior]\nmobsHoldInCurrent = \"Item\"\nvesselDriftSpeed = 10.0\n");
        Path tag = other.resolve("world/datapacks/drift/data/pritavan/tags/entity_type/drifts_in_current.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"minecraft:boat\"]}");
        HostRun held = HostRun.run(other, List.of("-Dhost.seed=3"), List.of(), "summon item 13 -2", "summon boat 15 0", "tick 10", "quit");
        String after = held.after("tick 10");
        assertTrue(after.contains("[host] item at 13.50 ") && after.contains(" -1.50\n"), held.output);
        // vesselDriftSpeed 10 carries it 0.5 blocks a tick at unit current; untagged, it drifts about a block in 20 ticks.
        Matcher boat = Pattern.compile("\\[host\\] boat at \\S+ \\S+ (\\S+)").matcher(after);
        assertTrue(boat.find() && Double.parseDouble(boat.group(1)) < 0.5 - 2.0, held.output);
    }

    @Test
    void aReeledItemComesInAgainstTheCurrent() {
        // The operator stands upstream (z 8): the reeled item travels toward them, uncapped.
        assertTrue(run.after("reel").contains("reeled in item"), run.output);
        assertTrue(at("tick 10", "item")[2] > at("tick 20", "item")[2] + 3.0, run.output);
    }
}
