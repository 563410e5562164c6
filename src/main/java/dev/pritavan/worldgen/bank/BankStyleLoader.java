/*
 * Loads user-written bank style overrides from a `pritavan/bank_styles` folder under the platform
 * config directory, and keeps that folder stocked with a README, a guide and worked examples taken
 * from the classpath. A call to `configStyles()` runs `loadConfigStyles()` once and caches the
 * list. That load first seeds the folder, then parses each top-level `.json` file in sorted order
 * through `BankStyle.CODEC`, skipping and logging any file that fails. Seeding happens at most
 * once per session. It rewrites every seeded file when the `.guide_version` stamp differs from
 * `guideVersion()`, a CRC32 over all shipped doc text; otherwise it only fills in missing files.
 * It then deletes example files left over from older layouts.
 */
package dev.pritavan.worldgen.bank;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pritavan.Constants;
import dev.pritavan.platform.Services;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * Config-folder bank style overrides, read from {@code config/pritavan/bank_styles/}.
 * Also seeds that folder with a README, a guide and the worked examples, refreshed whenever the
 * shipped docs change.
 */
public final class BankStyleLoader {

    /** The shipped default style filenames, the fallback when the bundled dir can't be enumerated. */
    private static final String[] DEFAULT_BANK_FILES = {
            "badlands.json", "beach.json", "caldera.json", "cherry_grove.json",
            "climate_dry.json", "climate_sandy.json", "climate_snowy.json", "climate_wet.json",
            "dark_forest.json", "deciduous.json", "default.json", "desert.json", "forest.json",
            "frozen_river.json", "hills_clay.json", "hills_clay_c.json", "jungle.json",
            "mangrove_swamp.json", "meadow.json", "mountain.json", "mushroom_fields.json",
            "ocean.json", "ocean_c.json", "ocean_cold.json", "ocean_deep.json", "ocean_frozen.json",
            "ocean_warm.json", "plains.json", "plains_c.json", "river.json", "river_c.json",
            "savanna.json", "snowy.json", "snowy_beach.json", "still_life_rivers.json",
            "still_life_temperate_beach.json", "still_life_wooded_prairie.json",
            "still_life_xeric_shrubland.json", "stony_peaks.json", "stony_shore.json",
            "swamp.json", "swamp_c.json", "taiga.json", "taiga_c.json",
            "terralith_painted_mountains.json", "terralith_tropical_jungle.json", "windswept.json"};

    /** Version line of the seeded docs; stamped as {@code <VERSION> <hash>} in {@code .guide_version}. */
    private static final String VERSION = "2.14.0";

    /** Classpath directory holding the worked bank-style examples. */
    private static final String EXAMPLES_RESOURCE_PATH = "/pritavan/bank_style_examples/";

    /** One file per technique; seeded into {@code examples/} and included in the guide-version hash. */
    private static final String[] EXAMPLE_FILES = {
            "01_smallest.json",
            "02_rings_and_sizes.json",
            "03_patterns_and_mixes.json",
            "04_overrides.json",
            "05_scenery_on_rings.json",
            "06_matching_and_priority.json",
            "07_leave_raw.json",
            "08_everything.json",
            "09_old_2_13_format.json",
    };

    /** Cached result of {@link #guideVersion()}. */
    private static volatile String guideVersionCache;

    /** Classpath directory of the bundled default bank styles. */
    private static final String BUNDLED_STYLES_PATH = "/data/pritavan/pritavan/bank_style/";

    /** The version plus a CRC32 over every shipped doc and example, computed once and cached. */
    public static String guideVersion() {
        // Reads the volatile field once into a local, so the null check and the returned value are
        // the same string. Two racing threads can both compute the digest; each stores and returns
        // the one it built.
        String cached = guideVersionCache;
        if (cached == null) {
            // CRC32 gives an unsigned 32-bit checksum that is cheap to compute. It is enough to
            // notice that any shipped text changed; it is not meant to tell versions apart in any
            // stronger sense.
            var crc = new CRC32();
            // Fixed order, no separators: a content edit in ANY shipped doc file changes the digest.
            crc.update(README_TEXT.getBytes(StandardCharsets.UTF_8));
            // README_TEXT and GUIDE are constant text blocks. Using them here, above their
            // declarations, does not depend on the order of static initialisation.
            crc.update(GUIDE.getBytes(StandardCharsets.UTF_8));
            // Folds in the bank feature README from the other loader. A change to that text also
            // changes this stamp, which rewrites this folder's seeded files.
            crc.update(BankFeatureLoader.readmeText().getBytes(StandardCharsets.UTF_8));
            for (String filename : EXAMPLE_FILES) {
                // Reads each example in the fixed EXAMPLE_FILES order. Reordering that array
                // changes the digest even when no content changed.
                String content = readBundledResource(EXAMPLES_RESOURCE_PATH + filename);
                // A missing or unreadable example returns null (already logged) and is left out of
                // the digest rather than failing the whole computation.
                if (content != null) crc.update(content.getBytes(StandardCharsets.UTF_8));
            }
            // getValue() is in the range 0 to 2^32-1, and toHexString writes it without leading
            // zeros. For example, a value of 305419896 gives VERSION, a space, then `12345678`.
            // seedConfigFolder compares this exact string, trimmed, against the stamp file.
            cached = VERSION + " " + Long.toHexString(crc.getValue());
            // Published through the volatile field, so other threads see the finished string,
            // never a partial one.
            guideVersionCache = cached;
        }
        return cached;
    }

