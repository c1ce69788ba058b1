// Stand-in for android-viewflow's ViewFlow: shows one adapter view at a time, filling its bounds;
// a horizontal fling or setSelection() switches pages, telling the listener and the indicator.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		public void onSwitched(View view, int position);
	}

	private Adapter mAdapter;
	private int mPosition = 0;
	private View mCurrent;
	private ViewSwitchListener mListener;
	private TitleFlowIndicator mIndicator;
	private final GestureDetector mGestures;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			show(Math.min(mPosition, Math.max(mAdapter.getCount() - 1, 0)));
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				int next = mPosition + (velocityX < 0 ? 1 : -1);
				if (mAdapter == null || next < 0 || next >= mAdapter.getCount())
					return false;
				// The page switches at once, without the scrolling animation android-viewflow uses
				// to move between pages.
				setSelection(next);
				return true;
			}
		});
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		show(0);
	}

	@Override
	public View getSelectedView() {
		return mCurrent;
	}

	@Override
	public int getSelectedItemPosition() {
		return mPosition;
	}

	@Override
	public void setSelection(int position) {
		show(position);
		if (mCurrent != null) {
			if (mListener != null)
				mListener.onSwitched(mCurrent, mPosition);
			if (mIndicator != null)
				mIndicator.onSwitched(mCurrent, mPosition);
		}
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mListener = listener;
	}

	public void setFlowIndicator(TitleFlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.onSwitched(mCurrent, mPosition);
	}

	/**
	 * Only the current page is ever a child here, whereas android-viewflow keeps neighbouring
	 * pages as a side buffer.
	 */
	private void show(int position) {
		View old = mCurrent;
		removeAllViewsInLayout();
		mCurrent = null;
		mPosition = position;
		if (mAdapter != null && position >= 0 && position < mAdapter.getCount()) {
			mCurrent = mAdapter.getView(position, old, this);
			addViewInLayout(mCurrent, 0, generateDefaultLayoutParams(), true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mCurrent == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		mCurrent.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(resolveSize(mCurrent.getMeasuredWidth(), widthMeasureSpec),
				resolveSize(mCurrent.getMeasuredHeight(), heightMeasureSpec));
		mCurrent.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mCurrent != null)
			mCurrent.layout(0, 0, right - left, bottom - top);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		return mGestures.onTouchEvent(ev) || handled;
	}
}
