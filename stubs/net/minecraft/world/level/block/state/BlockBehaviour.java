// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** What a block is made of: collision, occlusion, air, liquid, replaceability; states ask their block through here. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected boolean canBeReplaced(BlockState state) {
        // Minecraft takes placement context and also refuses when the held item is this block's
        // own item; here only the flag counts.
        return properties.replaceable;
    }

    /** Whether this state's collision fills the whole block (partial blocks such as snow layers answer false). */
    protected boolean hasFullCollision(BlockState state) {
        return properties.hasCollision && !properties.partial;
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean liquid;
        boolean replaceable;
        boolean partial;
        float destroyTime;
        float explosionResistance;

        private Properties() {}

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties src = block.properties;
            Properties p = new Properties();
            p.mapColor = src.mapColor;
            p.hasCollision = src.hasCollision;
            p.canOcclude = src.canOcclude;
            p.isAir = src.isAir;
            p.liquid = src.liquid;
            p.replaceable = src.replaceable;
            p.partial = src.partial;
            p.destroyTime = src.destroyTime;
            p.explosionResistance = src.explosionResistance;
            return p;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /** Marks a block whose collision does not fill the block, e.g. a snow layer or a slab. */
        public Properties forceSolidOff() {
            // In Minecraft this only turns isSolid off; here it also makes hasFullCollision false,
            // so isFaceSturdy and blocksMotion fail too.
            this.partial = true;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }
    }
}
