/*
 * Builds a SlidingMenu.CanvasTransform by stacking canvas operations. Each builder call wraps the
 * transform held in the instance field in a new one that first runs the earlier steps, then
 * applies its own rotate, scale, translate or chained transform, and returns the result. The field
 * keeps growing, so a transform returned later includes every step added before it on the same
 * instance.
 */
package com.slidingmenu.lib;

import android.graphics.Canvas;
import android.view.animation.Interpolator;

public class CanvasTransformer {

	/**
	 * Identity curve: with it, the interpolated fraction equals percentOpen.
	 */
	private static Interpolator DEFAULT_INTERPOLATOR = new Interpolator() {
		public float getInterpolation(float t) {
			return t;
		}
	};

	private SlidingMenu.CanvasTransform transform;

	/**
	 * Seeds the stack with a transform that draws nothing, so the first wrapper always has a
	 * non-null previous to call.
	 */
	private void initBaseTransform() {
		if (transform == null) {
			transform = new SlidingMenu.CanvasTransform() {
				public void transform(Canvas canvas, float percentOpen) {
				}
			};
		}
	}

	public SlidingMenu.CanvasTransform rotate(final int from, final int to,
			final int pivotX, final int pivotY) {
		return rotate(from, to, pivotX, pivotY, DEFAULT_INTERPOLATOR);
	}

	public SlidingMenu.CanvasTransform scale(final int fromX, final int toX,
			final int fromY, final int toY, final int pivotX, final int pivotY) {
		return scale(fromX, toX, fromY, toY, pivotX, pivotY,
				DEFAULT_INTERPOLATOR);
	}

	public SlidingMenu.CanvasTransform scale(final int fromX, final int toX,
			final int fromY, final int toY, final int pivotX, final int pivotY,
			final Interpolator interpolator) {
		initBaseTransform();
		// Captured before the field is replaced; calling it first keeps earlier canvas operations
		// ahead of this one.
		final SlidingMenu.CanvasTransform previous = transform;
		transform = new SlidingMenu.CanvasTransform() {
			public void transform(Canvas canvas, float percentOpen) {
				previous.transform(canvas, percentOpen);
				float scale = interpolator
						.getInterpolation(percentOpen);
				// Blends from the to value at fraction 0 toward the from value at fraction 1; e.g.
				// fromX 1, toX 2 and fraction 0.5 give (1-2)*0.5+2 = 1.5.
				float sX = (fromX - toX) * scale + toX;
				float sY = scale * (fromY - toY) + toY;
				canvas.scale(sX, sY, pivotX, pivotY);
			}
		};
		return transform;
	}

	public SlidingMenu.CanvasTransform rotate(final int from, final int to,
			final int pivotX, final int pivotY,
			final Interpolator interpolator) {
		initBaseTransform();
		final SlidingMenu.CanvasTransform previous = transform;
		transform = new SlidingMenu.CanvasTransform() {
			public void transform(Canvas canvas, float percentOpen) {
				previous.transform(canvas, percentOpen);
				// Same blend as scale: from 0, to 90 at fraction 0.25 gives -90*0.25+90 = 67.5
				// degrees about the pivot.
				float r = interpolator.getInterpolation(percentOpen)
						* (from - to) + to;
				canvas.rotate(r, pivotX, pivotY);
			}
		};
		return transform;
	}

	public SlidingMenu.CanvasTransform chain(
			final SlidingMenu.CanvasTransform next) {
		initBaseTransform();
		final SlidingMenu.CanvasTransform previous = transform;
		transform = new SlidingMenu.CanvasTransform() {
			public void transform(Canvas canvas, float percentOpen) {
				// The passed transform runs after all earlier steps, on the same canvas and
				// fraction.
				previous.transform(canvas, percentOpen);
				next.transform(canvas, percentOpen);
			}
		};
		return transform;
	}

	public SlidingMenu.CanvasTransform translate(final int fromX,
			final int toX, final int fromY, final int toY) {
		return translate(fromX, toX, fromY, toY, DEFAULT_INTERPOLATOR);
	}

	public SlidingMenu.CanvasTransform translate(final int fromX,
			final int toX, final int fromY, final int toY,
			final Interpolator interpolator) {
		initBaseTransform();
		final SlidingMenu.CanvasTransform previous = transform;
		transform = new SlidingMenu.CanvasTransform() {
			public void transform(Canvas canvas, float percentOpen) {
				previous.transform(canvas, percentOpen);
				float scale = interpolator
						.getInterpolation(percentOpen);
				float tX = (fromX - toX) * scale + toX;
				float tY = scale * (fromY - toY) + toY;
				canvas.translate(tX, tY);
			}
		};
		return transform;
	}

}
