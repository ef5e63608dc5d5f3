package bd.nexus.view.cn.drilldown.circos;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * The slice(s) of a chromosome that is clipped and thus partially or totally visible. All non-visible slices have already been filtered out.
 *
 * There may be zero, one, or many slices. If there are zero slices then the entire chromosome is not visible.
 */
@RequiredArgsConstructor
class ChromClipSlices {
	/**
	 * Zero or more slices of the chromosome. Each slice is represented by a ClipSlice which has a start angle and end angle. If the slice list is empty then no part of the
	 * chromosome is within the clip.
	 */
	private final List<ClipSlice> slices;

	/**
	 * <li>true: The chromosome is entirely visible.
	 * <li>false: Some portion of the chromosome is clipped, i.e partially visible.
	 */
	private final boolean isEntireChromWithClip;

	/**
	 * An empty slice list means no part of the chromosome is visible.
	 */
	boolean isAnyPartOfChromWithinClip() {
		return !this.slices.isEmpty();
	}

	boolean isEntireChromWithinClip() {
		return this.isEntireChromWithClip;
	}

	/**
	 * @param radian radians along the arc which we want to test for clip containment
	 * @return true=radian is within at least one clip slice, false=radian is not within the clip slice
	 */
	boolean isWithinAnySlice(final double radian) {
		// A fully visible chromosome matches any angle without checking slices; otherwise the loop
		// stops at the first slice that contains the angle.
		boolean isWithinSlice = this.isEntireChromWithinClip();

		for (int sliceIndex = 0; !isWithinSlice && sliceIndex < this.slices.size(); sliceIndex++) {
			final ClipSlice slice = this.slices.get(sliceIndex);
			isWithinSlice = slice.contains(radian);
		}

		return isWithinSlice;
	}

	/**
	 * Find the portion(s) of the chromosome CN or SV call that is within the clipped regions.
	 *
	 * @param startAngle start angle of CN or SV object located on the chromosome
	 * @param endAngle end angle of CN or SV object located on the chromosome
	 */
	List<ClipSlice> calcMinEnclosingSlices(final double startAngle, final double endAngle) {
		// Yields at most one piece per slice and an empty list when the call misses every slice; a
		// clamped piece of zero width is dropped.
		final List<ClipSlice> minEnclosingSlices = new ArrayList<>(this.slices.size());

		for (ClipSlice slice : this.slices) {
			final double clampedStart = slice.clampStartAngle(startAngle);
			final double clampedEnd = slice.clampEndAngle(endAngle);

			// Keep the portion of the call within this slice only if it is non-empty
			if (clampedStart < clampedEnd) {
				minEnclosingSlices.add(new ClipSlice(clampedStart, clampedEnd));
			}
		}

		return minEnclosingSlices;
	}
}
