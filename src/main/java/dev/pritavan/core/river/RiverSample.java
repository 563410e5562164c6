package dev.pritavan.core.river;

/**
 * Result of sampling the river network at a point.
 *
 * @param distance  horizontal distance from the point to the river's center line
 * @param gradeY    interpolated riverbed height
 * @param width     interpolated river width
 * @param slope     interpolated slope
 * @param dirX      X component of the flow direction
 * @param dirZ      Z component of the flow direction
 * @param terminal  whether the segment is a terminal one
 * @param source    whether the segment is a source one
 * @param upstreamSlope slope upstream of the segment
 * @param distToOutlet  distance to the outlet
 * @param segId     id of the sampled segment
 * @param distToJunction distance to the nearest junction
 * @param flatRun   length of the flat run
 * @param speed     flow speed
 */
public record RiverSample(double distance, double gradeY, double width, double slope, double dirX, double dirZ,
                          boolean terminal, boolean source, double upstreamSlope, double distToOutlet,
                          int segId, double distToJunction, double flatRun, double speed) {
}
