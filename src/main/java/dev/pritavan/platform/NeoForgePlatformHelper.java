/*
 * Adapts the shared platform service interface to NeoForge. Mod queries go to the loader and its
 * mod list, and nearly every tuning getter forwards unchanged to a static getter on
 * StreamsConfigNeo, so this class keeps no state of its own. The two grading-window getters
 * instead pass the active preset's value through PresetOverrides, which returns a clamped override
 * from the properties files when one is set. The two stream block-state getters choose between the
 * baked stream fluid block and the interface's default states, depending on the bakedStreamFluid
 * switch.
 */
package dev.pritavan.platform;

import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.neoforge.fluid.StreamLiquidBlock;
import dev.pritavan.platform.services.IPlatformHelper;

import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

public class NeoForgePlatformHelper implements IPlatformHelper {

	@Override
	public String getPlatformName() {
		return "NeoForge";
	}

	@Override
	public boolean isModLoaded(String modId) {
		// Looks the id up in the loader's mod list on every call; nothing is cached here.
		return ModList.get().isLoaded(modId);
	}

	@Override
	public String modVersion(String modId) {
		// Returns null, not an empty string, when no mod with this id is loaded, so callers must
		// check for null; otherwise the container's version is turned into text with toString.
		return ModList.get().getModContainerById(modId)
				.map(c -> c.getModInfo().getVersion().toString()).orElse(null);
	}

	@Override
	public boolean isDevelopmentEnvironment() {
		// Any launch the loader does not report as production counts as development.
		return !FMLLoader.isProduction();
	}

	/**
	 * Each config getter from here down calls StreamsConfigNeo on every invocation and keeps no
	 * copy, so defaults and any caching are decided there.
	 */
	@Override
	public boolean generateStreams() {
		return StreamsConfigNeo.generateStreams();
	}

	@Override
	public boolean generateLakes() {
		return StreamsConfigNeo.generateLakes();
	}

	@Override
	public double biomeWetness(Holder<Biome> biome) {
		// Reads downfall from the climate settings as NeoForge biome modifiers leave them, not
		// from the biome's base climate, and widens the float to a double.
		return biome.value().getModifiedClimateSettings().downfall();
	}

	/**
	 * Grid spacing and the other preset-shaped values are read straight from StreamsConfigNeo
	 * here; in this class only the two grading windows go through PresetOverrides.
	 */
	@Override
	public int gridSpacing() {
		return StreamsConfigNeo.gridSpacing();
	}

	@Override
	public int terrainFit() {
		return StreamsConfigNeo.terrainFit();
	}

	@Override
	public double widthScale() {
		return StreamsConfigNeo.widthScale();
	}

	@Override
	public double wetnessMultiplier() {
		return StreamsConfigNeo.wetnessMultiplier();
	}

	@Override
	public double wetnessDryFloor() {
		return StreamsConfigNeo.wetnessDryFloor();
	}

	@Override
	public int minStreamLength() {
		return StreamsConfigNeo.minStreamLength();
	}

	@Override
	public int minLengthScope() {
		return StreamsConfigNeo.minLengthScope();
	}

	@Override
	public int riverDrainageSize() {
		return StreamsConfigNeo.riverDrainageSize();
	}

	@Override
	public double lakeMinArea() {
		return StreamsConfigNeo.lakeMinArea();
	}

	@Override
	public double lakeMaxArea() {
		return StreamsConfigNeo.lakeMaxArea();
	}

	@Override
	public int plateScale() {
		return StreamsConfigNeo.plateScale();
	}

	@Override
	public int terrainSampleSpacing() {
		return StreamsConfigNeo.terrainSampleSpacing();
	}

	@Override
	public int valleySnapRadius() {
		return StreamsConfigNeo.valleySnapRadius();
	}

	@Override
	public int lakeSampleSpacing() {
		return StreamsConfigNeo.lakeSampleSpacing();
	}

	@Override
	public boolean legacyShaping() {
		return StreamsConfigNeo.legacyShaping();
	}