    /** Enumerate the bundled default style files (works from a jar and from a directory), sorted;
     *  falls back to {@link #DEFAULT_BANK_FILES} when the listing fails or is empty. */
    private static List<String> listBundledStyleFiles() {
        // Any failure in this lookup falls through to the fixed list: a bad URI, an unopenable jar
        // file system or an unreadable directory. Callers therefore always get a name list.
        try {
            // A directory lookup through the class's resource loader. It returns null when the
            // path is absent, for example when the data folder is not on the classpath.
            URL dirUrl = BankStyleLoader.class.getResource(BUNDLED_STYLES_PATH);
            if (dirUrl != null) {
                // toURI can throw URISyntaxException, which the outer catch turns into the
                // fallback list.
                URI dirUri = dirUrl.toURI();
                Path dirPath;
                // A resource inside a jar has a `jar:` URI. It can only be listed through a zip
                // file system opened for that jar, not through `Path.of`.
                if ("jar".equals(dirUri.getScheme())) {
                    FileSystem fs;
                    try {
                        // Reuses a file system already opened for this jar, since opening a second
                        // one for the same URI fails with FileSystemAlreadyExistsException.
                        fs = FileSystems.getFileSystem(dirUri);
                    } catch (FileSystemNotFoundException e) {
                        // Opens the jar file system with no extra settings. It is not closed here,
                        // so the next call finds it again through getFileSystem.
                        fs = FileSystems.newFileSystem(dirUri, Map.of());
                    }
                    // Inside the jar file system, the absolute classpath path is also the path
                    // from the jar's root.
                    dirPath = fs.getPath(BUNDLED_STYLES_PATH);
                } else {
                    // Running from an exploded directory, for example a development run, gives a
                    // `file:` URI that maps straight to a path.
                    dirPath = Path.of(dirUri);
                }
                // Holds bare file names only, so the caller can resolve each name against its own
                // directory.
                List<String> names = new ArrayList<>();
                // Files.list is not recursive, and its stream holds an open directory handle;
                // try-with-resources closes it.
                try (Stream<Path> stream = Files.list(dirPath)) {
                    // Keeps `.json` names only and sorts them, so the retired-example pass deletes
                    // in a stable order.
                    stream.map(p -> p.getFileName().toString())
                            .filter(n -> n.endsWith(".json"))
                            .sorted()
                            .forEach(names::add);
                }
                // An empty listing also falls back, because an empty directory most likely means
                // the resources were not packaged where expected.
                if (!names.isEmpty()) return names;
            }
        } catch (Exception ignored) {
            // fall through to the hardcoded list
        }
        // List.of returns an immutable list of the hardcoded names.
        return List.of(DEFAULT_BANK_FILES);
    }

    /**
     * Only static methods and state; the private constructor stops instantiation.
     */
    private BankStyleLoader() {}

    /**
     * Null until the first configStyles() call. It is volatile so the double-checked read in
     * configStyles() sees a fully built list.
     */
    private static volatile List<BankStyle> configStyleCache;

    /** Seed the config folder with the README, the guide and the worked examples. */
    public static void seed() {
        // Calling seed() and later configStyles() seeds only once, because seedConfigFolder
        // returns early after its first run in a session.
        seedConfigFolder(configStylesDir());
    }

