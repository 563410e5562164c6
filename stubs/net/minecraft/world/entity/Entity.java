// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

// An entity: a box of its type's size at a position, with a motion vector. Each tick it reads the
// water around it and is pushed by that water's flow; moving stops at blocks that block motion.
public abstract class Entity implements CommandSource {
    private final EntityType<?> type;
    private Level level;
    private final UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    protected boolean onGround;
    public boolean horizontalCollision;
    public boolean noPhysics;
    protected boolean wasTouchingWater;
    protected double waterHeight;
    public int tickCount;
    public float fallDistance;
    private float yRot;
    private float xRot;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0.0, 0.0, 0.0);
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        // Gives the type's registry id as literal text, where the game gives the custom name if
        // set, else the type's translated name.
        return Component.literal(String.valueOf(EntityType.getKey(type)));
    }

    @Override
    public void sendSystemMessage(Component message) {
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = getBbWidth() / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public int getBlockX() {
        return Mth.floor(x);
    }

    public int getBlockY() {
        return Mth.floor(y);
    }

    public int getBlockZ() {
        return Mth.floor(z);
    }

    public double getEyeY() {
        return y + getBbHeight() * 0.85F;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    // The unit vector the entity looks along, from its pitch (xRot) and yaw (yRot) in degrees.
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored and the current rotation is used, where the game interpolates the
        // rotation by it.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Only records the old position, reads water and counts the tick; the game's base tick
        // also handles fire, lava and portals.
        xo = x;
        yo = y;
        zo = z;
        updateFluidHeightAndDoFluidPushing();
        tickCount++;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    // Finds the water the box touches (any fluid of water's fluid type, as NeoForge counts it; its
    // surface above the box's bottom) and, when this entity is pushed by fluids, adds the mean flow of those blocks, scaled by water's motion scale.
    public void updateFluidHeightAndDoFluidPushing() {
        boolean pushed = this.isPushedByFluid();
        AABB box = getBoundingBox().deflate(0.001);
        int x0 = Mth.floor(box.minX), x1 = Mth.ceil(box.maxX);
        int y0 = Mth.floor(box.minY), y1 = Mth.ceil(box.maxY);
        int z0 = Mth.floor(box.minZ), z1 = Mth.ceil(box.maxZ);
        double height = 0.0;
        boolean touching = false;
        Vec3 flow = Vec3.ZERO;
        int flowing = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int bx = x0; bx < x1; bx++) {
            for (int by = y0; by < y1; by++) {
                for (int bz = z0; bz < z1; bz++) {
                    p.set(bx, by, bz);
                    FluidState fs = level.getFluidState(p);
                    if (fs.isEmpty() || fs.getType().getFluidType() != NeoForgeMod.WATER_TYPE.value()) continue;
                    double surface = by + fs.getHeight(level, p);
                    if (surface < box.minY) continue;
                    touching = true;
                    double depth = surface - box.minY;
                    height = Math.max(height, depth);
                    if (pushed) {
                        Vec3 f = fs.getFlow(level, p);
                        if (depth < 0.4) f = f.scale(depth);
                        flow = flow.add(f);
                        flowing++;
                    }
                }
            }
        }
        if (flow.length() > 0.0) {
            flow = flow.scale(1.0 / flowing);
            if (!(this instanceof net.minecraft.world.entity.player.Player)) flow = flow.normalize();
            // The scaled flow is added as is; the game also lengthens a push shorter than 0.0045
            // to that length when horizontal motion is below 0.003 on both axes.
            flow = flow.scale(NeoForgeMod.WATER_TYPE.value().motionScale(this));
            setDeltaMovement(getDeltaMovement().add(flow));
        }
        // fallDistance is not reset here, unlike the game, which resets it when the entity touches
        // water.
        wasTouchingWater = touching;
        waterHeight = height;
    }

    // Moves by the given offset, axis by axis (Y, X, Z), stopping at blocks that block motion.
    public void move(MoverType type, Vec3 offset) {
        if (noPhysics) {
            setPos(x + offset.x, y + offset.y, z + offset.z);
            return;
        }
        AABB box = getBoundingBox();
        // Each block that blocks motion counts as a full cube and X always goes before Z; the game
        // uses collision shapes, tries stepping up and moves along the larger horizontal offset
        // first.
        double dy = collide(box, 1, offset.y);
        box = box.move(0, dy, 0);
        double dx = collide(box, 0, offset.x);
        box = box.move(dx, 0, 0);
        double dz = collide(box, 2, offset.z);
        onGround = offset.y < 0 && dy != offset.y;
        horizontalCollision = dx != offset.x || dz != offset.z;
        setPos(x + dx, y + dy, z + dz);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(dx != offset.x ? 0 : v.x, dy != offset.y ? 0 : v.y, dz != offset.z ? 0 : v.z);
    }

    private double collide(AABB box, int axis, double d) {
        if (d == 0.0) return 0.0;
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double[] lo = min.clone();
        double[] hi = max.clone();
        if (d > 0) {
            lo[axis] = max[axis];
            hi[axis] = max[axis] + d;
        } else {
            lo[axis] = min[axis] + d;
            hi[axis] = min[axis];
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int bx = Mth.floor(lo[0]); bx < Mth.ceil(hi[0]); bx++) {
            for (int by = Mth.floor(lo[1]); by < Mth.ceil(hi[1]); by++) {
                for (int bz = Mth.floor(lo[2]); bz < Mth.ceil(hi[2]); bz++) {
                    if (!level.getBlockState(p.set(bx, by, bz)).blocksMotion()) continue;
                    int[] b = {bx, by, bz};
                    d = d > 0 ? Math.max(0.0, Math.min(d, b[axis] - max[axis]))
                            : Math.min(0.0, Math.max(d, b[axis] + 1 - min[axis]));
                }
            }
        }
        return d;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + EntityType.getKey(type) + " at " + x + ", " + y + ", " + z + "]";
    }
}
