/*
 * An abstract adapter that makes one row per index, inflating a view or reusing one and setting
 * its text from getItemText. Subclasses supply the count and the texts. notifyDataChangedEvent
 * tells every registered observer.
 */
package wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of text for a WheelView, each in itemLayout with its text in the view itemTextId.
 */
public abstract class WheelTextAdapter {
  private Context context;
  private int itemLayout;
  private int itemTextId;
  private DataSetObservable observers = new DataSetObservable();

  protected WheelTextAdapter(Context context, int itemLayout, int itemTextId) {
    this.context = context;
    this.itemLayout = itemLayout;
    this.itemTextId = itemTextId;
  }

  public View getItem(int index, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      // attachToRoot is false, so the parent only supplies layout params and the caller adds the
      // view itself.
      view = LayoutInflater.from(context).inflate(itemLayout, parent, false);
    }
    ((TextView) view.findViewById(itemTextId)).setText(getItemText(index));
    return view;
  }

  protected abstract CharSequence getItemText(int index);

  public abstract int getItemsCount();

  /**
   * WheelView registers its redraw here in setViewAdapter.
   */
  public void registerDataSetObserver(DataSetObserver observer) {
    observers.registerObserver(observer);
  }

  /** Redraws the wheels that show this adapter. */
  public void notifyDataChangedEvent() {
    observers.notifyChanged();
  }
}
