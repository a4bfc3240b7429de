/*
 * A FrameLayout that adds no behaviour; it has only the Context constructor, so it can be created
 * from code but not inflated from XML.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that holds the menu, behind the content.
 */
public class CustomViewBehind extends FrameLayout {

	public CustomViewBehind(Context context) {
		super(context);
	}
}
