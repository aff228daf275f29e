/* Stand-in for Create's BezierTrackPointLocation: a place on a curve (the curve's block and a segment number). */
package com.simibubi.create.content.trains.track;

import net.minecraft.core.BlockPos;

public record BezierTrackPointLocation(BlockPos curveTarget, int segment) {
}
