/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: only the members Main calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** The banner: a plain solid placeholder of its ad size. */
public class AdView extends View {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xff2e7d32);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void loadAd(AdRequest adRequest) {
        invalidate();
    }

    /** The placeholder holds nothing to release. */
    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
    }
}
