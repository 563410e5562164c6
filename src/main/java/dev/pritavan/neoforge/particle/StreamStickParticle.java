package dev.pritavan.neoforge.particle;

import dev.pritavan.neoforge.StreamsConfigNeo;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;

/**
 * A single stick floating on a stream. This rides on {@link CachedLightParticle}; the
 * motion and fade are managed by hand so the stick settles onto the surface and then
 * quietly vanishes.
 *
 * Two modes, set by {@code streamBubbles}:
 * <ul>
 *   <li><b>Drifting</b> (&ge;&nbsp;2): it keeps its horizontal spawn velocity. While above
 *       the water surface it accelerates straight down; once it reaches the surface it
 *       stops falling, eases toward just above the surface and glides along it, its
 *       horizontal speed slowly bleeding off.</li>
 *   <li><b>Settled</b> (below 2): no motion at all; it stays where it spawned.</li>
 * </ul>
 */
public class StreamStickParticle extends CachedLightParticle {

	/** Downward acceleration per tick while the stick is above the water. */
	private static final double FALL_ACCEL = 0.045;

	/** True when the stick drifts ({@code streamBubbles} of 2 or more); false sits put. */
	private final boolean pathed;
	/**
	 * Reused for every fluid lookup instead of allocating a position per tick.
	 */
	private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

	protected StreamStickParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
		super(level, x, y, z);
		// Read once per particle, so a config change only affects sticks spawned after it.
		pathed = StreamsConfigNeo.streamBubbles() >= 2;
		// Drifting keeps the horizontal spawn velocity; settled stays still.
		xd = pathed ? xd : 0.0;
		zd = pathed ? zd : 0.0;
		this.xd = xd;
		this.zd = zd;
		this.yd = 0.0;
		this.gravity = 0;
		this.friction = 1.0F; // we manage the drift/step; no vanilla velocity damping
		this.hasPhysics = false;
		// Lifetime is 80..159 ticks. Size is 0.26 up to just under 0.38.
		this.lifetime = 80 + random.nextInt(80);
		this.quadSize = 0.26F + random.nextFloat() * 0.12F;
	}

	@Override
	public void tick() {
		xo = x;
		yo = y;
		zo = z;

		// Post-increment tests the old age, so removal happens on the tick where age already
		// equals lifetime, and the stick is drawn for lifetime ticks in all.
		if (age++ >= lifetime) {
			remove();
			return;
		}

		if (pathed) {
			double surface = waterSurfaceNear(x, y, z);
			double ydelta;
			// Fall while the stick is above the water's surface (or no water is found);
			// once it reaches the liquid, stop the fall and ease toward just above the
			// surface while gliding horizontally.
			if (Double.isNaN(surface) || y > surface + 0.12) {
				// Speed builds up each tick while airborne. After three ticks yd is -0.135, so a
				// high spawn drops quickly.
				yd -= FALL_ACCEL;
				ydelta = yd;
			} else {
				// Closes 5% of the gap to surface + 0.12 per tick. For example, at y = surface the
				// step is +0.006. Zeroing yd means a later fall starts from rest.
				ydelta = ((surface + 0.12) - y) * 0.05;
				yd = 0.0;
			}
			move(xd, ydelta, zd);
			// Let the horizontal glide bleed off slowly.
			xd *= 0.99;
			zd *= 0.99;
		}

		// Hold full opacity, then fade out over the last third so the stick vanishes
		// rather than popping when the lifetime cuts it.
		int fade = lifetime * 2 / 3;
		if (age > fade) {
			// Example: with lifetime 120, fade is 80, so alpha is 0.5 at age 100 and 0 at age 120.
			alpha = Math.max(0.0F, 1.0F - (age - fade) / (float) (lifetime - fade));
		}
	}

	/** Surface height of the first fluid found scanning down a few blocks from this point, or NaN if none. */
	private double waterSurfaceNear(double px, double py, double pz) {
		int ix = Mth.floor(px);
		int iz = Mth.floor(pz);
		// The +0.1 starts the scan one block higher when the stick sits within 0.1 below a block
		// boundary. The loop checks that block and the three below it.
		int top = Mth.floor(py + 0.1);
		for (int dy = 0; dy <= 3; dy++) {
			int y = top - dy;
			scan.set(ix, y, iz);
			FluidState fluid = level.getFluidState(scan);
			// The fluid height is a fraction of a block, added to the block's y to give a
			// world-space surface.
			if (!fluid.isEmpty()) return y + fluid.getHeight(level, scan);
		}
		return Double.NaN;
	}

	// Fixed orientation tipped about the X axis instead of facing the camera.
	@Override
	public SingleQuadParticle.FacingCameraMode getFacingCameraMode() {
		// The angle is 0.09 radians short of a quarter turn (pi/2 = 1.5707963).
		return (q, camera, pt) -> q.rotationX(-1.4807963F);
	}

	/** Translucent particle sheet. */
	@Override
	public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	public static class Provider implements ParticleProvider<SimpleParticleType> {

		private final SpriteSet sprites;

		public Provider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
			StreamStickParticle stick = new StreamStickParticle(level, x, y, z, xd, yd, zd);
			stick.pickSprite(sprites);
			return stick;
		}
	}
}