    /** The config-folder overrides, parsed once and cached. */
    public static List<BankStyle> configStyles() {
        // Fast path: once the list is cached, readers take no lock.
        List<BankStyle> cached = configStyleCache;
        if (cached != null) return cached;
        // Locks on the class object, the same monitor that static synchronized seedConfigFolder
        // uses, so loading and seeding never overlap.
        synchronized (BankStyleLoader.class) {
            // Re-checked under the lock: a thread that waited here finds the list another thread
            // just loaded and does not parse the folder a second time.
            if (configStyleCache != null) return configStyleCache;
            // The list is cached even when empty or partly failed. A later fix to a file needs a
            // restart to be picked up.
            configStyleCache = loadConfigStyles();
            return configStyleCache;
        }
    }

    /**
     * This resolves to <configDir>/pritavan/bank_styles; seeding and loading both use this
     * path.
     */
    private static Path configStylesDir() {
        // Resolves to `<configDir>/pritavan/bank_styles`.
        return Services.PLATFORM.configDir().resolve("pritavan").resolve("bank_styles");
    }

    /**
     * Returns the styles in file-name order. A file that does not read or parse is logged and
     * skipped, so one bad file never hides the others.
     */
    private static List<BankStyle> loadConfigStyles() {
        Path dir = configStylesDir();
        // Seeds before listing, so on a first launch the folder exists and Files.list does not
        // fail on a missing directory.
        seedConfigFolder(dir);
        List<BankStyle> parsed = new ArrayList<>();
        // Lists the top level only. The `examples/` subfolder is a directory without a `.json`
        // name and is never opened, so copies there stay inactive.
        try (Stream<Path> stream = Files.list(dir)) {
            // README.md, GUIDE.md and `.guide_version` fail this suffix test. Sorting by path
            // gives a stable order, for example `a_river.json` before `b_river.json` in the
            // result.
            stream.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .forEach(p -> {
                        try {
                            // Files.readString decodes as UTF-8. A malformed file makes
                            // parseString throw, and the catch below turns that into a warning for
                            // that file only.
                            JsonElement raw = JsonParser.parseString(Files.readString(p));
                            // The codec decodes the JSON tree into a BankStyle. It reports a
                            // failure in the DataResult instead of throwing.
                            DataResult<BankStyle> result = BankStyle.CODEC.parse(JsonOps.INSTANCE, raw);
                            // result() is present only on a successful decode. A file the codec
                            // rejects goes to the warning branch and adds nothing.
                            if (result.result().isPresent()) {
                                parsed.add(result.result().get());
                            } else {
                                // error() holds the codec's own message for the first problem it
                                // found. "unknown error" is used only when neither a result nor an
                                // error is present.
                                Constants.LOG.warn("Stream bank override {} failed to parse: {}",
                                        p.getFileName(),
                                        result.error().map(error -> error.message()).orElse("unknown error"));
                            }
                        } catch (Exception e) {
                            // Catches Exception, not only IOException, so syntax errors from the
                            // JSON parser and codec failures both stay per-file.
                            Constants.LOG.warn("Failed to read stream bank override {}", p, e);
                        }
                    });
        } catch (IOException e) {
            // If the folder cannot be listed, the method still returns. The list is then empty, or
            // holds what was parsed before the failure.
            Constants.LOG.warn("Failed to list stream bank overrides in {}", dir, e);
        }
        // Logs only when something loaded, so an untouched config folder adds nothing to the log.
        if (!parsed.isEmpty()) {
            Constants.LOG.info("Loaded {} stream bank override(s) from {}", parsed.size(), dir);
        }
        // The caller caches this list as it is, and it is shared by every later configStyles()
        // call.
        return parsed;
    }

    // Whether the folder has already been seeded this session.
    private static boolean seeded;

