// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.material.Fluid;

// Which render layer each fluid is drawn in; solid unless set.
public class ItemBlockRenderTypes {
    private static final Map<Fluid, RenderType> FLUIDS = new ConcurrentHashMap<>();

    public static void setRenderLayer(Fluid fluid, RenderType type) {
        FLUIDS.put(fluid, type);
    }

    public static RenderType getRenderLayer(Fluid fluid) {
        return FLUIDS.getOrDefault(fluid, RenderType.solid());
    }
}
