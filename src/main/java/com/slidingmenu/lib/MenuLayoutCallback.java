/*
 * Declares the hooks a layout supplies for a sliding menu: bounds and margin from a
 * CustomViewBehind and content View, mode and touch checks, scroll decisions, scroll progress
 * reporting, and drawing of shadows and a fade overlay.
 */
package com.slidingmenu.lib;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public interface MenuLayoutCallback {

  int getLeftBound(CustomViewBehind cvb, View content);

  int getSecondaryBound(CustomViewBehind cvb, View content);

  boolean isModeAllowed(int mode);

  boolean isTouchModeAllowed(int mode);

  boolean isTouchInView(View content, int x, int y);

  boolean isViewScrollable(View v, int dx, int x);

  boolean canScrollContent(View v, int dx, int x);

  void onPageScrolled(int position, int offset, CustomViewBehind cvb, float percent);

  int getMarginLeft(CustomViewBehind cvb, View content);

  void drawMenuShadow(Canvas canvas, int top, CustomViewBehind cvb, View content);

  void drawShadow(Canvas canvas, Drawable shadow, int marginOffset);

  void drawFadeOverlay(View cvb, Canvas canvas, float percent);
}