    /** Seed the config folder and its examples/ subfolder. A changed guide version rewrites every
     *  seeded file; otherwise only missing files are written. */
    private static synchronized void seedConfigFolder(Path dir) {
        // The first caller in a session does the work, whether it came from seed() or from
        // loading; every later call returns at once.
        if (seeded) return;
        // Set before the file work, so an IOException below still counts as this session's one
        // attempt. The stamp written last makes the next launch try again.
        seeded = true;
        try {
            // createDirectories also creates missing parents and does nothing when the folder
            // already exists.
            Files.createDirectories(dir);
            Path stampFile = dir.resolve(".guide_version");
            // Refreshes when the stamp file is missing, as on a first launch, or holds a different
            // version. Both sides come from guideVersion(), and trim removes the line separator
            // written with the stamp, so an unchanged stamp compares equal.
            boolean refresh = !Files.exists(stampFile)
                    || !guideVersion().equals(Files.readString(stampFile).trim());
            // Without a refresh, a README the user edited is kept; with a refresh, it is
            // overwritten with the shipped text.
            writeFileIfAllowed(dir.resolve("README.md"), README_TEXT, refresh);
            // NOT a *.json name, so loadConfigStyles never parses the guide.
            writeFileIfAllowed(dir.resolve("GUIDE.md"), GUIDE, refresh);
            // Worked examples go into a subfolder, so they cannot become active overrides by
            // accident.
            Path examplesDir = dir.resolve("examples");
            Files.createDirectories(examplesDir);
            for (String name : EXAMPLE_FILES) {
                // Each example is read again from the classpath. guideVersion() read them as well,
                // for the digest.
                String content = readBundledResource(EXAMPLES_RESOURCE_PATH + name);
                // A missing bundled example is skipped rather than written as an empty file.
                if (content != null) writeFileIfAllowed(examplesDir.resolve(name), content, refresh);
            }
            // Runs on every seed, refresh or not, so leftovers from older layouts are removed even
            // when the stamp already matches.
            removeRetiredExamples(examplesDir);
            // Stamp last, so a failed seed retries on the next launch.
            if (refresh) Files.writeString(stampFile, guideVersion() + System.lineSeparator());
        } catch (IOException e) {
            // Any IOException ends this seed attempt after the files already written. The stamp
            // file then keeps its old value.
            Constants.LOG.warn("Failed to seed stream bank config in {}", dir, e);
        }
    }

    /**
     * Deletes seeded files that the current layout no longer ships, then the `techniques/` folder
     * if that leaves it empty.
     */
    private static void removeRetiredExamples(Path examplesDir) {
        // Copies of the bundled default styles in the examples folder.
        for (String name : listBundledStyleFiles()) {
            // Each deletion handles its own failure, so one locked file does not stop the rest.
            deleteRetiredExample(examplesDir.resolve(name));
        }

        // The older seeded technique files in the non-loaded techniques/ subfolder.
        Path techniquesDir = examplesDir.resolve("techniques");
        // An early return when the old subfolder was never created, or was already pruned on an
        // earlier launch.
        if (!Files.isDirectory(techniquesDir)) return;
        // Deletes only names from the current example list. Any other file the user left in
        // `techniques/` stays, and so does the folder.
        for (String name : EXAMPLE_FILES) deleteRetiredExample(techniquesDir.resolve(name));
        // Prune the folder only if this pass left it empty.
        try (Stream<Path> stream = Files.list(techniquesDir)) {
            // findAny reads at most one entry, so the emptiness check costs one directory read.
            // The folder is deleted only when nothing is left in it, which a non-empty directory
            // delete would refuse anyway.
            if (stream.findAny().isEmpty()) deleteRetiredExample(techniquesDir);
        } catch (IOException ignored) {}
    }

    /**
     * Deletes a single file or an empty folder. deleteIfExists treats an absent path as success,
     * so repeated launches do not log anything.
     */
    private static void deleteRetiredExample(Path retired) {
        try {
            Files.deleteIfExists(retired);
        } catch (IOException e) {
            // A failed delete is logged at debug level only and seeding continues; the same
            // deletion is tried again on the next seed.
            Constants.LOG.debug("Could not remove the retired example {}", retired);
        }
    }

    /** Read a bundled classpath resource as UTF-8, or null on failure. */
    private static String readBundledResource(String path) {
        // getResourceAsStream with an absolute path (leading `/`) looks it up from the classpath
        // root. try-with-resources closes the stream on every path, including the null one.
        try (InputStream in = BankStyleLoader.class.getResourceAsStream(path)) {
            // A null stream means the resource is not on the classpath. The caller then gets null
            // too and skips that file.
            if (in == null) {
                Constants.LOG.warn("Bundled bank style {} not found on the classpath", path);
                return null;
            }
            // Reads the whole resource into memory and decodes it as UTF-8, matching how the
            // digest encodes text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Constants.LOG.warn("Failed to read bundled bank style {}", path, e);
            // Callers treat null as "skip this file", both for the digest and when writing
            // examples.
            return null;
        }
    }

    /** Write the file when refreshing or when it does not exist yet. */
    private static void writeFileIfAllowed(Path file, String content, boolean refresh)
            throws IOException {
        // Writes when refreshing, or when the file is absent. An existing file survives a
        // non-refresh seed even if its content differs from the shipped text. Files.writeString
        // creates or truncates the file and writes UTF-8.
        if (refresh || !Files.exists(file)) {
            Files.writeString(file, content);
        }
    }

