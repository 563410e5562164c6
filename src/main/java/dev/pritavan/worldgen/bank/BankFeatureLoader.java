/*
 * Loads the player's bank-feature JSON files from a config folder into a cache that lasts for the
 * whole process, and keeps that folder supplied with a README, a guide and example files. The
 * first call to configEntries or configEntriesById runs loadFeatures. loadFeatures first calls
 * seedDefaults, which creates the folder, writes or refreshes the docs and examples according to a
 * version marker, and removes untouched copies of old scenery files. It then parses each top-level
 * .json file through BankFeature.CODEC. Each parsed entry goes both into the cached list and into
 * a map keyed by file stem, where bank-style rings look definitions up. Seeding is guarded by a
 * synchronized once-per-process flag, and loading by a double-checked volatile field.
 */
package dev.pritavan.worldgen.bank;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pritavan.Constants;
import dev.pritavan.platform.Services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * This reads bank-feature JSON files from config/pritavan/bank_features and keeps them for
 * the life of the process. It also maintains the folder's README, GUIDE, examples and marker
 * files, and deletes files that name only withdrawn features.
 */
public final class BankFeatureLoader {

    /**
     * The constructor is private and nothing here calls it, so the class is only used through its
     * static members.
     */
    private BankFeatureLoader() { }

    /** Writes the guide and the examples into the config folder, once per process. */
    public static void seed() {
        // seedDefaults ignores every call after the first in this process. Calling seed() early
        // and configEntries() later therefore writes the folder only once.
        seedDefaults(bankFeatureDir());
    }

    /**
     * This stays null until the first configEntries call finishes loading. It is volatile, so a
     * thread that reads a non-null list also sees the finished list and the featuresById map that
     * was written before it.
     */
    private static volatile List<BankFeature> cachedFeatures;

    /**
     * The bank-feature entries, loaded once from the config folder and cached.
     */
    public static List<BankFeature> configEntries() {
        // Fast path: the volatile field is read once into a local, so the null check and the
        // return use the same value without taking the lock.
        List<BankFeature> cached = cachedFeatures;
        // Once loading has finished, every later call returns here, and returns the same list
        // instance.
        if (cached != null) return cached;
        // Slow path: the class lock lets only one thread run loadFeatures. A thread that waited on
        // the lock finds the field already set by the second check and does not load again.
        synchronized (BankFeatureLoader.class) {
            // This second null check is what stops a waiting thread from loading again after the
            // first thread has released the lock.
            if (cachedFeatures == null) {
                // loadFeatures assigns featuresById before it returns, so by the time this field
                // is non-null the id map is already filled in.
                cachedFeatures = loadFeatures();
            }
            // The field is read again inside the lock, so this returns the cached list whether
            // this thread loaded it or another thread did.
            return cachedFeatures;
        }
    }

    /** Every file-loaded feature, keyed by file stem, for a bank style's ring {@code features} to reference. */
    private static volatile Map<String, BankFeature> featuresById = Map.of();

    /**
     * Returns the loaded features keyed by file stem. For example, a top-level file
     * riverside_logs.json sits under the key riverside_logs, which is the id a bank-style ring
     * names.
     */
    public static Map<String, BankFeature> configEntriesById() {
        // This call matters only for its side effect. featuresById stays the empty Map.of() until
        // loadFeatures runs, so this forces the load first.
        configEntries();
        // The value is the unmodifiable map built by Map.copyOf in loadFeatures, so callers cannot
        // add or remove entries.
        return featuresById;
    }

    /**
     * Placed-feature ids the mod has withdrawn. A loaded file that does nothing BUT name these is
     * deleted instead of loaded. A file that names ANY other feature loads.
     */
    private static final Set<String> withdrawnFeatureIds = Set.of(
            "pritavan:sharp_rocks", "pritavan:hill_rocks",
            "pritavan:mossy_rocks", "pritavan:driftwood",
            "pritavan:dry_bones",
            "pritavan:bank_rock_1", "pritavan:bank_rock_2",
            "pritavan:bank_rock_3", "pritavan:bank_rock_4",
            "pritavan:bank_rock_5", "pritavan:bank_rock_6",
            "pritavan:bank_rock_7");

    /**
     * Resolves config/pritavan/bank_features under the platform's config directory. Seeding,
     * loading and seed() all work on this same path.
     */
    private static Path bankFeatureDir() {
        // Each call resolves the path again from Services.PLATFORM; the path is not stored.
        return Services.PLATFORM.configDir().resolve("pritavan").resolve("bank_features");
    }

