// Stand-in for the Tap for Tap ad banner (com.tapfortap), an ad service that is not rebuilt here:
// an empty view that never receives an ad, so it takes no height.
package com.tapfortap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Banner extends View {

	public interface BannerListener {
		void bannerOnReceive(Banner banner);
		void bannerOnFail(Banner banner, String reason, Throwable error);
		void bannerOnTap(Banner banner);
	}

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener is dropped here, whereas the library's banner calls it back.
	 */
	public void setListener(BannerListener listener) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0); // no ad, so nothing to show: no height
	}
}
