/*
 * Holds every tunable of the river network as one immutable record and offers two ways to build
 * it. The defaults overloads form a chain. Each shorter form supplies one trailing argument and
 * calls the next longer one, ending at the eight-argument form, which fixes the remaining
 * thirty-six of the forty-four components. Each with method rebuilds the record through the
 * canonical constructor, passing every component through except the ones it replaces. Because no
 * two with methods replace the same component, calls on different components give the same result
 * in any order. The record validates nothing, and only withHydraulics substitutes a value, turning
 * null into HydraulicGeometry.OFF.
 */
package dev.pritavan.core.config;

/**
 * Tunables for the river network. The shorter {@code defaults} overloads fill the trailing
 * parameters with fixed values.
 */
public record StreamsConfig(int seaLevel, double plateScale, double plateJitter, int gridSpacing, int terrainSampleSpacing, int valleySnapRadius,
		int terrainFit, int lakeSampleSpacing, boolean legacyShaping, boolean adaptiveGridRead, double minRiverAccumulation,
		double baseWidth, double maxWidth, double widthScale, double streamDepth, int stepDeltaY,
		double bankWidth, double bankSlope, double bankNoise, double bankSteepFactor, double ditchInset, double aRiver,
		double borderMargin, int smoothingPasses, double meanderStrength, int seaLevelExtension, double reconnectRadius,
		double wetnessDryCutoff, double wetnessWetReference, boolean connectNearbyWater, double connectRadius,
		boolean sinkRooted, boolean growFromWater, double growDensity, boolean confineToBanks, boolean containmentBerm,
		double wetnessMultiplier, double wetnessDryFloor, int minSeaChainNodes, int minLengthScope, double lakeMinArea,
		double lakeMaxArea, String outletBiomes, HydraulicGeometry hydraulics) {
	public static StreamsConfig defaults() {
		// Passes gridSpacing 12, widthScale 1.0, plateScale 1024, terrainSampleSpacing 0,
		// valleySnapRadius 0, terrainFit 4, lakeSampleSpacing 3 and legacyShaping false to the
		// eight-argument form.
		return defaults(12, 1.0, 1024, 0, 0, 4, 3, false);
	}

	/**
	 * The parameter order differs from the component order: widthScale comes second here but is
	 * the fourteenth component, and plateScale comes third but is the second. plateScale is taken
	 * as an int and widened to the double component.
	 */
	public static StreamsConfig defaults(int gridSpacing, double widthScale, int plateScale, int terrainSampleSpacing, int valleySnapRadius, int terrainFit, int lakeSampleSpacing, boolean legacyShaping) {
		// Fixed values: seaLevel 63, plateJitter 0.45, adaptiveGridRead true, minRiverAccumulation
		// 3, baseWidth 0.4, maxWidth 16, streamDepth 0.24, stepDeltaY 1, bankWidth 2.0, bankSlope
		// 0.2, bankNoise 0.21, bankSteepFactor 3.5, ditchInset 3.0, aRiver 1.0, borderMargin 0,
		// smoothingPasses 3, meanderStrength 1.2, seaLevelExtension 128, reconnectRadius 96,
		// wetness cutoff 0.2 and reference 0.7, connectNearbyWater false with connectRadius 24,
		// sinkRooted false, growFromWater true, growDensity 0.75, confineToBanks false,
		// containmentBerm true, wetnessMultiplier 1.0, wetnessDryFloor 0.02, minSeaChainNodes 3,
		// minLengthScope 2, lakeMinArea 1024, lakeMaxArea 0, an empty outletBiomes and hydraulics
		// OFF.
		return new StreamsConfig(63, plateScale, 0.45, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, true, 3, 0.4, 16, widthScale, 0.24, 1, 2.0, 0.2, 0.21, 3.5, 3.0, 1.0, 0.0, 3, 1.2, 128, 96.0, 0.2, 0.7, false, 24.0, false, true, 0.75, false, true, 1.0, 0.02, 3, 2, 1024, 0.0, "", HydraulicGeometry.OFF);
	}

	/**
	 * Seven-argument form for callers that do not choose a shaping mode.
	 */
	public static StreamsConfig defaults(int gridSpacing, double widthScale, int plateScale, int terrainSampleSpacing, int valleySnapRadius, int terrainFit, int lakeSampleSpacing) {
		// Fills legacyShaping with false and otherwise forwards the arguments unchanged.
		return defaults(gridSpacing, widthScale, plateScale, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, false);
	}

	public static StreamsConfig defaults(int gridSpacing, double widthScale, int plateScale, int terrainSampleSpacing, int valleySnapRadius, int terrainFit) {
		// Fills lakeSampleSpacing with 3.
		return defaults(gridSpacing, widthScale, plateScale, terrainSampleSpacing, valleySnapRadius, terrainFit, 3);
	}

	/**
	 * Shortest explicit form. For example, defaults(16, 1.0, 1024, 32, 8) passes through the six-
	 * and seven-argument forms and ends with terrainFit 4, lakeSampleSpacing 3 and legacyShaping
	 * false.
	 */
	public static StreamsConfig defaults(int gridSpacing, double widthScale, int plateScale, int terrainSampleSpacing, int valleySnapRadius) {
		// Fills terrainFit with 4, the same value the no-argument defaults passes.
		return defaults(gridSpacing, widthScale, plateScale, terrainSampleSpacing, valleySnapRadius, 4);
	}

	/** Same config with a different outlet biome set. */
	public StreamsConfig withOutletBiomes(String biomes) {
		// Replaces only the forty-third component, outletBiomes. The string is stored as given,
		// including null.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, biomes, hydraulics);
	}

	/** Same config with a different lake-size band (min/max area). */
	public StreamsConfig withLakeArea(double minArea, double maxArea) {
		// Replaces lakeMinArea and lakeMaxArea together and stores both as given, with no ordering
		// between them enforced here.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, minArea, maxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different sea level. */
	public StreamsConfig withSeaLevel(int seaLevel) {
		// The parameter shadows the component, so the bare name here is the new value and all
		// other components carry over.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different minLengthScope. */
	public StreamsConfig withMinLengthScope(int minLengthScope) {
		// Replaces the fortieth component, minLengthScope. The parameter shadows the field, so the
		// new value is the one passed.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different minSeaChainNodes. */
	public StreamsConfig withMinSeaChainNodes(int minSeaChainNodes) {
		// Replaces the thirty-ninth component, minSeaChainNodes, and copies the rest.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different minRiverAccumulation. */
	public StreamsConfig withMinRiverAccumulation(double minRiverAccumulation) {
		// Replaces the eleventh component, minRiverAccumulation. It is a double here even though
		// defaults supplies the integer literal 3.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different wetnessMultiplier. */
	public StreamsConfig withWetnessMultiplier(double multiplier) {
		// The parameter is named multiplier and lands in the wetnessMultiplier slot;
		// wetnessDryFloor beside it is copied.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, multiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different wetnessDryFloor. */
	public StreamsConfig withWetnessDryFloor(double floor) {
		// The parameter floor lands in the wetnessDryFloor slot, right after wetnessMultiplier.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, floor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different connectNearbyWater/connectRadius pair. */
	public StreamsConfig withConnect(boolean connect, double radius) {
		// Sets connectNearbyWater and connectRadius in one call, so the radius is stored even when
		// connect is false.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connect, radius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different sinkRooted switch. */
	public StreamsConfig withSinkRooted(boolean sinkRooted) {
		// Replaces the thirty-second component. The parameter shadows the field, so the passed
		// switch is the one stored.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/**
	 * Returns a copy with growFromWater replaced, which defaults sets to true.
	 */
	public StreamsConfig withGrowFromWater(boolean growFromWater) {
		// Only the thirty-third component changes; growDensity next to it is copied, not reset.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different adaptiveGridRead switch. */
	public StreamsConfig withAdaptiveGridRead(boolean adaptiveGridRead) {
		// Replaces the tenth component, adaptiveGridRead, which defaults sets to true.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different growDensity. */
	public StreamsConfig withGrowDensity(double growDensity) {
		// Replaces the thirty-fourth component, growDensity. The value is stored without a range
		// check.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/**
	 * Returns a copy with confineToBanks replaced, which defaults sets to false.
	 */
	public StreamsConfig withConfineToBanks(boolean confine) {
		// The parameter confine fills the thirty-fifth slot, and containmentBerm after it is
		// copied.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confine, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different containmentBerm switch. */
	public StreamsConfig withContainmentBerm(boolean berm) {
		// The parameter berm fills the thirty-sixth slot, containmentBerm, which defaults sets to
		// true.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, berm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different meander strength, base/max width and stream depth. */
	public StreamsConfig withAppearance(double meanderStrength, double baseWidth, double maxWidth, double streamDepth) {
		// Replaces four components spread through the list: baseWidth is twelfth, maxWidth
		// thirteenth, streamDepth fifteenth and meanderStrength twenty-fifth. widthScale, between
		// them, is copied, and baseWidth versus maxWidth is not checked.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different bankNoise. */
	public StreamsConfig withBankNoise(double bankNoise) {
		// Replaces the nineteenth component, bankNoise, and leaves bankWidth, bankSlope and
		// bankSteepFactor as they are.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
	}

	/** Same config with a different channel-geometry set; null means {@link HydraulicGeometry#OFF}. */
	public StreamsConfig withHydraulics(HydraulicGeometry hydraulics) {
		// Null maps to HydraulicGeometry.OFF, so a record built through this method never holds
		// null hydraulics. The other with methods copy whatever hydraulics the record already has.
		return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics == null ? HydraulicGeometry.OFF : hydraulics);
	}
}