    private static List<BankFeature> loadFeatures() {
        // The same directory is passed to seedDefaults and listed afterwards, so the folder and
        // its marker files exist before Files.list runs.
        Path dir = bankFeatureDir();
        // Make sure the folder, its guide and its examples exist before listing it.
        seedDefaults(dir);
        // entries keeps the sorted load order and becomes the list that configEntries caches.
        List<BankFeature> entries = new ArrayList<>();
        // byId gathers the stem-to-entry pairs. Its insertion order is lost once Map.copyOf copies
        // it at the end.
        LinkedHashMap<String, BankFeature> byId = new LinkedHashMap<>();
        // Files.list is not recursive, so files inside examples/ are never read. The
        // try-with-resources closes the directory stream. If the directory cannot be opened, the
        // catch below leaves both collections empty.
        try (Stream<Path> files = Files.list(dir)) {
            // Only names ending in .json pass this filter, which leaves out README.md, GUIDE.md
            // and the dotted marker files. Sorting the Paths gives the same load order on every
            // start for the same set of files.
            files.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .forEach(file -> {
                        // Each file is handled in its own try block, so one bad file is logged and
                        // skipped while the rest still load.
                        try {
                            // Malformed JSON makes the parser throw. The catch below reports that
                            // as a read failure, not as a codec parse warning.
                            JsonElement json = JsonParser.parseString(Files.readString(file));
                            // The codec turns the JSON tree into a BankFeature. A DataResult with
                            // no value means the structure did not match, and the else branch
                            // handles it.
                            DataResult<BankFeature> result = BankFeature.CODEC.parse(JsonOps.INSTANCE, json);
                            // Checking result() once here means the get() below cannot fail.
                            if (result.result().isPresent()) {
                                BankFeature entry = result.result().get();
                                // A file naming ONLY withdrawn ids can never place anything, so it is
                                // deleted. A file naming anything else is unaffected.
                                if (isWithdrawn(entry)) {
                                    // A failed delete throws IOException, which lands in the catch
                                    // below. The entry is then neither loaded nor removed, and the
                                    // next start tries again.
                                    Files.delete(file);
                                    // The log names the file and its feature list, so the player
                                    // can see which ids triggered the removal.
                                    Constants.LOG.info(
                                            "Removed bank feature file {}: every feature it names ({}) "
                                                    + "was withdrawn from the mod, so it could never place anything.",
                                            file.getFileName(), entry.features());
                                    // This returns only from this file's lambda, so forEach goes
                                    // on to the next file. A deleted file adds nothing to entries
                                    // or byId.
                                    return;
                                }
                                // Withdrawn files never reach this point, so the list holds only
                                // entries that name at least one live feature or none at all.
                                entries.add(entry);
                                // getFileName gives only the last path element, so the id never
                                // includes the folder.
                                String name = file.getFileName().toString();
                                // The id is the file name without its five-character .json suffix,
                                // which the filter above guarantees is present. For example,
                                // riverside_logs.json (19 characters) keeps its first 14:
                                // riverside_logs.
                                String id = name.substring(0, name.length() - ".json".length());
                                // File names are unique within one directory, so each stem appears
                                // once and put never replaces an earlier entry.
                                byId.put(id, entry);
                                // A definition with no biomes/tags places nothing until a bank style's
                                // ring references it. Log it, so a dead file is not a silent mystery.
                                if (!entry.standalone()) {
                                    // This is only a log line: the definition is still in both
                                    // entries and byId, so a ring can find it.
                                    Constants.LOG.info(
                                            "Bank feature {} names no biomes or tags: it is a definition, "
                                                    + "placed only where a bank style's ring lists \"id\": \"{}\".",
                                            file.getFileName(), id);
                                }
                            } else {
                                // result.error() supplies the codec's message. orElse covers a
                                // DataResult that carries neither a value nor an error.
                                Constants.LOG.warn("Custom bank feature {} failed to parse: {}",
                                        file.getFileName(), result.error().map(e -> e.message()).orElse("unknown error"));
                            }
                        } catch (Exception e) {
                            // Reached for an unreadable file, invalid JSON or a failed delete. The
                            // file is left out of both collections, and loading continues with the
                            // next file.
                            Constants.LOG.warn("Failed to read custom bank feature {}", file, e);
                        }
                    });
        } catch (IOException e) {
            // Reached when the directory cannot be opened for listing. The empty collections are
            // still published below, so the cache holds an empty list instead of staying unloaded.
            Constants.LOG.warn("Failed to list custom bank features in {}", dir, e);
        }
        // Nothing is logged when no file loaded, so an empty folder stays quiet.
        if (!entries.isEmpty()) {
            // The count covers only loaded entries. Deleted and failed files are not included.
            Constants.LOG.info("Loaded {} custom bank feature(s) from {}", entries.size(), dir);
        }
        // This is set before the list is returned and cached. That order is what lets
        // configEntriesById read the map right after configEntries.
        featuresById = Map.copyOf(byId);
        // The caller keeps this ArrayList as the cached result for the rest of the process.
        return entries;
    }

    /**
     * This is true only when the list is non-empty and every id is in withdrawnFeatureIds. For
     * example, ["pritavan:sharp_rocks", "pritavan:bank_rock_3"] is withdrawn.
     * Adding "minecraft:patch_pumpkin" makes it false, and the file loads. An empty list returns
     * false, so a file that names nothing is never deleted here.
     */
    private static boolean isWithdrawn(BankFeature feature) {
        // Guards the empty case. Without it the loop below would run zero times and fall through
        // to true, which would delete a file that names nothing.
        if (feature.features().isEmpty()) return false;
        // ResourceLocation.toString yields namespace:path, the same form as the strings in
        // withdrawnFeatureIds.
        for (ResourceLocation id : feature.features()) {
            // The first id that is not in the withdrawn set decides: one live feature is enough to
            // keep the file.
            if (!withdrawnFeatureIds.contains(id.toString())) return false;
        }
        // Reached only when every id matched. For example, both ids in [pritavan:driftwood,
        // pritavan:dry_bones] are in the set, so that file is deleted.
        return true;
    }

    // Seeded once per process. The guide (README.md / GUIDE.md) and the examples/ files are
    // overwritten only when the guide version changes; otherwise they are written only when absent.
    private static boolean seeded;

    /**
     * Make sure the config folder has the guide and the examples. Files are only written when
     * ABSENT -- except when the guide version marker changes, so an updated mod's guide and
     * examples replace stale ones. Then withdraws the scenery the mod once seeded.
     */
    private static synchronized void seedDefaults(Path dir) {
        // Calls after the first return at once, whether they come from seed() or from
        // loadFeatures.
        if (seeded) return;
        // The flag is set before any I/O, so a failure partway through is not retried in this
        // process. The next start repeats the whole pass.
        seeded = true;
        // One try block covers every step, so the first I/O failure skips all the steps after it.
        try {
            // Creates the whole config/pritavan/bank_features chain if any part is missing. A
            // folder that already exists is not an error.
            Files.createDirectories(dir);
            // The dot at the start of the name keeps this marker out of the .json filter in
            // loadFeatures.
            Path versionMarker = dir.resolve(".guide_version");
            // Docs and examples are rewritten when the marker is missing (first start) or when its
            // trimmed text differs from BankStyleLoader.guideVersion(). The trim drops the line
            // separator that is added when the marker is written.
            boolean writeDocs = !Files.exists(versionMarker)
                    || !BankStyleLoader.guideVersion().equals(Files.readString(versionMarker).trim());
            // When writeDocs is false, each file is written only if it is absent. A deleted README
            // therefore comes back on the next start, while an edited one is kept until the guide
            // version changes.
            writeFile(dir.resolve("README.md"), readmeMarkdown, writeDocs);
            // GUIDE.md gets guideText under the same rule as README.md.
            writeFile(dir.resolve("GUIDE.md"), guideText, writeDocs);
            // The examples subfolder is outside what loadFeatures lists, so these files are
            // reference copies that never load.
            Path examplesDir = dir.resolve("examples");
            // This must run before the example files are written, because writeString does not
            // create parent folders.
            Files.createDirectories(examplesDir);
            // All six example files use the same writeDocs flag as the docs, so a version change
            // refreshes them together. This one is the self-placing pumpkin entry.
            writeFile(examplesDir.resolve("example.json"), pumpkinFeatureJson, writeDocs);
            // definition_example.json gets fallenLogsJson: two fallen-log features, with no biomes
            // or tags.
            writeFile(examplesDir.resolve("definition_example.json"), fallenLogsJson, writeDocs);
            // The file name matches the ring id that the guide's examples use, riverside_logs, so
            // copying it up unchanged makes that id resolve.
            writeFile(examplesDir.resolve("riverside_logs.json"), riversideLogsJson, writeDocs);
            writeFile(examplesDir.resolve("riverside_stumps.json"), riversideStumpsJson, writeDocs);
            // The file names differ from the constant names: waterlineLiliesJson is written as
            // riverside_lilies.json and bedSeagrassJson as riverside_seagrass.json.
            writeFile(examplesDir.resolve("riverside_lilies.json"), waterlineLiliesJson, writeDocs);
            writeFile(examplesDir.resolve("riverside_seagrass.json"), bedSeagrassJson, writeDocs);
            if (writeDocs) {
                // This is written only after every doc and example write has succeeded. If a write
                // above throws, the old marker stays and the next start rewrites everything again.
                Files.writeString(versionMarker, BankStyleLoader.guideVersion() + System.lineSeparator());
            }
            // Runs on every seeding pass, but its own marker file makes it do any work only once
            // per install.
            withdrawOldScenery(dir);
        } catch (IOException e) {
            // Any I/O failure during seeding, including one from withdrawOldScenery, ends the pass
            // here with a warning. loadFeatures still goes on to list the folder.
            Constants.LOG.warn("Failed to seed custom bank features config in {}", dir, e);
        }
    }

