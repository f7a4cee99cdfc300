package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK's AdView (banner): an empty view that can be inflated from
 * XML. No ad is ever served: every load ends in ERROR_CODE_NO_FILL, reported to the listener at
 * once, or when a listener is set if the load came first. With no content it measures as empty.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;
    private boolean failurePending;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        failurePending = true;
        deliverPendingFailure();
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
        deliverPendingFailure();
    }

    private void deliverPendingFailure() {
        if (failurePending && adListener != null) {
            failurePending = false;
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }
}