    /**
     * Written to README.md in the config folder and hashed into guideVersion(). Any edit to this
     * text changes the stamp, which rewrites every seeded file on the next launch. The text
     * block's shared leading indentation is stripped before use.
     */
    private static final String README_TEXT = """
            # Streams Reflowing -- bank styles (config overrides)
            
            A **bank style** is the blocks a stream, river or lake shore wears, in rings out from the water:
            the bed (under water), the waterline (a strip at the surface), the bank (the cut slope beside the water),
            an optional second bank ring (`top_bank`), and any more you add.
            
            > **Full guide** (every field, patterns, overrides, features on rings, datapacks): see `GUIDE.md` in this
            > folder. This file is the quick reference.
            
            The shipped defaults are NOT in this folder -- they're built into the mod as a datapack, and any other mod
            or datapack can add to or override them. This folder is YOUR override layer, applied on top of all of that:
            anything you put here wins over a datapack style of equal specificity, so it's the final say.
            
            ## How to override
            1. Look in `examples/` -- worked styles, one technique each, with notes in every file. 2. Copy one UP
            into this folder (or write your own) and edit it. 3. Relaunch.
            
            A style you write here replaces the shipped one for the biomes it names, so you never need the shipped
            file itself; `08_everything.json` shows every field there is, and GUIDE.md 3.2 lists what each default
            biome uses.
            
            (Files in `examples/` are reference-only and are NOT loaded. Only top-level `*.json` here is active.)
            
            ## Learn by example
            `examples/` holds one small, complete style per technique, each with notes in its `_about` field
            (the mod ignores fields that start with `_`, so you can keep notes in your own files too):
            
            | File | Teaches |
            |---|---|
            | `01_smallest.json` | the smallest complete style |
            | `02_rings_and_sizes.json` | every ring, percent sizes, how the bank rings share the cut |
            | `03_patterns_and_mixes.json` | blobs, bands, speckle, patch size, soft edges, weighted lists, air |
            | `04_overrides.json` | every stream property, comparisons, fade, order, per-override patterns |
            | `05_scenery_on_rings.json` | features on rings (with the two definitions in `bank_features/examples/`) |
            | `06_matching_and_priority.json` | biomes + tags together, excludes, star, config over the mod, cohesion |
            | `07_leave_raw.json` | turning banks off for a biome |
            | `08_everything.json` | every field the format has, in one style: all eight stream properties, all three patterns, scenery in the water and on the land |
            | `09_old_2_13_format.json` | the old format, which still works |
            
            ## One unit: percent of the stream's width
            Every size is a percent of how wide the stream is right there, bank to bank. `100` = as wide as the
            stream. A ring that is not zero is never thinner than one block, so a brook keeps its waterline.
            
            ## The smallest style
            `{ "biomes": ["minecraft:plains"], "bed": "minecraft:mud", "waterline": "minecraft:mud", "bank": "pritavan:chameleon" }`
            
            A ring can be one block, a list of blocks (mixed as patches by default), or an object with more:
            `"bank": { "reach": 50, "block": [...], "pattern": "blobs", "scale": 30, "edge_noise": 0.3, "overrides": [...], "features": [...] }`
            
            ## Which style a stream uses
            Tags are written without `#`: `"tags": ["minecraft:is_forest"]`.
            1. **Exact biome** (`biomes`) beats any tag style, and both beat a style with no biomes/tags.
            2. Within each of those, a **starred** style (`"star": true`) beats every unstarred one.
            3. Then a config style here beats a datapack one; among tag styles, more matching tags beat fewer.
            
            ## Special blocks
            - `pritavan:chameleon` -- the column's OWN material (dirt under grass, sandstone under sand).
            - `minecraft:air` -- leave that share of the ring exactly as it was.
            
            ## Old files
            A style written for 2.13 or earlier works unchanged: `bed`/`waterline`/`bank` as a block, `waterline_below`
            and `waterline_above` in blocks, `underwater_noise`/`above_water_noise`, the `_enabled` flags, `point_bar`.
            
            ## Shipping a style with a mod / datapack
            Put `<name>.json` files at `data/<namespace>/pritavan/bank_style/` in any datapack or mod jar -- they
            load automatically. Use the `pritavan` namespace with a default's name to override one of ours.
            """;

    /**
     * Written to GUIDE.md, whose `.md` name keeps it out of loading, and hashed into
     * guideVersion() like the README. It is public, so code outside this class can read the same
     * text. Editing it rewrites the seeded files on the next launch.
     */
    public static final String GUIDE = """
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
