/*
 * Robolectric tests that drive OffersRingSdk against a local delivery server process started once
 * for the class. They check native ad fetches, both AppWalls, impression reports, ad opening and
 * logging. The shared Events object puts every listener callback in a blocking queue, so a test
 * can wait, in order, for what the SDK reports from its background work. Each test gets a fresh
 * host Activity and an SDK for app id app-7, and the server's printed lines are cleared first, so
 * impression checks see only the current test's posts.
 */
package com.branenex.offersrings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.branenex.android.sdk.R;
import com.branenex.offersrings.appwall.AppWallAdsRequest;
import com.branenex.offersrings.appwall.AppWallListener;
import com.branenex.offersrings.callback.OffersRingAdListener;
import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.entity.OffersRingAdRequest;
import com.branenex.offersrings.main.OffersRingSdk;
import com.branenex.offersrings.opener.AdOpener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OffersRingSdkTest {
    static DeliveryStub delivery;

    Activity host;
    OffersRingSdk sdk;
    final Events events = new Events();

    @BeforeClass
    public static void startDelivery() throws Exception {
        delivery = new DeliveryStub();
    }

    @AfterClass
    public static void stopDelivery() {
        delivery.stop();
    }

    @Before
    public void setUp() {
        // Clearing first keeps an earlier test's impression line from satisfying awaitLine.
        delivery.output.clear();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new OffersRingSdk("app-7", host);
    }

    /** What the SDK's listeners hear, in order. */
    static class Events implements AppWallListener, OffersRingAdListener {
        /**
         * An unbounded, thread-safe queue, because callbacks may arrive on other threads while the
         * test thread waits in next.
         */
        final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();

        @Override public void onInitSuccess() { heard.add("ready"); }
        @Override public void onError(Throwable e) { heard.add(e); }
        @Override public void onAdClicked(String title) { heard.add("clicked " + title); }
        @Override public void onAdOpened(String title) { heard.add("opened " + title); }
        @Override public void onAdsLoaded(List<OffersRingAd> ads) { heard.add(ads); }

        Object next() throws InterruptedException {
            // Waits up to 10 s, so a callback that never comes fails with "nothing heard" instead
            // of hanging the run.
            Object event = heard.poll(10, TimeUnit.SECONDS);
            assertNotNull("nothing heard", event);
            return event;
        }
    }

    @SuppressWarnings("unchecked")
    List<OffersRingAd> nativeAds(OffersRingAdRequest request) throws InterruptedException {
        // The next event is cast to the ad list, so an onError throwable here fails the test with
        // a ClassCastException.
        sdk.loadNativeAds(host, request, events);
        return (List<OffersRingAd>) events.next();
    }

    /** Shows the wall and lays it out; returns the bound item views. */
    List<View> showWall(boolean second) {
        assertTrue(second ? sdk.showSecondAppWall() : sdk.showAppWall());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // AppWallController sets the RecyclerView as the dialog's content view, so it is the first
        // child of the content frame.
        RecyclerView wall = (RecyclerView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Measuring and laying out at 480 by 1600 makes the RecyclerView bind its visible items;
        // without this step getChildCount would stay 0.
        wall.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        wall.layout(0, 0, 480, 1600);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < wall.getChildCount(); i++) items.add(wall.getChildAt(i));
        return items;
    }

    static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    List<String> impressionIds() throws InterruptedException {
        String line = delivery.awaitLine("impressions ");
        assertNotNull("no impressions received", line);
        List<String> ids = new ArrayList<>();
        // Collects every lineId in the posted JSON in order, for example "lineId":"101" gives 101;
        // the \w+ pattern only matches ids made of word characters.
        for (Matcher id = Pattern.compile("\"lineId\":\"(\\w+)\"").matcher(line); id.find(); ) ids.add(id.group(1));
        // The placement must be the app id given to the SDK in setUp.
        assertTrue(line, line.contains("\"placement\":\"app-7\""));
        return ids;
    }

    @Test
    public void sdkStartsImageLoaderLoaderAndLoggingFromDebuggableHost() throws Exception {
        // The flag is set before the SDK is built, because that is when it reads Logger.isEnabled
        // and switches logging on.
        host.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        sdk = new OffersRingSdk("app-7", host);
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(5, nativeAds(new OffersRingAdRequest.Builder().build()).size());
        // The logged URL must point at the local server, which shows the base URL came from the
        // system property.
        assertTrue(ShadowLog.getLogsForTag("OffersRing").toString().contains("Native offer url: http://127.0.0.1"));

        host.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        sdk = new OffersRingSdk("app-7", host);
        // Cleared after building the non-debuggable SDK, so the empty log below shows that the
        // fetch itself logged nothing.
        ShadowLog.clear();
        nativeAds(new OffersRingAdRequest.Builder().build());
        assertTrue(ShadowLog.getLogsForTag("OffersRing").isEmpty());
    }

    @Test
    public void appWallTilesShowOffersInRequestColoursAndReportImpressions() throws Exception {
        // Nothing has been loaded yet, so showing must fail.
        assertFalse(sdk.showAppWall());
        AppWallAdsRequest request = new AppWallAdsRequest();
        request.setAppWallType(OffersRingSdk.APP_WALL_TYPE_TILE);
        request.setNumberOfAds(3);
        request.setAdBackgroundColor("#FFEEDD");
        request.setMainColor("#3366CC");
        request.setMainTextColor("#FFFFFF");
        sdk.loadAppWall(host, request, events);
        assertEquals("ready", events.next());

        List<View> tiles = showWall(false);
        // numberOfAds of 3 limits the wall to three tiles.
        assertEquals(3, tiles.size());
        assertEquals("Notes & Lists", text(tiles.get(0), R.id.text_ad_title));
        // The tile shows a rating line instead of the description; the pattern accepts 4.0 through
        // 4.8.
        assertTrue(text(tiles.get(0), R.id.text_ad_description).matches("Rating: 4\\.[0-8]"));
        assertEquals("Get app", text(tiles.get(0), R.id.button_install_offer));
        // The button word differs by offer: the second offer, Road Racer, reads Play now.
        assertEquals("Play now", text(tiles.get(1), R.id.button_install_offer));
        // The requested ad background colour becomes the tile's background.
        assertEquals(Color.parseColor("#FFEEDD"), ((ColorDrawable) tiles.get(0).getBackground()).getColor());
        Button install = tiles.get(0).findViewById(R.id.button_install_offer);
        // mainColor colours the install button's background and mainTextColor its text.
        assertEquals(Color.parseColor("#3366CC"), ((ColorDrawable) install.getBackground()).getColor());
        assertEquals(Color.WHITE, install.getCurrentTextColor());
        // The default automatic mode reports the three shown ads once the wall opens.
        assertEquals(Arrays.asList("101", "102", "103"), impressionIds());
    }

    @Test
    public void defaultAppWallIsAListWithDescriptions() throws Exception {
        sdk.loadAppWall(host, events);
        assertEquals("ready", events.next());
        List<View> rows = showWall(false);
        assertEquals("Keep your notes in one place", text(rows.get(0), R.id.text_ad_description));
        assertEquals("Race through twenty tracks", text(rows.get(1), R.id.text_ad_description));
        // Neither an app nor a game: the button keeps the layout's word.
        assertEquals(host.getString(R.string.open_offer), text(rows.get(4), R.id.button_install_offer));
    }

    @Test
    public void secondAppWallLoadsShowsAndReloads() throws Exception {
        assertFalse(sdk.showSecondAppWall());
        AppWallAdsRequest games = new AppWallAdsRequest();
        games.setCategory("GAMES");
        sdk.loadSecondAppWall(host, games, events);
        assertEquals("ready", events.next());
        // The first wall was never loaded, so it still cannot be shown; the two walls hold
        // separate ads.
        assertFalse(sdk.showAppWall());
        List<View> rows = showWall(true);
        // The GAMES category gives two offers here, and the second is Block Puzzle.
        assertEquals(2, rows.size());
        assertEquals("Block Puzzle", text(rows.get(1), R.id.text_ad_title));

        Events reload = new Events();
        // A reload with its own listener reports to that one only.
        sdk.reloadSecondAppWall(host, reload);
        assertEquals("ready", reload.next());
        // Without a listener, the reload reports to the listener given when the wall was loaded.
        sdk.reloadSecondAppWall(host);
        assertEquals("ready", events.next());
    }

    @Test
    public void reloadReachesEitherListenerAndNoAdsOrFailureReachOnError() throws Exception {
        sdk.loadAppWall(host, events);
        assertEquals("ready", events.next());
        sdk.reloadAppWall(host);
        assertEquals("ready", events.next());
        Events init = new Events();
        sdk.reloadAppWall(host, init);
        assertEquals("ready", init.next());

        AppWallAdsRequest none = new AppWallAdsRequest();
        none.setCategory("BOOKS");
        sdk.loadAppWall(host, none, events);
        // A category with no offers ends in onError with this message, and the wall stays
        // unshowable.
        assertEquals("No ads in server response", ((Throwable) events.next()).getMessage());
        assertFalse(sdk.showAppWall());

        String url = System.getProperty("offersrings.delivery.url");
        // Nothing listens on port 9 of the loopback address, so connecting fails. The SDK reads
        // the property when it is built, hence the new instance; the finally block restores the
        // URL for later tests.
        System.setProperty("offersrings.delivery.url", "http://127.0.0.1:9/api/");
        try {
            sdk = new OffersRingSdk("app-7", host);
        } finally {
            System.setProperty("offersrings.delivery.url", url);
        }
        sdk.loadAppWall(host, events);
        assertTrue(events.next() instanceof IOException);
        // A failed fetch must call onError exactly once, with no second event within half a
        // second.
        assertNull(events.heard.poll(500, TimeUnit.MILLISECONDS)); // heard once
        Events failed = new Events();
        sdk.loadNativeAds(host, failed);
        assertTrue(failed.next() instanceof IOException);
    }

    @Test
    public void nativeAdsFollowCategoryAndLimitDecodedToEveryOverload() throws Exception {
        // Both category and limit reach the server: the result is one GAMES offer.
        List<OffersRingAd> games = nativeAds(new OffersRingAdRequest.Builder().setCategory("GAMES").setLimit(1).build());
        assertEquals(1, games.size());
        assertEquals("Road Racer", games.get(0).getTitle());
        assertEquals("Race through twenty tracks", games.get(0).getDescription());

        sdk.loadNativeAds(host, events);
        @SuppressWarnings("unchecked")
        List<OffersRingAd> all = (List<OffersRingAd>) events.next();
        assertEquals(5, all.size());
        // The request without arguments returns all five offers, with Notes & Lists first.
        assertEquals("Notes & Lists", all.get(0).getTitle());

        // Without a listener the ads are only logged.
        sdk.setLoggingEnabled(true);
        sdk.loadNativeAds(host);
        sdk.loadNativeAds(host, new OffersRingAdRequest.Builder().setCategory("MUSIC").build());
        for (String title : new String[]{"Block Puzzle", "Pocket Radio"}) {
            // Ads loaded without a listener show up only as log lines, so the test polls the log
            // for up to 10 s for each expected title.
            long end = System.currentTimeMillis() + 10000;
            while (!ShadowLog.getLogsForTag("OffersRing").toString().contains("Ad loaded with title: " + title)) {
                assertTrue(title + " not logged", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void impressionsAreReportedForOneAdOrAList() throws Exception {
        List<OffersRingAd> ads = nativeAds(new OffersRingAdRequest.Builder().setLimit(3).build());
        // One ad reports just its own id: the second ad is 102.
        sdk.reportImpression(host, ads.get(1));
        assertEquals(Arrays.asList("102"), impressionIds());
        // Cleared so awaitLine finds the list report and not the earlier single one.
        delivery.output.clear();
        sdk.reportImpression(host, ads);
        assertEquals(Arrays.asList("101", "102", "103"), impressionIds());
    }

    @Test
    public void adsOpenTheirLinkOrStorePageAndWallTapsAreHeard() throws Exception {
        OffersRingAd ad = nativeAds(new OffersRingAdRequest.Builder().setLimit(1).build()).get(0);
        sdk.loadUrl(host, ad);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The default opener mode uses the ad's link.
        assertEquals("https://offers.example/101", opened.getDataString());
        sdk.loadUrl(host, ad, AdOpener.OPEN_STORE);
        assertEquals("market://details?id=com.example.notes", shadowOf(host).getNextStartedActivity().getDataString());

        sdk.loadAppWall(host, events);
        assertEquals("ready", events.next());
        // Tapping the second item opens Road Racer's link; the listener hears opened before
        // clicked.
        showWall(false).get(1).performClick();
        assertEquals("https://offers.example/102", shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals("opened Road Racer", events.next());
        assertEquals("clicked Road Racer", events.next());
    }

    @Test
    public void trackingModeRotationAndLoggingChangeTheWall() throws Exception {
        sdk.loadAppWall(host, events);
        assertEquals("ready", events.next());
        // Manual mode: showing the wall reports nothing by itself.
        sdk.changeAppWallImpressionTrackingMode(OffersRingSdk.IMPRESSIONS_MANUAL);
        sdk.setForceRotation(true);
        sdk.reloadAppWall(host);
        assertEquals("ready", events.next());
        List<View> rows = showWall(false);
        // Forced rotation moves the five ads one place left on this reload: Notes & Lists, Road
        // Racer, and so on becomes Road Racer, and so on, ending with Notes & Lists.
        assertEquals("Road Racer", text(rows.get(0), R.id.text_ad_title));
        assertEquals("Notes & Lists", text(rows.get(4), R.id.text_ad_title));

        // Manual mode: only what the host reports reaches the server.
        OffersRingAd ad = nativeAds(new OffersRingAdRequest.Builder().setCategory("MUSIC").build()).get(0);
        sdk.reportImpression(host, ad);
        assertEquals(Arrays.asList("105"), impressionIds());
        // After the pause the server has printed only the manual report, so the manual-mode
        // showing above sent none.
        Thread.sleep(300);
        assertEquals(1, delivery.output.size());

        sdk.setLoggingEnabled(true);
        showWall(false);
        // With logging on, showing the wall writes to the OffersRing tag; with it off, the log
        // stays empty.
        assertFalse(ShadowLog.getLogsForTag("OffersRing").isEmpty());
        ShadowLog.clear();
        sdk.setLoggingEnabled(false);
        showWall(false);
        assertTrue(ShadowLog.getLogsForTag("OffersRing").isEmpty());
    }
}
