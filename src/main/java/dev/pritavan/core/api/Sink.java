package dev.pritavan.core.api;

/**
 * One sink found by discovery: its position, its ground height, the channel
 * width there, the drained area, and the length of the chain that reached it.
 */
public record Sink(double x, double z, double y, double width, double acc, double chainLength) {}