    /** The default scenery files the mod once seeded, by file name, with their exact seeded text. */
    private static final java.util.Map<String, String> legacySceneryFiles = java.util.Map.ofEntries(
            java.util.Map.entry("fallen_logs.json",           """
                    {
                      "features": [
                        "pritavan:fallen_log_a",
                        "pritavan:fallen_log_b",
                        "pritavan:fallen_log_stub_a",
                        "pritavan:fallen_log_stub_b",
                        "pritavan:fallen_tree_small"
                      ],
                      "tags": [
                        "minecraft:is_forest"
                      ],
                      "chance": 2
                    }
                    """),
            java.util.Map.entry("taiga_fallen_logs.json",    """
                    {
                      "features": [
                        "pritavan:fallen_log_a",
                        "pritavan:fallen_log_b",
                        "pritavan:fallen_log_stub_a",
                        "pritavan:fallen_log_stub_b"
                      ],
                      "tags": [
                        "minecraft:is_taiga"
                      ],
                      "chance": 2
                    }
                    """),
            java.util.Map.entry("fallen_tree_jungle.json",    """
                    {
                      "features": [
                        "pritavan:fallen_tree_jungle_a",
                        "pritavan:fallen_tree_jungle_b",
                        "pritavan:fallen_tree_acacia"
                      ],
                      "tags": [
                        "minecraft:is_jungle"
                      ],
                      "chance": 2
                    }
                    """),
            java.util.Map.entry("fallen_tree_savanna.json",      """
                    {
                      "features": [
                        "pritavan:fallen_tree_acacia"
                      ],
                      "biomes": [
                        "minecraft:savanna",
                        "minecraft:savanna_plateau",
                        "minecraft:windswept_savanna"
                      ],
                      "chance": 2
                    }
                    """),
            java.util.Map.entry("pale_driftwood_beach.json", """
                    {
                      "features": [
                        "pritavan:fallen_log_a_pale",
                        "pritavan:fallen_log_b_pale",
                        "pritavan:fallen_log_stub_a_pale",
                        "pritavan:fallen_log_stub_b_pale"
                      ],
                      "tags": [
                        "minecraft:is_beach"
                      ],
                      "chance": 3
                    }
                    """),
            java.util.Map.entry("pale_driftwood_dry.json",       """
                    {
                      "features": [
                        "pritavan:fallen_log_a_pale",
                        "pritavan:fallen_log_b_pale",
                        "pritavan:fallen_log_stub_a_pale",
                        "pritavan:fallen_log_stub_b_pale"
                      ],
                      "biomes": [
                        "minecraft:desert",
                        "minecraft:badlands",
                        "minecraft:eroded_badlands",
                        "minecraft:wooded_badlands",
                        "minecraft:savanna",
                        "minecraft:savanna_plateau",
                        "minecraft:windswept_savanna"
                      ],
                      "chance": 2
                    }
                    """));

    /**
     * Remove any exact copy of the scenery the mod once seeded. Runs once per install: a marker records that the
     * withdrawal has been done, so a deliberate re-addition after this survives every later start instead of
     * being stripped again.
     *
     * Only an EXACT copy is taken. A file whose text differs from the seeded version was edited and is left in
     * place, with a log line naming it.
     */
    private static void withdrawOldScenery(Path dir) throws IOException {
        // The presence of this marker file is the only record that the withdrawal ran. Deleting
        // the marker makes the next start check the six files again.
        Path marker = dir.resolve(".withdrew_2_13_2");
        // Once the marker exists, a scenery file the player adds back, even with the exact seeded
        // text, is left alone.
        if (Files.exists(marker)) return;
        // removed counts deleted exact copies and kept counts edited files. Both feed only the
        // summary log line.
        int removed = 0, kept = 0;
        // Map.ofEntries has no defined iteration order. That does not matter here, because each
        // file is handled on its own.
        for (java.util.Map.Entry<String, String> old : legacySceneryFiles.entrySet()) {
            // The map keys are bare file names, so only files in the top folder are checked, never
            // files in examples/.
            Path file = dir.resolve(old.getKey());
            // A file the player already removed counts as neither removed nor kept.
            if (!Files.exists(file)) continue;
            // This is a plain string comparison. Any change at all, even to whitespace or line
            // endings, makes the file count as edited, so it is kept.
            if (Files.readString(file).equals(old.getValue())) {
                // A failed delete throws out of this method before the marker is written, so the
                // whole withdrawal is retried at the next start.
                Files.delete(file);
                removed++;
            } else {
                // Edited by the player: theirs to keep, and theirs to delete when they are ready.
                kept++;
                // One line is logged for each edited file, naming it, so the player knows which
                // files are still in place.
                Constants.LOG.info("Bank scenery '{}' has been edited, so it stays -- delete it yourself if you "
                        + "no longer want it.", old.getKey());
            }
        }
        // The marker is written even when none of the legacy files existed, so a fresh install
        // skips this check on every later start.
        Files.writeString(marker, "The fallen logs, trees and driftwood seeded by 2.13.0/2.13.1 were withdrawn here."
                + System.lineSeparator());
        // Nothing is logged when none of the six files was present.
        if (removed > 0 || kept > 0) {
            // For example, three untouched copies and one edited file log "Withdrew 3 seeded bank
            // scenery file(s) from <dir> (1 left in place because they had been edited)".
            Constants.LOG.info("Withdrew {} seeded bank scenery file(s) from {}{}", removed, dir,
                    kept > 0 ? " (" + kept + " left in place because they had been edited)" : "");
        }
    }

