package com.norvirix.souratalkahf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on tablets, widens the span count so items stay near the reference
 * column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected int columnCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
	}

	/**
	 * Computes the new number of grid spans to try and make the columns fit
	 * better. This should be called after initially setting the span count and
	 * the number of columns.
	 * 
	 * @param columns
	 *            The initial number of span columns.
	 */
	protected final int computeSpanCount(int columns) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
			return columns;
		// wait for layout if necessary:
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ColumnLayoutListener(recyclerView));
			return columns;
		}

		// compute the number of spans:
		Context context = recyclerView.getContext();
		if (DeviceUtils.isTablet(context)) {
			final int TEST_COLUMN_COUNT = 9;
			// Target item width: the reference width split into the requested columns.
			final int column_width = DeviceUtils.getReferenceWidth(context) / columns;
			final int width = recyclerView.getWidth();
			int ideal_span_count = columns;
			int min_err = Integer.MAX_VALUE;
			int last_err = Integer.MAX_VALUE;
			// Tries up to 9 counts from columns upward; error first falls, then rises, so the loop
			// stops once it grows. E.g. reference 600/3 = 200 and width 1000: 3 gives 333, 4 gives
			// 250, 5 gives 200, 6 gives 166, so 5 is chosen.
			for (int span_offset = 0; span_offset < TEST_COLUMN_COUNT; span_offset++) {
				int span_count = columns + span_offset;
				int item_width = width / span_count;
				int err = Math.abs(item_width - column_width);
				if (err < min_err) {
					min_err = err;
					ideal_span_count = span_count;
				} else if (err > last_err) {
					break;
				}
				last_err = err;
			}
			return ideal_span_count;
		}
        // Phones keep the requested column count.
		return columns;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// columnCount keeps the first span count, so each recompute starts from it.
		setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView,
			RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		if (columnCount == 0) {
			columnCount = spanCount;
		}
	}

	protected final class ColumnLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			super();
			this.recyclerView = recyclerView;
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// depending on the android version, remove the listener:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The removeGlobalOnLayoutListener name is the only one before API 16; removing
				// first makes this run once.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			// we can now recompute the span count of the grid:
			GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView
					.getLayoutManager();
			// Goes through the RecyclerView's current layout manager, which is expected to be a
			// GridLayoutManager.
			gridLayoutManager.setSpanCount(computeSpanCount(columnCount));
		}
	}
}
