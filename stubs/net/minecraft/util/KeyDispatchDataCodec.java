// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

/** The map codec a dispatched type reads and writes its fields with. */
public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }
}
