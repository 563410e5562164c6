// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
