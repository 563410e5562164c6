// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.entity.Entity;

// What kind of fluid a fluid is to entities; here only how hard its current pushes them.
public class FluidType {
    private final double motionScale;

    public FluidType(Properties properties) {
        this.motionScale = properties.motionScale;
    }

    // The factor the summed flow vector is scaled by before it is added to an entity's motion.
    public double motionScale(Entity entity) {
        return this.motionScale;
    }

    public static final class Properties {
        private double motionScale = 0.014;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties motionScale(double motionScale) {
            this.motionScale = motionScale;
            return this;
        }
    }
}
