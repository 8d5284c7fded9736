/*
 * Runs the SDK flow inside a Robolectric Activity: it loads the app wall, shows it once the
 * listener reports init success, then loads native ads and reports an impression for the first
 * one. Two CountDownLatch objects let the test thread wait up to 10 seconds each for the SDK's
 * asynchronous callbacks. The boolean that await returns is ignored, so a timeout does not fail
 * the run; it simply continues. The main looper is then pumped, the latest dialog is written out
 * through AppStart.save, and the delivery output is printed before it is stopped.
 */
package com.branenex.offersrings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.branenex.offersrings.appwall.AppWallListener;
import com.branenex.offersrings.callback.OffersRingAdListener;
import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.main.OffersRingSdk;
import com.zennevia.slowmotionvideo20.AppStart;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's SDK example: a host Activity uses the SDK against the delivery API stand-in, which
 * this starts. The AppWall is saved as target/screens/appwall.png. Run: mvn test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {
    @Test
    public void run() throws Exception {
        // Created before the try so the finally block stops it even when building the host, a
        // callback or a wait throws.
        DeliveryStub delivery = new DeliveryStub();
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();

            final OffersRingSdk sdk = new OffersRingSdk("example-app", host);
            final CountDownLatch wallReady = new CountDownLatch(1);
            sdk.loadAppWall(host, new AppWallListener() {
                @Override public void onInitSuccess() { wallReady.countDown(); }
                @Override public void onError(Throwable e) { System.out.println("AppWall error: " + e); }
                @Override public void onAdClicked(String title) { System.out.println("Clicked " + title); }
                @Override public void onAdOpened(String title) { System.out.println("Opened " + title); }
            });
            // Waits for onInitSuccess to count down; showAppWall is called afterwards even if the
            // wait timed out, and its result is only printed.
            wallReady.await(10, TimeUnit.SECONDS);
            System.out.println("AppWall shown: " + sdk.showAppWall());

            final CountDownLatch adsLoaded = new CountDownLatch(1);
            sdk.loadNativeAds(host, new OffersRingAdListener() {
                @Override
                public void onAdsLoaded(List<OffersRingAd> ads) {
                    for (OffersRingAd ad : ads) System.out.println("Native ad: " + ad.getTitle() + " - " + ad.getDescription());
                    // On an empty list get(0) throws before countDown runs, so the await below
                    // would wait its full 10 seconds.
                    sdk.reportImpression(host, ads.get(0));
                    adsLoaded.countDown();
                }

                @Override
                public void onError(Throwable e) {
                    System.out.println("Native ads error: " + e);
                }
            });
            adsLoaded.await(10, TimeUnit.SECONDS);

            // Let the wall's images arrive, then save it.
            for (int i = 0; i < 100; i++) {
                // About 2 s in total: each 20 ms wall-clock sleep gives background image loads
                // time to post results, and each idle runs what they posted to the main looper.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The wall is taken to be the most recent dialog; if none was shown, getLatestDialog
            // returns null and this line throws.
            AppStart.save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "appwall.png");
            // Blocks until the delivery output has a line with "impressions ", the text
            // DeliveryServer prints for a received impressions POST; the 500 ms after it lets more
            // output arrive before printing.
            delivery.awaitLine("impressions ");
            Thread.sleep(500);
            for (String line : delivery.output) System.out.println("Delivery stand-in: " + line);
        } finally {
            delivery.stop();
        }
    }
}
