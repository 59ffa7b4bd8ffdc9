/*
 * Adapts a grid's span count to the width of the RecyclerView it is attached to. On attach it
 * computes a count from the base count kept by setSpanCount, and the screen width divided by that
 * base count serves as the target column width. If the view has not been laid out yet (width 0), a
 * one-shot global layout listener is registered, and it recomputes once a width exists. Detaching
 * clears the view reference, so later computations fall back to the base count.
 */
package net.pelnovia.nuw.ay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Removes itself on the first global layout so it fires once, then recomputes from the outer
	 * class's base spanCount as it is at that moment.
	 */
	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView v) {
			this.recyclerView = v;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public final void onGlobalLayout() {
			RecyclerView v = this.recyclerView;
			// remove listener
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// set span count
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	};

	/**
	 * Holds the view only weakly; it is reset to an empty reference on detach, and
	 * computeSpanCount then returns the base count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Returns the base count unchanged when there is no view, no width yet, or adaptive columns
	 * are off; otherwise it returns the best-fitting count from the search below.
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView v = this.recyclerRef.get();
		if (v == null) {
			return spanCount;
		} else if (v.getWidth() == 0) {
			// layout not performed yet
			v.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(v));
			return spanCount;
		} else {
			Context context = v.getContext();
			if (!DisplayHelper.useAdaptiveColumns(context)) {
				return spanCount;
			} else {
				// pick the span count whose column width comes closest to the reference column width
				int containerWidth = v.getWidth(), avg = DisplayHelper.getScreenWidth(context) / spanCount, sc = spanCount, delta = Integer.MAX_VALUE, tsc, w, tdelta, plast = Integer.MAX_VALUE;
				// Tries at most nine counts, from spanCount to spanCount + 8, and stops early once
				// the distance starts growing. Example: screen 1080, base 2 gives target 540;
				// container 1600 gives 800 (off 260), then 533 (off 7), then 400 (off 140 > 7,
				// stop), so 3 is returned.
				for (int i = 0; i < 9; i++) {
					tsc = spanCount + i;
					w = containerWidth / tsc;
					tdelta = Math.abs(w - avg);
					if (tdelta < delta) {
						delta = tdelta;
						sc = tsc;
					} else if (tdelta > plast) {
						break;
					}
					plast = tdelta;
				}
				return sc;
			}
		}
	}

	@Override
	public void onAttachedToWindow (RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerRef = new WeakReference<RecyclerView>(view);
		// Calls super.setSpanCount so the adapted count does not replace the stored base count.
		super.setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow (RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow (view, recycler);
		this.recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The given count is kept, so each recompute starts from it; adapted counts bypass this.
		this.spanCount = spanCount;
	}

}
