// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// One textured quad around the particle, turned by its facing mode and written to the buffer.
public abstract class SingleQuadParticle extends Particle {
    public interface FacingCameraMode {
        FacingCameraMode LOOKAT_XYZ = (q, camera, partialTick) -> q.set(camera.rotation());

        void setRotation(Quaternionf quaternion, Camera camera, float partialTick);
    }

    protected float quadSize = 0.1F + random.nextFloat() * 0.1F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public FacingCameraMode getFacingCameraMode() {
        return FacingCameraMode.LOOKAT_XYZ;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        Quaternionf q = new Quaternionf();
        // No roll is added after the facing rotation, unlike Minecraft, which turns the quad by
        // the particle's roll.
        getFacingCameraMode().setRotation(q, camera, partialTick);
        renderRotatedQuad(buffer, camera, q, partialTick);
    }

    protected void renderRotatedQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTick) {
        Vec3 cam = camera.getPosition();
        float px = (float) (xo + (x - xo) * partialTick - cam.x);
        float py = (float) (yo + (y - yo) * partialTick - cam.y);
        float pz = (float) (zo + (z - zo) * partialTick - cam.z);
        // The size is quadSize as is; Minecraft reads it through getQuadSize(partialTick), which
        // subclasses may override.
        float size = quadSize;
        int light = getLightColor(partialTick);
        vertex(buffer, rotation, px, py, pz, 1.0F, -1.0F, size, getU1(), getV1(), light);
        vertex(buffer, rotation, px, py, pz, 1.0F, 1.0F, size, getU1(), getV0(), light);
        vertex(buffer, rotation, px, py, pz, -1.0F, 1.0F, size, getU0(), getV0(), light);
        vertex(buffer, rotation, px, py, pz, -1.0F, -1.0F, size, getU0(), getV1(), light);
    }

    private void vertex(VertexConsumer buffer, Quaternionf rotation, float px, float py, float pz,
                        float cx, float cy, float size, float u, float v, int light) {
        Vector3f corner = new Vector3f(cx, cy, 0.0F).rotate(rotation).mul(size).add(px, py, pz);
        buffer.addVertex(corner.x(), corner.y(), corner.z()).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}
