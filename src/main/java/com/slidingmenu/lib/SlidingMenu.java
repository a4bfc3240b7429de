/*
 * Holds only the CanvasTransform callback type, which is given a canvas and an open fraction and
 * draws on that canvas.
 */
package com.slidingmenu.lib;

import android.graphics.Canvas;

/**
 * The sliding menu; this project holds the transform type that CanvasTransformer builds.
 */
public class SlidingMenu {

	/**
	 * Draws the menu's canvas for how far it is open, from 0 (closed) to 1 (open).
	 */
	public interface CanvasTransform {
		void transform(Canvas canvas, float percentOpen);
	}
}