    /** Writes each default scenery file that has not been offered yet. The marker records which were OFFERED:
     *  an offered file the player has since deleted is theirs, and is not written again. */
    private static void seedMissingScenery(Path dir) throws IOException {
        // Each line of this marker holds one file name that has already been offered.
        Path marker = dir.resolve(".seeded_defaults");
        // A LinkedHashSet drops duplicate lines and keeps the order they were read in, so names
        // are written back in the order they were first recorded.
        var offered = new LinkedHashSet<String>();
        // Without the marker, every scenery file counts as not yet offered.
        if (Files.exists(marker)) offered.addAll(Files.readAllLines(marker));
        // changed tracks whether any new name was added, so the marker is rewritten only when
        // needed.
        boolean changed = false;
        for (java.util.Map.Entry<String, String> scenery : legacySceneryFiles.entrySet()) {
            // An offered name is skipped even if its file is gone. This is how a player's deletion
            // stays in effect.
            if (offered.contains(scenery.getKey())) continue;
            // An existing file is never replaced. Its name is still recorded as offered below,
            // even though nothing was written.
            writeFileIfAbsent(dir.resolve(scenery.getKey()), scenery.getValue());
            // The name is recorded as offered whether or not a file was written.
            offered.add(scenery.getKey());
            changed = true;
        }
        // The marker is rewritten only when a new name was added, with all names one per line. For
        // example, if fallen_logs.json is already listed, the other five names are added after it.
        if (changed) Files.writeString(marker, String.join(System.lineSeparator(), offered) + System.lineSeparator());
    }

    /**
     * Thin wrapper that makes the absent-only case read plainly at call sites.
     */
    private static void writeFileIfAbsent(Path file, String text) throws IOException {
        // overwrite is false, so a file that already exists is left as it is.
        writeFile(file, text, false);
    }

    /** Write a file when absent, or always when {@code overwrite}. */
    private static void writeFile(Path file, String text, boolean overwrite) throws IOException {
        // With overwrite true, the file is replaced even if the player edited it. With overwrite
        // false, only a missing file is created.
        if (overwrite || !Files.exists(file)) {
            // Files.writeString with no options creates the file or truncates it and replaces its
            // text, encoded as UTF-8.
            Files.writeString(file, text);
        }
    }

    /** The shipped README followed by every shipped example JSON. */
    static String readmeText() {
        // Each text block ends with a newline, so the pieces join without running into each other.
        // The result is the README followed by the six example bodies.
        return readmeMarkdown + pumpkinFeatureJson + fallenLogsJson + riversideLogsJson + riversideStumpsJson
                + waterlineLiliesJson + bedSeagrassJson;
    }

    /**
     * A self-placing example: it matches overworld biomes by tag and drops frozen ocean and three
     * snowy biomes, with chance 8. It is seeded as examples/example.json.
     */
    private static final String pumpkinFeatureJson = """
            {
              "features": ["minecraft:patch_pumpkin"],
              "tags": ["minecraft:is_overworld"],
              "exclude_tags": ["minecraft:is_frozen_ocean"],
              "exclude_biomes": ["minecraft:snowy_plains", "minecraft:snowy_taiga", "minecraft:ice_spikes"],
              "chance": 8
            }
            """;

    // Reference definitions for the dry rings: fallen logs, and log stumps. Both place nothing until a
    // style names them.

    private static final String riversideLogsJson = """
            {
              "_about": "A definition: copy it into bank_features/ and a bank style ring can place it as riverside_logs.",
              "features": ["pritavan:fallen_log_a", "pritavan:fallen_log_b"]
            }
            """;

    /**
     * Seeded as examples/riverside_stumps.json. Like riverside_logs, it names no biomes or tags,
     * so once copied to the top folder a ring reaches it by the stem riverside_stumps.
     */
    private static final String riversideStumpsJson = """
            {
              "_about": "A definition: copy it into bank_features/ and a bank style ring can place it as riverside_stumps.",
              "features": ["pritavan:fallen_log_stub_a", "pritavan:fallen_log_stub_b"]
            }
            """;

    // A definition for a WATERLINE ring: lily pads on the open surface.

    private static final String waterlineLiliesJson = """
            {
              "_about": "A definition for a WATERLINE ring: lily pads on the open surface. Copy it into bank_features/.",
              "features": ["minecraft:patch_waterlily"]
            }
            """;

    // A definition for a BED ring: sea grass on the submerged floor.

    private static final String bedSeagrassJson = """
            {
              "_about": "A definition for a BED ring: grass on the submerged floor. Copy it into bank_features/.",
              "features": ["minecraft:seagrass_river", "minecraft:seagrass_simple"]
            }
            """;

    /**
     * Seeded as examples/definition_example.json. It lists the same two fallen-log features as
     * riversideLogsJson but has no _about note.
     */
    private static final String fallenLogsJson = """
            {
              "features": ["pritavan:fallen_log_a", "pritavan:fallen_log_b"]
            }
            """;