	@Override
	public boolean adaptiveGridRead() {
		return StreamsConfigNeo.adaptiveGridRead();
	}

	@Override
	public boolean fastChunkLoading() {
		return StreamsConfigNeo.fastChunkLoading();
	}

	@Override
	public int prefetchRadius() {
		return StreamsConfigNeo.prefetchRadius();
	}

	@Override
	public boolean connectNearbyWater() {
		return StreamsConfigNeo.connectNearbyWater();
	}

	@Override
	public int connectRadius() {
		return StreamsConfigNeo.connectRadius();
	}

	@Override
	public boolean sinkRooted() {
		return StreamsConfigNeo.sinkRooted();
	}

	@Override
	public double growDensity() {
		return StreamsConfigNeo.growDensity();
	}

	@Override
	public boolean confineToBanks() {
		return StreamsConfigNeo.confineToBanks();
	}

	@Override
	public boolean clearFloatingSnow() {
		return StreamsConfigNeo.clearFloatingSnow();
	}

	/**
	 * The interface method ends in Mode but forwards to the config's rebiomeStreams value; the
	 * lakes getter below follows the same pattern.
	 */
	@Override
	public int rebiomeStreamsMode() {
		return StreamsConfigNeo.rebiomeStreams();
	}

	@Override
	public int rebiomeLakesMode() {
		return StreamsConfigNeo.rebiomeLakes();
	}

	@Override
	public boolean welcomeMessage() {
		return StreamsConfigNeo.welcomeMessage();
	}

	@Override
	public boolean containmentBerm() {
		return StreamsConfigNeo.containmentBerm();
	}

	@Override
	public double meanderStrength() {
		return StreamsConfigNeo.meanderStrength();
	}

	@Override
	public double baseWidth() {
		return StreamsConfigNeo.baseWidth();
	}

	@Override
	public double maxWidth() {
		return StreamsConfigNeo.maxWidth();
	}

	@Override
	public double streamDepth() {
		return StreamsConfigNeo.streamDepth();
	}

	@Override
	public double widthFollowsSlope() {
		return StreamsConfigNeo.widthFollowsSlope();
	}

	@Override
	public double widthFollowsClimate() {
		return StreamsConfigNeo.widthFollowsClimate();
	}

	@Override
	public double widthVariation() {
		return StreamsConfigNeo.widthVariation();
	}

	@Override
	public double depthFollowsTerrain() {
		return StreamsConfigNeo.depthFollowsTerrain();
	}

	@Override
	public double bendAsymmetry() {
		return StreamsConfigNeo.bendAsymmetry();
	}

	@Override
	public double channelBars() {
		return StreamsConfigNeo.channelBars();
	}

	@Override
	public double deltaMouths() {
		return StreamsConfigNeo.deltaMouths();
	}

	@Override
	public double bankNoise() {
		return StreamsConfigNeo.bankNoise();
	}

	@Override
	public boolean bermYieldToStreams() {
		return StreamsConfigNeo.bermYieldToStreams();
	}

	@Override
	public Path configDir() {
		// Root config directory. PresetOverrides resolves pritavan/advanced.properties
		// beneath it.
		return FMLPaths.CONFIGDIR.get();
	}

	@Override
	public int vegetation() {
		return StreamsConfigNeo.vegetation();
	}

	@Override
	public int allWaterFlora() {
		return StreamsConfigNeo.allWaterFlora();
	}

	@Override
	public int allWaterBanks() {
		return StreamsConfigNeo.allWaterBanks();
	}

	@Override
	public boolean customBanks() {
		return StreamsConfigNeo.customBanks();
	}

	@Override
	public boolean fastTerrainEstimate() {
		return StreamsConfigNeo.fastTerrainEstimate();
	}

	@Override
	public int terrainSamplingMode() {
		return StreamsConfigNeo.terrainSamplingMode();
	}

