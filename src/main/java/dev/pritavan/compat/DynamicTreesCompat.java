package dev.pritavan.compat;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.worldgen.RiverCarverFeature;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;

/** Keeps Dynamic Trees from planting its trees inside this mod's lakes, and reports once whether
 *  that protection is in place. */
public final class DynamicTreesCompat {
    /** Opt-out: {@code -Dstreamsreflowing.dtnoprevent=true} turns {@link #refuse} off. */
    private static final boolean STAND_DOWN = Boolean.getBoolean("pritavan.dtnoprevent");

    /** Known class names of Dynamic Trees' overworld ground finder. */
    private static final String[] GROUND_FINDERS = {
        "com.dtteam.dynamictrees.worldgen.OverworldGroundFinder",
        "com.ferreusveritas.dynamictrees.worldgen.OverworldGroundFinder",
    };

    /** Set when Dynamic Trees is installed. */
    private static volatile boolean present;
    /** Set when the placement hooks were armed. */
    private static volatile boolean armed;
    /** Set when the placement hooks were attached; decides which report line is logged. */
    private static volatile boolean attached;

    /**
     * Guards reportOnce so it logs at most one line, even when called from several threads.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    private DynamicTreesCompat() {}

    /**
     * Each call overwrites the flag; the last value wins.
     */
    public static void present(boolean v) {
        present = v;
    }

    public static void armed() {
        armed = true;
    }

    public static void attached() {
        attached = true;
    }

    /** Logs, once and only when Dynamic Trees is installed, whether its trees are kept out of
     *  this mod's lakes. */
    public static void reportOnce() {
        // present is checked before the compareAndSet, so a call made while Dynamic Trees is not
        // yet flagged does not use up the single report.
        if (!present || !REPORTED.compareAndSet(false, true)) {
            return;
        }
        if (armed) {
            // Load each known ground finder class without initializing it; missing ones are ignored.
            for (String name : GROUND_FINDERS) {
                try {
                    // initialize=false runs no static initializers. The Class object is discarded;
                    // only the load itself happens here.
                    Class.forName(name, false, DynamicTreesCompat.class.getClassLoader());
                } catch (Throwable ignored) {
                }
            }
        }
        if (attached) {
            Constants.LOG.info("Streams Reflowing: Dynamic Trees is installed; its trees will not be planted inside this mod's lakes.");
        } else {
            Constants.LOG.warn("Streams Reflowing: Dynamic Trees is installed, but this build could not keep its trees out of this mod's lakes -- trees may generate standing in the water. Please report this together with the Dynamic Trees version you are using.");
        }
    }

    /** True when a tree must not be placed at {@code pos}: during world generation, in a level
     *  with a river engine, where the column lies in lake water. */
    public static boolean refuse(LevelAccessor accessor, BlockPos pos) {
        // Returning false lets the tree through, so any missing input means no protection.
        if (STAND_DOWN || accessor == null || pos == null) {
            return false;
        }
        // Only world-generation accessors are checked, so trees placed in a running level are
        // never refused.
        if (!(accessor instanceof WorldGenLevel gen)) {
            return false;
        }
        ServerLevel level = gen.getLevel();
        RiverEngine engine = StreamsWorldgen.engineIfPresent(level);
        if (engine == null) {
            return false; // no river engine in this level
        }
        return RiverCarverFeature.inLakeWater(engine, pos.getX(), pos.getZ());
    }
}