    /**
     * Written as README.md and also used as the opening part of readmeText. It is refreshed along
     * with the other docs when the guide version changes.
     */
    private static final String readmeMarkdown = """
            # Streams Reflowing -- custom bank features

            This pass plants features on the land around water. A file here is one of two things:

            - A **definition** -- just `features` (and maybe `chance`), no biomes, no tags. It places nothing by itself.
              A bank style puts it on a ring: `"features": [{ "id": "<this file's name without .json>", "chance": 2 }]`
              inside the style's `bank`, `bed` or any other ring. See `examples/riverside_logs.json` and
              `examples/riverside_stumps.json` for dry rings, and `examples/riverside_lilies.json` (lily pads at a
              `waterline`) and `examples/riverside_seagrass.json` (a `bed`) for the wet ones, plus the bank-style
              GUIDE. This is the way to put scenery exactly where you want it. A ring names the DEFINITION, never a
              placed feature: `"id": "pritavan:fallen_log_a"` in a ring places nothing.
            - A **self-placing entry** -- `features` plus `biomes` and/or `tags`. It runs on its own wherever those
              match, as it always has. Every matching entry runs (there is no override contest like bank styles have).

            - **How often one appears**: `chance` in its file (or in the style's ring, for a definition).
            - **Where**: the ring of the style that names it, or `biomes` / `tags` / the excludes.
            - **What**: any placed feature by id. The mod's own bank pieces are available to reference --
              `pritavan:fallen_log_a` / `_b`, `fallen_log_stub_a` / `_b` (and their `_pale` driftwood
              variants), `fallen_tree_small`, `fallen_tree_acacia`, `fallen_tree_jungle_a` / `_b` -- and a structure
              you save with a structure block can be placed the same way (see the guide).

            > **Full guide** (every field, more examples, datapacks, and bank styles too): see `GUIDE.md` in this
            > folder. This file is the quick reference.

            ## How to add one
            1. Look in `examples/example.json` for the shape. 2. Copy it UP into this folder (or write your own) and
            edit it. 3. Relaunch. (Files in `examples/` are reference-only and are NOT loaded.)

            ## Where features place
            On the bank around water, bounded by your **bank scenery** setting (`bankFeatures`): 0 = nowhere,
            1 = this mod's streams, 2 = also its lakes, 3 = every water edge. Each listed feature is run AT the
            chosen column, on sturdy ground, exactly as written -- trees and big features included (you chose them).

            A definition on a style's ring follows THAT ring: `bank`, `top_bank` and extra rings plant on the dry
            land beside the water; `bed` plants on the submerged floor (water above it -- sea grass, kelp, coral);
            `waterline` plants at the open surface (water below, air above -- lily pads). Wet placements are skipped
            in biomes tagged `#pritavan:no_underwater_flora`, the same opt-out `underwaterFlora` honours.

            ## Fields
            - `features` : a POOL of PLACED-feature ids -- ONE is chosen at random per placement. Required.
            - `biomes` : exact biome ids to include.   `tags` : biome tags the biome must ALL have to include.
              (If both are empty, the file is a DEFINITION and places nothing until a bank style names it.)
            - `exclude_biomes` / `exclude_tags` : biomes/tags to drop AFTER the include -- so "all overworld but not
              frozen" is `tags: ["minecraft:is_overworld"]` + `exclude_tags: ["minecraft:is_frozen_ocean", ...]`
              (plus any snowy biomes/tags you want out).
            - `chance` : 0-100, the percent chance per sampled SITE (a few are drawn per chunk from each band,
              so density is the same along a brook and a wide river). Default 100.

            ## Shipping entries with a mod / datapack
            Put `<name>.json` files at `data/<namespace>/pritavan/bank_feature/` in any datapack or mod jar --
            they load automatically and are merged with this folder.
            """;

