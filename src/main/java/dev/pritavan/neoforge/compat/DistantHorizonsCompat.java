/*
 * Hooks Distant Horizons chunk processing so that, while LOD data is built, any block whose serial
 * string starts with "pritavan:" is overridden with a vanilla water block-state wrapper. init
 * registers a StreamReplacer listener, which checks each block's serial, asks water() for the
 * wrapper and sets it as the override. The wrapper comes from the DH wrapper factory and is cached
 * in a shared volatile field. Any Throwable inside the listener is swallowed, so chunk processing
 * carries on.
 */
package dev.pritavan.neoforge.compat;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkProcessingEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distant Horizons bridge. During DH chunk processing every Streams Reflowing block
 * is swapped for vanilla water, so the LOD shows a stream as water.
 */
public final class DistantHorizonsCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("pritavan/dh");
    /**
     * Read once at class load from the JVM system property pritavan.dhprobe; when true, each swap
     * is logged at info level.
     */
    private static final boolean PROBE = Boolean.getBoolean("pritavan.dhprobe");

    /**
     * Shared cache of the water wrapper, filled on the first successful lookup; volatile so a
     * value written on one thread is seen by the others.
     */
    private static volatile IDhApiBlockStateWrapper waterWrapper;

    private DistantHorizonsCompat() {}

    public static void init() {
        DhApiEventRegister.on(DhApiChunkProcessingEvent.class, new StreamReplacer());
        LOGGER.debug("[PritaVan] Distant Horizons LOD hook registered{}", PROBE ? " (probe on)" : "");
    }

    private static final class StreamReplacer extends DhApiChunkProcessingEvent {
        @Override
        public void blockOrBiomeChangedDuringChunkProcessing(DhApiEventParam<EventParam> event) {
            try {
                EventParam p = event.value;
                String serial = p.currentBlock.getSerialString();
                if (serial == null || !serial.startsWith("pritavan:")) return;
                IDhApiBlockStateWrapper w = water(p.levelWrapper);
                // A null wrapper means the factory lookup failed, and the block then keeps its own
                // state.
                if (w != null) {
                    p.setBlockOverride(w);
                    if (PROBE) LOGGER.info("[dhprobe] swap {} -> water", serial);
                }
            } catch (Throwable ignored) {}
        }
    }

    private static IDhApiBlockStateWrapper water(IDhApiLevelWrapper levelWrapper) {
        IDhApiBlockStateWrapper w = waterWrapper;
        // A failed lookup stores null again, so the next event retries it; concurrent first calls
        // may each build a wrapper, and the last write is kept.
        if (w == null) {
            w = wrapperFor("minecraft:water", levelWrapper);
            waterWrapper = w;
        }
        return w;
    }

    private static IDhApiBlockStateWrapper wrapperFor(String state, IDhApiLevelWrapper levelWrapper) {
        try {
            return DhApi.Delayed.wrapperFactory.getDefaultBlockStateWrapper(state, levelWrapper);
        } catch (Throwable t) {
            return null;
        }
    }
}
