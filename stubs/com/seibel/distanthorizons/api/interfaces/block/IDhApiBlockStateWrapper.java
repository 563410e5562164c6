// Stand-in for Distant Horizons: written from PritaVan's callers, not the real class.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBlockStateWrapper {
    String getSerialString();
}