    /**
     * The full bank styles + bank features guide, written into the config folder as GUIDE.md.
     */
    private static final String guideText = """
            # Streams Reflowing — Bank Styles and Bank Features Guide

            This guide tells you how to change the land around your streams. It is written in
            simplified technical English. The sentences are short. Each instruction is one step.

            Streams Reflowing has two systems for the banks:

            - **Bank style** — the blocks of a channel, in rings out from the water: the bed, the
              waterline, the bank, and more rings if you want them.
            - **Bank feature** — scenery on a bank. A style can put a feature on one of its rings
              (fallen logs on the bank, for example), or a feature can place itself by biome.

            You edit both systems with JSON files. The JSON is the same for the config folder and for a
            datapack.

            ---

            ## 1. Before you start

            Obey these three rules for both systems.

            1. The mod reads the files one time, at game start.
            2. A change applies to new chunks only. The mod does not change land that exists already.
            3. After you edit a file, load the change again:
               - Config folder: stop the game. Then start the game again.
               - Datapack: run the `/reload` command, or make a new world.

            ---

            ## 2. Two ways to add a file

            You can put a bank style or a bank feature in two places. Use the place that is correct for
            your task.

            | Place | Folder | Use it for |
            |---|---|---|
            | Config folder | `config/pritavan/` on one instance | A quick change on your own game. It wins over a datapack. |
            | Datapack | `data/<namespace>/pritavan/` in a datapack or a mod | A change that you send with a modpack. |

            `<namespace>` is a name that you choose. Use only lowercase letters, numbers, and the
            `_` sign.

            ---

            ## 3. Bank styles

            A bank style paints the ground around the water in **rings**, from the water outward.

            ```
               top_bank     (a second bank ring, if you want two)
                  bank      (the cut slope beside the water)
              ~~~~~~~~~~~~  (the waterline, a strip at the water surface)
                  bed       (the floor below the water)
            ```

            ### 3.1 One unit: percent of the stream's width

            Every size in a style is a **percent of the stream's width** at that place, bank to bank.
            `100` means "as wide as the stream is right here". A wide river gets wide rings. A brook
            gets narrow rings. The same file does both.

            Two rules:

            - A ring whose size is not zero is never thinner than **one block**. A brook keeps its waterline.
            - A pattern is never finer than **two blocks**. Blobs on a brook are small specks.

            A lake or sea shore counts as a stream **32 blocks wide**. It is painted under the water only
            (the bed and the waterline).

            ### 3.2 Where the file goes

            - **Config folder:** `config/pritavan/bank_styles/`
              At the first game start, the mod makes this folder. It puts a `README.md` file and an
              `examples/` folder in it. The `examples/` folder has one small, complete style for each
              technique in this guide (see 3.11). The top folder is empty at the start.

              To change a style, do these steps:
              1. Copy a file from the `examples/` folder to the top folder, or write your own.
              2. Edit the copy in the top folder.

              The mod loads the top-level files only. It does not load the `examples/` folder.

              You do not need the mod's own files to change a biome: a style you write wins over the
              shipped one for the biomes it names. 3.2 lists what each biome uses now.

            - **Datapack:** `data/<namespace>/pritavan/bank_style/<name>.json`
              To replace a default style, use the same file name as the default.

            ### 3.3 The rings

            Each ring is a block, a list of blocks, or an object (see 3.5). The rings sit side by side,
            from the water outward. A later ring does not paint over an earlier one.

            This is one bank, cut through. The water is on the left.

            ```
                                   water surface
                                        |   above (up the bank)
                ~~~~~~~~~~~~~~~~~~~~~~~~+~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
                                        |   below (under the water)
                     bed                |  bank      | top_bank | rings...
                (the floor under water) |<-------- the cut -------->|
            ```

            **Sizes are measured in two different ways.** Both are a percent of the stream's width.

            | Ring | What it covers | How its size is measured | Default |
            |---|---|---|---|
            | `bed` | the floor under the water | no size: everything below the waterline strip | — |
            | `waterline` | a band hugging the water surface | UP and DOWN from the surface: `below` under it, `above` onto the bank | `below` 10, `above` 0 |
            | `bank` | the cut slope beside the water | OUTWARD from the water's edge | `reach` 100, or 50 with a `top_bank` |
            | `top_bank` | a second band, further out | OUTWARD from where `bank` stopped | `reach` the rest of the cut |
            | `rings: [ ... ]` | any number of further bands | OUTWARD from where the last one stopped | `reach` required |

            **The reaches add up.** A `reach` is the width of that band, not its distance from the water.
            A `bank` of 50 with a `top_bank` of 30 means: bank from 0 to 50, top_bank from 50 to 80.

            **The cut is the budget.** A stream cuts the ground on each side as wide as the stream itself,
            never less than 5 blocks. `bank`, `top_bank` and `rings` share that cut.

            - You do not have to reach 100. Stop early and the rest of the cut keeps what the carve left.
            - Go past 100 and the extra paints nothing: there is no cut ground out there.
            - Write no sizes at all and the defaults fill the cut for you.

            `bed`, `waterline` and `bank` are always there. If you leave one out, it takes gravel,
            coarse dirt, or the column's own material. A `top_bank` or extra ring you leave out is simply
            not there.

            Two blocks have a special meaning in any ring:

            - `pritavan:chameleon` — the column's own material: dirt under grass, sandstone under
              sand, terracotta in badlands.
            - `minecraft:air` — leave that share of the ring as it was.

            `bed`'s and `waterline`'s `features` (3.7) plant IN the water, not beside it: `bed` on the
            submerged floor, `waterline` at the open surface. `bank`, `top_bank` and any extra ring still
            plant on dry land, exactly as before.

            ### 3.4 The style fields

            | Field | Type | Default | Function |
            |---|---|---|---|
            | `biomes` | list of ids | none | Use this style in these exact biomes. |
            | `tags` | list of tags | none | Use this style in a biome that has ALL of these tags. |
            | `exclude_biomes` | list of ids | none | Never use this style in these exact biomes. |
            | `exclude_tags` | list of tags | none | Never use this style in a biome that has ANY of these tags. |
            | `star` | true or false | false | This style beats every unstarred style at its level (see 3.8). |
            | `enabled` | true or false | true | Set `false` to leave the carved land raw here. |
            | `cohesion` | 0.0 to 1.0 | inferred | How firmly the banks hold. 0 = loose sand or gravel: streams there spread wide and shallow and can form bars. 1 = clay or roots: narrow, deep, no bars. Leave it out and the mod infers it from the biome tags. |
            | `bed`, `waterline`, `bank`, `top_bank` | block, list, or ring object | see 3.3 | The rings. |
            | `rings` | list of ring objects | none | More rings outward. Each needs `reach`. |
            | `_about` (or any field that starts with `_`) | anything | none | A note for people. The mod ignores it. |

            Write tags without `#`. Write `"minecraft:is_forest"`, not `"#minecraft:is_forest"`. A tag
            with `#` stops the file from loading.

            ### 3.5 A ring as an object

            A bare block or list is the short form. The object form adds more:

            ```json
            "bank": {
              "reach": 50,
              "block": ["minecraft:cobblestone", "pritavan:chameleon"],
              "pattern": "blobs",
              "scale": 30,
              "edge_noise": 0.3,
              "overrides": [ ... ],
              "features": [ ... ]
            }
            ```

            | Field | Default | Function |
            |---|---|---|
            | `block` | required | One block, or a list of blocks mixed by `pattern`. |
            | `reach`, `above`, `below` | see 3.3 | The ring's size, in percent of the stream's width. |
            | `pattern` | `blobs` | How a list is mixed: `blobs` (patches), `bands` (stripes along the stream), `speckle` (a random pick per column). |
            | `scale` | `30` | The patch size or the stripe width, in percent of the stream's width. |
            | `edge_noise` | `0.3` | How softly the ring's outer edge blends into the next ring. 0 = a sharp line. 1 = very soft. |
            | `overrides` | none | Swap the ring's blocks where the stream is a certain way (3.6). |
            | `features` | none | Scenery placed in this ring (3.7). |

            A list is divided into equal shares, one share for each block. Repeat a block for more
            shares. `["minecraft:mud", "minecraft:air", "minecraft:air"]` paints one third with mud and
            leaves two thirds natural.

            ### 3.6 Overrides: where the stream is a certain way

            An override is a sticker on the ring. `when` names stream properties with a comparison.
            `fade` says how softly the sticker comes in. The mod tries the overrides top to bottom. The
            first one whose roll succeeds paints the column. If none does, the ring's own block paints it.

            ```json
            "overrides": [
              { "when": { "slope": "> 0.5" }, "fade": 0.1, "block": "minecraft:stone" },
              { "when": { "bend": "> 0.3", "side": "inner" }, "block": "minecraft:gravel" },
              { "when": { "to_mouth": "< 0.2", "width": "> 0.4" }, "block": ["minecraft:sand", "minecraft:gravel"], "scale": 60 }
            ]
            ```

            | Field | Default | Function |
            |---|---|---|
            | `when` | required | Properties and comparisons. All must hold. Comparisons: `"> 0.3"`, `">= 0.3"`, `"< 0.3"`, `"<= 0.3"`. |
            | `fade` | `0.1` | At the threshold the override claims half the columns. `fade` past it, all of them. |
            | `block` | required | The sticker's block or list. |
            | `pattern`, `scale` | the ring's | As for a ring. |

            Every property runs from 0 to 1:

            | Property | 0 | 1 | Anchors |
            |---|---|---|---|
            | `slope` | flat | a sheer drop | 0.05 gentle, 0.2 brisk, 0.5 steep |
            | `width` | a 1-block brook | a 32-block river | 0.25 = 8 blocks |
            | `speed` | still | the fastest the mod models | |
            | `bend` | straight | a hairpin | 0.2 = a clear curve |
            | `side` | | | `"inner"` (the inside of the bend, where deposits form) or `"outer"` (the cut bank) |
            | `to_mouth` | at the outlet | 16 stream widths upstream or further | 0.2 = the last few widths before the sea or lake |
            | `to_junction` | at a confluence | 16 widths from any | |
            | `flat_run` | just steepened | a long flat, settled reach | what braids and bars follow |

            ### 3.7 Features on a ring

            ```json
            "features": [
              { "id": "riverside_logs", "chance": 2 },
              { "id": "mypack:mossy_boulder", "chance": 1 }
            ]
            ```

            `id` names a bank feature **definition**: a file in `config/pritavan/bank_features/`
            by its name without `.json`, or a datapack entry as `namespace:name`. It does not name a placed
            feature directly. `"id": "pritavan:fallen_log_a"` places nothing, because no definition
            has that name. Make a definition that lists the placed features, then name the definition.

            `chance` is the percent of the sampled sites in this ring that get one. Keep it low: 1 to 5.

            Where a feature lands depends on its ring. `bank`, `top_bank` and any extra ring plant on dry
            land beside the water, as always. `bed` plants ON the submerged floor, water directly above —
            sea grass, kelp, coral and the like. `waterline` plants AT the open water's surface, water
            directly below and air above — a lily pad is the obvious case. One limit: a `bed` or `waterline`
            feature never appears in a biome tagged `#pritavan:no_underwater_flora` (frozen and dry
            biomes by default), the same opt-out the `underwaterFlora` setting honours. A feature that
            cannot survive where its ring puts it is skipped quietly, never a crash.

            The `bank_features/examples/` folder has four definitions to start from: `riverside_logs.json`
            (fallen logs) and `riverside_stumps.json` (log stumps) for the dry rings, `riverside_lilies.json`
            (lily pads) for a `waterline` ring and `riverside_seagrass.json` for a `bed` ring. Copy them into
            `bank_features/`. Then `{ "id": "riverside_logs", "chance": 3 }` works in any ring.
            See section 4 for the feature files.

            ### 3.8 Which style the mod uses

            For each column of a stream, the mod uses one style only.

            1. An exact biome match (`biomes`) wins over all tag matches. Both win over a style with no
               `biomes` and no `tags`.
            2. At each of those levels, a **starred** style (`"star": true`) wins over every unstarred
               style, whatever their tags.
            3. Then a config-folder style wins over a datapack style. Among tag styles, the style with
               the most matching tags wins. A tag style matches only if the biome has EVERY tag in the list.
            4. `exclude_biomes` and `exclude_tags` are a block list. The mod does not use a style for a
               biome on its exclude list. The mod then uses the next style.

            To write "all overworld biomes but not frozen biomes", do this:

            ```json
            { "tags": ["minecraft:is_overworld"], "exclude_tags": ["minecraft:is_frozen"] }
            ```

            ### 3.9 Bank style examples

            **The smallest useful style:**
            ```json
            { "biomes": ["minecraft:plains"], "bed": "minecraft:mud", "waterline": "minecraft:mud", "bank": "pritavan:chameleon" }
            ```

            **Stone mountain streams, but not when frozen. Skin the bed and the waterline. Keep the bank
            natural:**
            ```json
            {
              "tags": ["minecraft:is_mountain"],
              "exclude_tags": ["minecraft:is_frozen"],
              "bed": "minecraft:stone",
              "waterline": "minecraft:gravel",
              "bank": "minecraft:air"
            }
            ```

            **Leave the swamp streams raw:**
            ```json
            { "biomes": ["minecraft:swamp"], "enabled": false }
            ```

            **Everything at once:**
            ```json
            {
              "tags": ["minecraft:is_mountain"],
              "exclude_biomes": ["minecraft:stony_peaks"],
              "star": true,
              "cohesion": 0.8,
              "bed": ["minecraft:gravel", "minecraft:stone"],
              "waterline": { "above": 5, "below": 15, "block": "minecraft:mossy_cobblestone", "edge_noise": 0.35 },
              "bank": {
                "reach": 50,
                "block": ["minecraft:cobblestone", "pritavan:chameleon"],
                "pattern": "blobs", "scale": 30, "edge_noise": 0.3,
                "overrides": [
                  { "when": { "slope": "> 0.5" }, "fade": 0.1, "block": "minecraft:stone" },
                  { "when": { "bend": "> 0.3", "side": "inner" }, "block": "minecraft:gravel" }
                ],
                "features": [ { "id": "riverside_logs", "chance": 2 } ]
              },
              "top_bank": { "reach": 30, "block": ["pritavan:chameleon", "minecraft:air"], "edge_noise": 0.5 },
              "rings": [
                { "reach": 20, "block": ["minecraft:coarse_dirt", "minecraft:air", "minecraft:air"], "pattern": "speckle" }
              ]
            }
            ```

            ### 3.10 Old files

            A style written for version 2.13 or earlier works unchanged. Its fields mean the same rings:

            | Old field | Now means |
            |---|---|
            | `bed` / `waterline` / `bank` as a block or list | the same ring, `speckle` pattern, with every old default |
            | `waterline_below` / `waterline_above` (blocks) | the waterline's `below` / `above`, still counted in blocks |
            | `underwater_noise` / `above_water_noise` | `edge_noise` of the bed ring and of the waterline ring |
            | `bed_enabled` / `waterline_enabled` / `bank_enabled: false` | that ring painted as `minecraft:air` |
            | `point_bar` | an override on the bed for the inside of bends |

            If a file gives a ring as an object AND the old fields for it, the object wins.

            ### 3.11 Worked examples: one file per technique

            The folder `config/pritavan/bank_styles/examples/` has one small, complete style for
            each technique. Each file explains itself in its `_about` field. To try one, copy it to
            `config/pritavan/bank_styles/`. Then start the game again and make a new world.

            | File | Technique | What to look for |
            |---|---|---|
            | `01_smallest.json` | The smallest complete style | Mud streams in mangrove swamps. |
            | `02_rings_and_sizes.json` | Every ring and its size | Four bands of blocks out from the water in meadows. |
            | `03_patterns_and_mixes.json` | `blobs`, `bands`, `speckle`, `scale`, `edge_noise`, weighted lists, `air` | Striped terracotta banks in the badlands. |
            | `04_overrides.json` | All eight stream properties, the comparisons, `fade`, order | Sand inside bends, stone on steep reaches, mud on long flats in old-growth taiga. |
            | `05_scenery_on_rings.json` | Features on rings | Fallen logs on dark forest banks. Needs the two definitions (3.7). |
            | `06_matching_and_priority.json` | `biomes` and `tags` together, excludes, `star`, `cohesion` | Jungle streams, vanilla and modded, but not bamboo jungle. |
            | `07_leave_raw.json` | `enabled: false` | Unpainted streams in mushroom fields. |
            | `08_everything.json` | Every field there is: targeting, all five ring kinds, all three patterns, all eight stream properties, scenery under the water, at the surface and on land | Windswept hills and mountain streams: striped banks, gravel beds with sand inside the bends, lily pads and seagrass, logs and stumps. Needs the four definitions (3.7). |
            | `09_old_2_13_format.json` | The old format | A 2.13 river style that still loads. |

            Some things to know:

            - An example for a biome that already has a style of its own replaces that style. A copied
              example is a config file, and a config file wins over the mod's own style at the same level.
            - A tag example paints only the biomes that no style names by name. The mod's own styles name
              many vanilla biomes by name. To take one over, add it to `biomes`.
            - The examples use vanilla blocks and biomes, so they load on every Minecraft version the mod
              supports.

            ---

            ## 4. Bank features

            A bank feature file is one of two things.

            - A **definition**: only `features` (and maybe `chance`). It places nothing by itself. A bank
              style puts it on a ring with `"features": [{ "id": "< file name without .json>", "chance": 2 }]`.
              This is the way to put scenery exactly where you want it.
            - A **self-placing entry**: `features` plus `biomes` and/or `tags`. It runs on its own wherever
              those match. Every matching entry runs. There is no selection contest.

            ### 4.1 Where the file goes

            - **Config folder:** `config/pritavan/bank_features/`
              At the first game start, the mod puts a `README.md` file and an `examples/` folder here.
              Copy an example to the top folder. Then edit it. The mod loads the top-level files only.

            - **Datapack:** `data/<namespace>/pritavan/bank_feature/<name>.json`
              A style names a datapack entry as `namespace:name`.

            ### 4.2 The fields

            | Field | Type | Default | Function |
            |---|---|---|---|
            | `features` | list of ids | none (required) | The placed features. ONE of them is chosen per placement. |
            | `biomes` | list of ids | none | Run this entry on its own in these exact biomes. |
            | `tags` | list of tags | none | Run this entry on its own in a biome that has ALL of these tags. |
            | `exclude_biomes` | list of ids | none | Never run this entry in these exact biomes. |
            | `exclude_tags` | list of tags | none | Never run this entry in a biome that has ANY of these tags. |
            | `chance` | 0 to 100 | 100 | The chance, in percent, per sampled bank site. A style's ring can give its own `chance` instead. |

            If you give no `biomes` and no `tags`, the file is a definition. It places nothing until a
            style names it.

            ### 4.3 Which sites get a feature

            The mod samples a few sites on each bank per chunk. At a site:

            1. The site's style is found, and the ring the site is in. Each feature on that ring rolls
               its `chance`. The first hit places, and the site is done.
            2. Otherwise each self-placing entry that includes the biome (and does not exclude it) rolls
               its `chance`. The first hit places.

            **Warning:** The mod puts each feature on the bank as it is. The mod checks for solid ground
            below only, so nothing floats. A tree feature makes trees at the water. Use small features
            for the bank, unless you want trees at the water.

            ### 4.4 Bank feature examples

            **A definition, placed by a style (see 3.7).** This is `examples/riverside_logs.json`. Copy it
            to `bank_features/riverside_logs.json`, and a style ring names it as `riverside_logs`:
            ```json
            { "features": ["pritavan:fallen_log_a", "pritavan:fallen_log_b"] }
            ```

            **Another definition,** `examples/riverside_stumps.json`:
            ```json
            { "features": ["pritavan:fallen_log_stub_a", "pritavan:fallen_log_stub_b"] }
            ```

            The mod's own pieces you can list in a definition: `pritavan:fallen_log_a` and `_b`,
            `fallen_log_stub_a` and `_b`, the `_pale` driftwood version of each of those four,
            `fallen_tree_small`, `fallen_tree_acacia`, and `fallen_tree_jungle_a` and `_b`.

            **Reeds and bushes on overworld banks on their own, but not in frozen biomes:**
            ```json
            {
              "features": ["minecraft:patch_sugar_cane", "minecraft:patch_berry_bush"],
              "tags": ["minecraft:is_overworld"],
              "exclude_tags": ["minecraft:is_frozen"],
              "chance": 30
            }
            ```

            ---

            ## 5. Config toggles

            These options are in the main config file:

            - NeoForge and Forge: `config/pritavan-common.toml`
            - Fabric: `config/pritavan.properties`

            | Option | Values | Default | Function |
            |---|---|---|---|
            | `customBanks` | true or false | true | The main switch for bank styles. Set `false` to show raw carved land. |
            | `allWaterBanks` | 0, 1, 2 | 1 | Bank styles on other water too: `0` this mod's streams and lakes only, `1` also vanilla rivers, lakes and ponds, `2` also ocean shores. |
            | `bankFeatures` | 0 to 3 | 3 | Where bank features may appear: `0` nowhere, `1` this mod's streams, `2` streams and its lakes, `3` every water edge. |

            ---

            ## 6. How to make a datapack

            Do these steps to make a datapack for your bank files.

            1. Make a folder for the datapack. Use any name.
            2. Make a `pack.mcmeta` file in that folder. Put this text in it:

            ```json
            {
              "pack": {
                "pack_format": 48,
                "description": "My custom stream banks"
              }
            }
            ```

            3. Set the correct `pack_format` number for your Minecraft version:

            | Minecraft version | `pack_format` |
            |---|---|
            | 1.20.1 | 15 |
            | 1.21 / 1.21.1 | 48 |

               The number is different for each Minecraft version, and it changes often. For a version
               that is not in the table, search online for its data pack format number.

               **Note:** Minecraft shows a warning for a wrong `pack_format`, but it loads the datapack in
               most cases. The bank files still work.

            4. Make the folders for your files:
               - Bank styles: `data/<namespace>/pritavan/bank_style/`
               - Bank features: `data/<namespace>/pritavan/bank_feature/`
            5. Put your JSON files in the correct folder.
            6. Put the datapack folder in a world:
               - Put it in the `datapacks/` folder of the world save. Then run `/reload`, or make a new
                 world.
            7. To use the datapack in all worlds, use a global-datapack mod.

            ---

            ## 7. Quick reference

            | Task | Action |
            |---|---|
            | Change the bank blocks in one biome | Make a bank style with `biomes` or `tags` and `bed`/`waterline`/`bank`. |
            | Two bank zones | Add `top_bank`. `bank` takes the inner half of the cut, `top_bank` the rest. |
            | Patches instead of a random mix | A list of blocks is patches already. Set `scale` for the patch size. |
            | Stripes along the stream | `"pattern": "bands"` on the ring. |
            | Rock on steep reaches, sand near the mouth | An `overrides` entry with `"when": { "slope": "> 0.5" }` or `{ "to_mouth": "< 0.2" }`. |
            | Gravel on the inside of bends | `"when": { "bend": "> 0.2", "side": "inner" }`. |
            | Make one style always win in its biomes | `"star": true`. |
            | Leave one biome's stream raw | `{ "biomes": [...], "enabled": false }`. |
            | Keep the bank natural, skin the bed | `"bank": "minecraft:air"`. |
            | Put scenery on a ring | A feature definition file, named in the ring's `features`. |
            | Send it with a modpack | Put the JSON in `data/<namespace>/pritavan/bank_style` or `bank_feature`. |
            | See a technique working | Copy a file from `bank_styles/examples/` (3.11). |
            | Keep notes in a file | Any field that starts with `_`, for example `"_about"`. |

            """;

}
