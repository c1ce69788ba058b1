// Stand-in for android-viewflow's TitleProvider: gives TitleFlowIndicator the title of a page.
package org.taptwo.android.widget;

public interface TitleProvider {

	public String getTitle(int position);
}
