// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

// A boat: each tick it works out whether it is on, in or under water, floats or sinks by that, and
// moves by its motion.
public class Boat extends Entity {
    private Status status;
    private double waterLevel;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        status = getStatus();
        floatBoat();
        move(MoverType.SELF, getDeltaMovement());
    }

    private Status getStatus() {
        Status under = isUnderwater();
        if (under != null) {
            waterLevel = getBoundingBox().maxY;
            return under;
        }
        if (checkInWater()) return Status.IN_WATER;
        return onGround() ? Status.ON_LAND : Status.IN_AIR;
    }

    // Water at the boat's bottom: records the highest surface there.
    private boolean checkInWater() {
        AABB bb = getBoundingBox();
        int x0 = Mth.floor(bb.minX), x1 = Mth.ceil(bb.maxX);
        int y0 = Mth.floor(bb.minY), y1 = Mth.ceil(bb.minY + 0.001);
        int z0 = Mth.floor(bb.minZ), z1 = Mth.ceil(bb.maxZ);
        boolean inWater = false;
        waterLevel = -Double.MAX_VALUE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    FluidState fs = level().getFluidState(p.set(x, y, z));
                    if (!isWater(fs)) continue;
                    double surface = y + fs.getHeight(level(), p);
                    waterLevel = Math.max(surface, waterLevel);
                    inWater |= bb.minY < surface;
                }
            }
        }
        return inWater;
    }

    // Water over the boat's top: under flowing water as soon as one such block is not a source.
    private Status isUnderwater() {
        AABB bb = getBoundingBox();
        double top = bb.maxY + 0.001;
        int x0 = Mth.floor(bb.minX), x1 = Mth.ceil(bb.maxX);
        int y0 = Mth.floor(bb.maxY), y1 = Mth.ceil(top);
        int z0 = Mth.floor(bb.minZ), z1 = Mth.ceil(bb.maxZ);
        boolean under = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    FluidState fs = level().getFluidState(p.set(x, y, z));
                    if (isWater(fs) && top < y + fs.getHeight(level(), p)) {
                        if (!fs.isSource()) return Status.UNDER_FLOWING_WATER;
                        under = true;
                    }
                }
            }
        }
        return under ? Status.UNDER_WATER : null;
    }

    // A fluid of water's fluid type (what NeoForge lets a boat float on).
    private static boolean isWater(FluidState fs) {
        return fs.getType().getFluidType() == NeoForgeMod.WATER_TYPE.value();
    }

    // Buoyancy, gravity and friction for the current status.
    private void floatBoat() {
        double gravity = -0.04;
        double up = 0.0;
        double friction = 0.05;
        switch (status) {
            case IN_WATER -> {
                up = (waterLevel - getY()) / getBbHeight();
                friction = 0.9;
            }
            case UNDER_FLOWING_WATER -> {
                gravity = -7.0E-4;
                friction = 0.9;
            }
            case UNDER_WATER -> {
                up = 0.01;
                friction = 0.45;
            }
            case IN_AIR -> friction = 0.9;
            case ON_LAND -> friction = 0.6;
        }
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * friction, v.y + gravity, v.z * friction);
        if (up > 0.0) {
            v = getDeltaMovement();
            setDeltaMovement(v.x, (v.y + up * 0.06153846) * 0.75, v.z);
        }
    }

    public enum Status {
        IN_WATER,
        UNDER_WATER,
        UNDER_FLOWING_WATER,
        ON_LAND,
        IN_AIR
    }
}
