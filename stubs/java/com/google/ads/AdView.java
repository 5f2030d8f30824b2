// Stand-in for the ad service's banner view: inflates from a layout, shows nothing and answers
// every request with NO_FILL, as there is no ad server here.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener m_listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (m_listener != null)
			m_listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}
}
