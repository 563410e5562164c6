/*
 * Immutable per-column record of channel and corridor membership, water surface and bed heights,
 * flow directions and distance measures. NONE supplies the values for a column that lies in
 * neither.
 */
package dev.pritavan.core.compose;

public record ColumnPlan(boolean inChannel, boolean inCorridor, int waterSurfaceY, int bedY, double bankBlend,
		double distance, double width, double gradeY, double slope, double flowDirX, double flowDirZ,
		boolean terminal, boolean source, double upstreamSlope, double fluidFlowDirX, double fluidFlowDirZ,
		double distToOutlet, double curvature, double lateral, double distToJunction, double flatRun,
		double speed) {
	/**
	 * Not in channel or corridor, with bankBlend and speed at 1.0. distance, distToOutlet and
	 * distToJunction hold Double.MAX_VALUE, which orders after any finite distance.
	 */
	public static final ColumnPlan NONE = new ColumnPlan(false, false, 0, 0, 1.0, Double.MAX_VALUE, 0, 0, 0, 0, 0, false, false, 0, 0, 0, Double.MAX_VALUE, 0, 0, Double.MAX_VALUE, 0, 1.0);

	/** True where the column has a lateral offset or a curvature. */
	public boolean hasLateral() {
		return lateral != 0 || curvature != 0;
	}
}
