// Stand-in for DataFixerUpper: written from PritaVan's callers, not the real class.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** The format a codec reads and writes. In this stand-in every format is a gson tree. */
public interface DynamicOps<T> {
    JsonElement toJson(T value);

    T fromJson(JsonElement json);
}
