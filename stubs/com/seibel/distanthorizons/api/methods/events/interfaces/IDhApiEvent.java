// Stand-in for Distant Horizons: written from PritaVan's callers, not the real class.
package com.seibel.distanthorizons.api.methods.events.interfaces;

public interface IDhApiEvent<T> {
}
