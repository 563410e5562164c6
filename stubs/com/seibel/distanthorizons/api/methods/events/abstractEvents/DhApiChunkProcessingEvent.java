// Stand-in for Distant Horizons: written from PritaVan's callers, not the real class.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

// Fired for each block while a chunk is turned into LOD data; a handler may put another block in its place.
public abstract class DhApiChunkProcessingEvent implements IDhApiEvent<DhApiChunkProcessingEvent.EventParam> {
    public abstract void blockOrBiomeChangedDuringChunkProcessing(DhApiEventParam<EventParam> event);

    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;
        public final IDhApiBlockStateWrapper currentBlock;
        private IDhApiBlockStateWrapper blockOverride;

        public EventParam(IDhApiLevelWrapper levelWrapper, IDhApiBlockStateWrapper currentBlock) {
            this.levelWrapper = levelWrapper;
            this.currentBlock = currentBlock;
        }

        public void setBlockOverride(IDhApiBlockStateWrapper block) {
            this.blockOverride = block;
        }

        // The block the LOD keeps: the override if one was set, else the block itself.
        public IDhApiBlockStateWrapper resultBlock() {
            return blockOverride != null ? blockOverride : currentBlock;
        }
    }
}
