// Stand-in for the Tap for Tap interstitial ad (com.tapfortap), an ad service that is not rebuilt here:
// no ad is ever ready, so nothing is ever shown.
package com.tapfortap;

import android.content.Context;

public class Interstitial {

	public interface InterstitialListener {
		void interstitialOnReceive(Interstitial interstitial);
		void interstitialOnFail(Interstitial interstitial, String reason, Throwable error);
		void interstitialOnShow(Interstitial interstitial);
		void interstitialOnTap(Interstitial interstitial);
		void interstitialOnDismiss(Interstitial interstitial);
	}

	public static Interstitial create(Context context, InterstitialListener listener) {
		return new Interstitial();
	}

	public boolean isReadyToShow() {
		return false;
	}

	public void load() {
	}

	public void showAndLoad() {
	}
}
