package dev.pritavan.flow;

/**
 * A fishing bobber with a caught fish that is reeled in over {@link #REEL_TICKS} before it lands.
 */
public interface ReelingCatch {

    /** Ticks the fish is reeled after hooking, before it's landed (≈2s). */
    int REEL_TICKS = 40;

    /** Marks this bobber as a fresh catch, starting the reel window. */
    void pritavan$beginReel();

    /** Whether this bobber is still being reeled. */
    boolean pritavan$reeling();
}
