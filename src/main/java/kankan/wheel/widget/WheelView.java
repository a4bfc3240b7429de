/*
 * A vertical LinearLayout whose rows come from a WheelTextAdapter. redraw rebuilds the rows
 * whenever the adapter notifies a change or the current item moves. Touch moves are turned into
 * whole-row steps that go through setCurrentItem, which clamps the index and tells each listener.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import wheel.WheelTextAdapter;

/**
 * A vertical picker: shows the adapter's rows with the current one marked; a drag up moves to the
 * following rows, a drag down to the ones before.
 */
public class WheelView extends LinearLayout {
  private WheelTextAdapter adapter;
  private int currentItem = 0;
  private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
  private float lastY;

  public WheelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
  }

  public void setViewAdapter(WheelTextAdapter viewAdapter) {
    adapter = viewAdapter;
    adapter.registerDataSetObserver(new DataSetObserver() {
      public void onChanged() {
        redraw();
      }
    });
    redraw();
  }

  public int getCurrentItem() {
    return currentItem;
  }

  public void setCurrentItem(int index) {
    // Clamps into range: with 5 items, 7 becomes 4 and -2 becomes 0; with no items, the result is
    // 0.
    index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
    if (index == currentItem) {
      return;
    }
    int old = currentItem;
    currentItem = index;
    redraw();
    for (OnWheelChangedListener listener : changingListeners) {
      listener.onChanged(this, old, index);
    }
  }

  public void addChangingListener(OnWheelChangedListener listener) {
    changingListeners.add(listener);
  }

  private void redraw() {
    for (int i = 0; i < adapter.getItemsCount(); i++) {
      // Passes the existing child at i for reuse. A view the adapter returns without a parent is
      // new, so it is appended.
      View row = adapter.getItem(i, i < getChildCount() ? getChildAt(i) : null, this);
      if (row.getParent() == null) {
        addView(row);
      }
      row.setBackgroundColor(i == currentItem ? 0xFFBBDEFB : 0);
    }
  }

  public boolean onTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      lastY = event.getY();
    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
      float rowHeight = getChildCount() > 0 && getChildAt(0).getHeight() > 0
        ? getChildAt(0).getHeight() : 40 * getResources().getDisplayMetrics().density;
      // Truncates toward zero. With 40 px rows, a move from 300 to 215 gives 2 steps and lastY
      // becomes 220, so the spare 5 px carry into the next move.
      int steps = (int) ((lastY - event.getY()) / rowHeight);
      if (steps != 0) {
        lastY -= steps * rowHeight;
        setCurrentItem(currentItem + steps);
      }
    }
    // Consuming every event, including the down, is what lets the view receive the moves that
    // follow.
    return true;
  }
}
