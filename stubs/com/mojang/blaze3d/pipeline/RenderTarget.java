// Stand-in for Minecraft (Blaze3D): written from PritaVan's callers, not the real class.
package com.mojang.blaze3d.pipeline;

// A frame buffer kept as ARGB pixels in memory; nothing draws into it but the host.
public class RenderTarget {
    public final int width;
    public final int height;
    private final int[] pixels;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int[] pixels() {
        return pixels;
    }
}
