/*
 * Turns an ad into an ACTION_VIEW intent and starts it from the stored context. The mode fixed at
 * construction picks either the ad's link or a market details URL built from the package passed to
 * open. The listener is told only after the start succeeds.
 */
package com.branenex.offersrings.opener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.logging.Logger;

/**
 * Opens an ad: its link, or the store page of its package.
 */
public class AdOpener {

    // Opening options
    public final static int OPEN_LINK = 0;
    public final static int OPEN_STORE = 1;

    public interface AdOpenListener {
        void onAdOpened();
    }

    private final Context context;
    private final AdOpenListener listener;
    private final int pathToOpen;

    public AdOpener(Context context, AdOpenListener listener) {
        this(context, listener, OPEN_LINK);
    }

    /**
     * @param pathToOpen OPEN_LINK or OPEN_STORE.
     */
    public AdOpener(Context context, AdOpenListener listener, int pathToOpen) {
        this.context = context;
        this.listener = listener;
        this.pathToOpen = pathToOpen;
    }

    public void open(String javaPackage, OffersRingAd ad) {
        String url = pathToOpen == OPEN_STORE ? "market://details?id=" + javaPackage : ad.getLink();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("No app opens " + url);
            return;
        }
        if (listener != null) {
            listener.onAdOpened();
        }
    }
}
