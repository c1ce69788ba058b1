// Stand-in for android-viewflow's TitleFlowIndicator: a text showing the title of the ViewFlow's
// current page, following each switch.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TitleFlowIndicator extends TextView {

	private TitleProvider mTitleProvider;
	private int mPosition = 0;

	public TitleFlowIndicator(Context context) {
		super(context);
	}

	public TitleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitleProvider(TitleProvider provider) {
		mTitleProvider = provider;
		onSwitched(null, mPosition);
	}

	void onSwitched(View view, int position) {
		mPosition = position;
		if (mTitleProvider != null)
			setText(mTitleProvider.getTitle(position));
	}
}
