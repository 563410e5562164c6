// Stand-in for Flowing Fluids: written from PritaVan's callers, not the real class.
package traben.flowing_fluids.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.material.Fluid;

// Other mods reach Flowing Fluids through an instance named after them; disabled fluids are left to vanilla.
public class FlowingFluidsAPI {
    private static final Map<String, FlowingFluidsAPI> INSTANCES = new ConcurrentHashMap<>();
    private static final Map<Fluid, String> DISABLED = new ConcurrentHashMap<>();

    private final String modId;

    private FlowingFluidsAPI(String modId) {
        this.modId = modId;
    }

    public static FlowingFluidsAPI getInstance(String modId) {
        return INSTANCES.computeIfAbsent(modId, FlowingFluidsAPI::new);
    }

    public void disableThisFluid(Fluid fluid, MinecraftServer server) {
        DISABLED.put(fluid, modId);
    }

    public static boolean isFluidDisabled(Fluid fluid) {
        return DISABLED.containsKey(fluid);
    }
}
