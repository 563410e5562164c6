package dev.pritavan.command;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * True once the login welcome has been sent in this world. Not tracked per player.
 */
public final class WelcomedPlayers extends SavedData {
	public static final String ID = "pritavan_welcomed";

	public static SavedData.Factory<WelcomedPlayers> factory() {
		// No data-fix type is given, so the saved tag is loaded as it is.
		return new SavedData.Factory<>(WelcomedPlayers::new, WelcomedPlayers::load, null);
	}

	private boolean welcomed;

	private WelcomedPlayers() {}

	private static WelcomedPlayers load(final CompoundTag tag, final HolderLookup.Provider registries) {
		final WelcomedPlayers data = new WelcomedPlayers();
		// A missing key reads as false, so an empty tag means not yet welcomed.
		data.welcomed = tag.getBoolean("welcomed");
		return data;
	}

	@Override
	public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
		tag.putBoolean("welcomed", this.welcomed);
		return tag;
	}

	// --- Returns true exactly once per world save: the call that should send.
	public boolean markWelcomed() {
		if (this.welcomed) { return false; }
		this.welcomed = true;
		// Marks the data for saving. Without this the flag would be lost and the welcome repeated
		// after a restart.
		this.setDirty();
		return true;
	}
}