	@Override
	public double gradeWindowAbove() {
		// Uses the active preset's gradeWindowAbove field unless an override is set. For example,
		// gradeWindowAbove=40 in advanced.properties is clamped by PresetOverrides to 32, and 32
		// is returned. The first call to either grading getter triggers the lazy load in
		// PresetOverrides, which finds the file through configDir above.
		return PresetOverrides.gradeWindowAbove(StreamsConfigNeo.preset().gradeWindowAbove);
	}

	@Override
	public double gradeWindowBelow() {
		// Same lookup for the lower window: a value from the main config wins over the standalone
		// file for this key, and a non-numeric entry is logged and skipped, so the preset value is
		// used.
		return PresetOverrides.gradeWindowBelow(StreamsConfigNeo.preset().gradeWindowBelow);
	}

	@Override
	public int physicsModWater() {
		return StreamsConfigNeo.physicsModWater();
	}

	@Override
	public String outletBiomes() {
		return StreamsConfigNeo.outletBiomes();
	}

	@Override
	public boolean reterraforgedCompat() {
		return StreamsConfigNeo.reterraforgedCompat();
	}

	@Override
	public boolean fastOceanSkip() {
		return StreamsConfigNeo.fastOceanSkip();
	}

	@Override
	public int biomeBoostPercent() {
		return StreamsConfigNeo.biomeBoostPercent();
	}

	@Override
	public String biomeBoostBlacklist() {
		return StreamsConfigNeo.biomeBoostBlacklist();
	}

	@Override
	public String streamBiomeBlacklist() {
		return StreamsConfigNeo.streamBiomeBlacklist();
	}

	@Override
	public String underwaterFloraBiomeBlacklist() {
		return StreamsConfigNeo.underwaterFloraBiomeBlacklist();
	}

	@Override
	public int bankGrassPercent() {
		return StreamsConfigNeo.bankGrassPercent();
	}

	@Override
	public int underwaterFlora() {
		return StreamsConfigNeo.underwaterFlora();
	}

	@Override
	public int underwaterFloraPercent() {
		return StreamsConfigNeo.underwaterFloraPercent();
	}

	@Override
	public int floraRadius() {
		return StreamsConfigNeo.floraRadius();
	}

	@Override
	public boolean flowVanillaRivers() {
		return StreamsConfigNeo.flowVanillaRivers();
	}

	@Override
	public boolean riverSeamAgreement() {
		return StreamsConfigNeo.riverSeamAgreement();
	}

	@Override
	public int bankFeatures() {
		return StreamsConfigNeo.bankFeatures();
	}

	@Override
	public String terrainAccuracyPreset() {
		// Reports only the preset's name, so the grading windows returned above can differ from
		// that preset's own values when overrides are set.
		return StreamsConfigNeo.preset().name();
	}

	@Override
	public boolean vanillaWaterFlow() {
		return StreamsConfigNeo.vanillaWaterFlow();
	}

	@Override
	public double vesselDriftSpeed() {
		return StreamsConfigNeo.vesselDriftSpeed();
	}

	@Override
	public BlockState streamWaterState(int flowDir8) {
		// With the baked fluid switched off, this defers to the interface's default state, so
		// callers get a state either way.
		if (!StreamsConfigNeo.bakedStreamFluid()) return IPlatformHelper.super.streamWaterState(flowDir8);
		// The direction is clamped into 0 through 8 before FLOW is set, so -1 becomes 0 and 12
		// becomes 8; an out-of-range value never reaches setValue.
		return StreamFluids.STREAM_BLOCK.get().defaultBlockState()
				.setValue(StreamLiquidBlock.FLOW, Mth.clamp(flowDir8, 0, 8));
	}

	@Override
	public BlockState streamFallingState(int flowDir8) {
		if (!StreamsConfigNeo.bakedStreamFluid()) return IPlatformHelper.super.streamFallingState(flowDir8);
		// Uses the same block with LEVEL forced to 8, the liquid level that marks falling fluid,
		// and the same clamped flow direction.
		return StreamFluids.STREAM_BLOCK.get().defaultBlockState()
				.setValue(BlockStateProperties.LEVEL, 8)
				.setValue(StreamLiquidBlock.FLOW, Mth.clamp(flowDir8, 0, 8));
	}
}
