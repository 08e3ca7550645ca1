// Stand-in for the DroidAR AR engine (not served by a registry): the view containers laid over the AR view.
package gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class GuiSetup {

	private final RelativeLayout mMainContainer;
	private final LinearLayout mTopView;
	private final LinearLayout mRightView;

	public GuiSetup(Context context) {
		mMainContainer = new RelativeLayout(context);

		mTopView = new LinearLayout(context);
		mTopView.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mMainContainer.addView(mTopView, topParams);

		mRightView = new LinearLayout(context);
		mRightView.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mMainContainer.addView(mRightView, rightParams);
	}

	/** The containers, laid over the GL view by Setup.run. */
	public View getMainContainerView() {
		return mMainContainer;
	}

	public void setRightViewAllignBottom() {
		mRightView.setGravity(Gravity.BOTTOM);
	}

	public void addViewToTop(View v) {
		mTopView.addView(v);
	}

	public void addViewToBottomRight(View v, float weight, int heightInPixels) {
		mRightView.addView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, heightInPixels, weight));
	}
}
