// Stand-in for Distant Horizons: written from PritaVan's callers, not the real class.
package com.seibel.distanthorizons.api.methods.events;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the handlers bound to each event class; the host reads them to fire an event.
public final class DhApiEventRegister {
    private static final Map<Class<?>, List<IDhApiEvent<?>>> HANDLERS = new ConcurrentHashMap<>();

    private DhApiEventRegister() {
    }

    public static <T extends IDhApiEvent<?>> void on(Class<T> eventClass, T handler) {
        HANDLERS.computeIfAbsent(eventClass, k -> new ArrayList<>()).add(handler);
    }

    @SuppressWarnings("unchecked")
    public static <T extends IDhApiEvent<?>> List<T> handlers(Class<T> eventClass) {
        return (List<T>) List.copyOf(HANDLERS.getOrDefault(eventClass, List.of()));
    }
}
