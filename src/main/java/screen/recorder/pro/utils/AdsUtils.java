/*
 * Loads and releases banner ads: initBanner builds typical ad parameters from the Activity, starts
 * loading them into the BannerView and makes the view visible once an ad loads; destroyBanner
 * destroys the view. Null arguments make either call do nothing.
 */
package screen.recorder.pro.utils;

import android.app.Activity;
import android.view.View;

import com.telveza.ads.ad.AdParametersBuilder;
import com.telveza.ads.views.BannerView;

public class AdsUtils {
    public void initBanner(final Activity context, BannerView bannerView){
        if (context != null){
            AdParametersBuilder paramsBuilder = AdParametersBuilder.createTypicalBuilder(context);
            if (bannerView != null){
                bannerView.loadAd(paramsBuilder.build());
                bannerView.setLoadingOnBackground(true);
                bannerView.setListener(new BannerView.Listener() {

                    @Override
                    public void onAdLoaded() {
                        bannerView.setVisibility(View.VISIBLE);
                    }


                    // A failed load is ignored, so the view keeps whatever visibility it already
                    // had.
                    @Override
                    public void onAdLoadFailed() {}
                });
            }
        }

    }
    public void destroyBanner(final BannerView bannerView){
        if (bannerView != null){
            bannerView.destroy();
        }
    }
}
