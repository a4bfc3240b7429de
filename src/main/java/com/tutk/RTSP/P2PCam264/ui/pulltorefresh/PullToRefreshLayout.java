/*
 * A LinearLayout that sees every touch before its first child does. While the child cannot scroll
 * further in the drag's direction, the layout shifts the child by half the vertical drag. On
 * release it either pins the child at plus or minus the threshold and enters a refreshing or
 * loading state, or springs the child back. In either state, moves are ignored until
 * refreshFinish.
 */
package com.tutk.RTSP.P2PCam264.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Wraps a list. A drag down past the threshold while the list is at its top calls onRefresh; a drag
 * up past it while the list is at its bottom calls onLoadMore. The content follows the drag and
 * stays pulled until refreshFinish.
 */
public class PullToRefreshLayout extends LinearLayout {
  private static final int INIT = 0;
  private static final int REFRESHING = 1;
  private static final int LOADING = 2;

  private OnRefreshListener onRefreshListener;
  private int state = INIT;
  private float downY;
  private float pull;
  private float threshold;

  public interface OnRefreshListener {
    void onRefresh(PullToRefreshLayout pullToRefreshLayout);

    void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
  }

  public PullToRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Sixty density-independent pixels converted to pixels, for example 120 at density 2.
    threshold = 60 * getResources().getDisplayMetrics().density;
  }

  public void setOnRefreshListener(OnRefreshListener listener) {
    onRefreshListener = listener;
  }

  public boolean dispatchTouchEvent(MotionEvent event) {
    View content = getChildAt(0);
    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      downY = event.getY();
      pull = 0;
      break;
    case MotionEvent.ACTION_MOVE:
      if (state != INIT) {
        break;
      }
      float dy = event.getY() - downY;
      // canScrollVertically(-1) asks whether the child can still scroll up. dy is measured from
      // the down point, so moving the finger back past that point drops the pull to 0.
      boolean atTop = dy > 0 && !content.canScrollVertically(-1);
      boolean atBottom = dy < 0 && !content.canScrollVertically(1);
      // Half the finger's way, so the pull is felt.
      pull = atTop || atBottom ? dy / 2 : 0;
      content.setTranslationY(pull);
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      // Example at density 2: a finger 300 px down while the list is at its top gives a pull of
      // 150, which is over the 120 threshold, so onRefresh fires.
      if (state == INIT && pull >= threshold) {
        state = REFRESHING;
        content.setTranslationY(threshold);
        if (onRefreshListener != null) {
          onRefreshListener.onRefresh(this);
        }
      } else if (state == INIT && pull <= -threshold) {
        state = LOADING;
        content.setTranslationY(-threshold);
        if (onRefreshListener != null) {
          onRefreshListener.onLoadMore(this);
        }
      } else if (state == INIT) {
        content.setTranslationY(0);
      }
      // Reset so that a stray up event with no new down cannot trigger again.
      pull = 0;
      break;
    }
    // Events always go on to the children, so the list still scrolls and receives its clicks.
    return super.dispatchTouchEvent(event);
  }

  /** Ends a refresh or a load and puts the content back; result is the outcome code (0 done). */
  public void refreshFinish(int result) {
    state = INIT;
    getChildAt(0).setTranslationY(0);
  }
}
