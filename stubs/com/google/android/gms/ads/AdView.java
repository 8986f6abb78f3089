/*
 * Stand-in for the ad service's AdView: a plain view that fetches and shows no ad. loadAd reports a
 * loaded ad to the listener at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		if(listener != null){
			listener.onAdLoaded();
		}
	}
}
