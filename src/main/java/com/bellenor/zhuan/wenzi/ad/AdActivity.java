// Stand-in: no ad SDK is named, so showAd() shows nothing and goes straight on to openToText().
package com.bellenor.zhuan.wenzi.ad;

import com.bellenor.zhuan.wenzi.base.BaseActivity;

/**
 * A screen that shows an ad before opening the speech-to-text screen.
 */
public abstract class AdActivity extends BaseActivity {

    /**
     * Calls openToText() directly, so subclasses get it at once and no ad is shown.
     */
    protected void showAd() {
        openToText();
    }

    /** Runs once the ad is over. */
    protected abstract void openToText();
}
