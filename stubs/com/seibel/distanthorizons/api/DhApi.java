// Stand-in for Distant Horizons: written from PritaVan's callers, not the real class.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class DhApi {
    private DhApi() {
    }

    // Parts of the API set up once Distant Horizons has started. The default factory wraps a
    // registered block's default state, its serial string being the block's id.
    public static final class Delayed {
        public static IDhApiWrapperFactory wrapperFactory = (id, levelWrapper) -> {
            if (!BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(id))) {
                throw new IllegalArgumentException("No block " + id);
            }
            return () -> id;
        };

        private Delayed() {
        }
    }
}
