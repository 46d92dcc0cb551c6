/*
 * Stand-in for the kankan wheel widget, which no registry serves: only the members that
 * SearchDialog calls.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A wheel of text items, drawn with the current one in the middle. */
public class WheelView extends View {
    private ArrayWheelAdapter<?> adapter;
    private int visibleItems = 3;
    private boolean cyclic;
    private int currentItem;
    private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * This stub handles no touch, so only setCurrentItem and scroll turn the wheel, unlike the
     * kankan wheel, which a drag or fling also turns.
     */
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects index; out of range it wraps on a cyclic wheel and is ignored otherwise. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            index = (index % count + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        currentItem = index;
        invalidate();
    }

    /** Moves itemsToScroll items, one step at a time, over time ms, telling the listeners. */
    public void scroll(final int itemsToScroll, int time) {
        for (OnWheelScrollListener l : scrollingListeners) {
            l.onScrollingStarted(this);
        }
        // This stub jumps a whole item per step on delayed posts and draws no motion in between,
        // unlike the kankan wheel, which scrolls smoothly by pixels.
        final int steps = Math.max(1, Math.abs(itemsToScroll));
        for (int i = 1; i <= steps; i++) {
            final boolean last = i == steps;
            postDelayed(new Runnable() {
                public void run() {
                    setCurrentItem(currentItem + Integer.signum(itemsToScroll));
                    if (last) {
                        for (OnWheelScrollListener l : scrollingListeners) {
                            l.onScrollingFinished(WheelView.this);
                        }
                    }
                }
            }, (long) time * i / steps);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        float itemHeight = (float) getHeight() / visibleItems;
        paint.setTextSize(itemHeight * 0.6f);
        for (int row = 0; row < visibleItems; row++) {
            int index = currentItem + row - visibleItems / 2;
            if (cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            paint.setColor(row == visibleItems / 2 ? Color.BLACK : Color.GRAY);
            canvas.drawText(adapter.getItem(index), getWidth() / 2f, itemHeight * (row + 0.75f), paint);
        }
    }
}
