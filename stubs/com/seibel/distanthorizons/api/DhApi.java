// Stand-in for Distant Horizons: written from PritaVan's callers, not the real class.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;

public final class DhApi {
    private DhApi() {
    }

    // Parts of the API set up once Distant Horizons has started; the host sets them.
    public static final class Delayed {
        public static IDhApiWrapperFactory wrapperFactory;

        private Delayed() {
        }
    }
}
