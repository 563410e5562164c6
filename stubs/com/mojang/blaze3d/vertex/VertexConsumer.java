// Stand-in for Minecraft (Blaze3D): written from PritaVan's callers, not the real class.
package com.mojang.blaze3d.vertex;

// Takes the vertices of a quad; a host implements it to keep them.
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(float r, float g, float b, float a);

    VertexConsumer setLight(int packedLight);
}
