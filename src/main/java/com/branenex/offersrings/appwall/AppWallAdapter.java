/*
 * Backs a RecyclerView app wall in which each non-null ad becomes a styled row and each null entry
 * becomes a progress-spinner row. The caller must hand over the list with setAds first. It can
 * then append or drop a trailing loading row with addLoadingItem and removeLoadingItem, which
 * notify the view, while addAd and removeAd change the list silently. Binding colors each row from
 * the AppWallAdsRequest and fills in the title and either the description or a random rating. It
 * loads the image through Universal Image Loader with retries and routes taps to AdOpener and the
 * AppWallListener. The request's wall type, read once at construction, picks both the row layout
 * and the description text.
 */
package com.branenex.offersrings.appwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.branenex.android.sdk.R;
import com.branenex.offersrings.opener.AdOpener;
import com.branenex.offersrings.logging.Logger;
import com.branenex.offersrings.main.OffersRingSdk;
import com.branenex.offersrings.entity.OffersRingAd;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The adapter uses the shared ads list as its only item state, so the item count and row types
 * always follow the list as it is at that moment.
 */
public class AppWallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Caches the views of an ad row, looked up by id. The tile and list layouts both have to
     * supply every one of these ids.
     */
    public static class AdHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ProgressBar imageProgress;
        TextView title;
        TextView description;
        Button installButton;
        RelativeLayout adContainer;

        public AdHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image_ad);
            this.imageProgress = itemView.findViewById(R.id.image_ad_progress);
            this.title = itemView.findViewById(R.id.text_ad_title);
            this.description = itemView.findViewById(R.id.text_ad_description);
            this.installButton = itemView.findViewById(R.id.button_install_offer);
            this.adContainer = itemView.findViewById(R.id.popup_item_ad);
        }
    }

    /**
     * Row shown for a null list entry, usually a "loading more" indicator at the end of the list.
     */
    static class LoadingHolder extends RecyclerView.ViewHolder {
        FrameLayout progressHolder;
        ProgressBar progressBar;

        public LoadingHolder(View itemView) {
            super(itemView);
            Logger.debug("LoadHolder creation");
            this.progressHolder = itemView.findViewById(R.id.progress_holder);
            this.progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }

    private AppWallListener listener;
    private Context context;
    /**
     * Null until setAds is called. getItemCount reports 0 in that state, but addAd, removeAd and
     * getItemViewType would throw.
     */
    private List<OffersRingAd> ads;
    private AppWallAdsRequest adsRequest;
    /**
     * Copied from the request at construction, so later changes to the request's wall type don't
     * affect this adapter.
     */
    private int adType;

    public AppWallAdapter(Context context, AppWallAdsRequest adsRequest, AppWallListener listener) {
        this.context = context;
        this.adsRequest = adsRequest;
        this.adType = adsRequest.getAppWallType();
        this.listener = listener;
    }

    /**
     * A null entry is the loading marker that getItemViewType maps to type 1. It is notified at
     * the new last index, for example at index 3 when three ads were present.
     */
    public void addLoadingItem() {
        addAd(null);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Doesn't notify the RecyclerView, so the caller must follow it with a matching notify call.
     */
    public void removeAd(int position) {
        ads.remove(position);
    }

    /**
     * Also no notification. A null adData adds a loading row rather than an ad.
     */
    public void addAd(OffersRingAd adData) {
        ads.add(adData);
    }

    public void loadImage(final String url, final ImageView image, final ProgressBar progressBar) {
        loadImage(url, image, progressBar, 0);
    }

    /**
     * previousAttempts carries the count of loads already started for this image, so each retry
     * continues the same budget instead of restarting at zero.
     */
    private void loadImage(final String url, final ImageView image, final ProgressBar progressBar, final int previousAttempts) {

        // A null or empty URL goes to displayImage too, which cancels the recycled view's earlier
        // load and shows the empty-URI placeholder.
        String fixedUrl = url;

        if (url != null && url.startsWith("//")) {
            fixedUrl = "https:" + url;
        }

        ImageLoader imageLoader = ImageLoader.getInstance();
        // resetViewBeforeLoading clears a recycled ImageView so the previous ad's picture isn't
        // shown while the new one loads. Empty URIs and failures both show the broken-image
        // drawable.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_broken_image_black_24dp)
                .showImageOnFail(R.drawable.ic_broken_image_black_24dp)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .build();

        // This local shadows the adapter's listener field inside this method, so the field is not
        // reached from here.
        ImageLoadingListener listener = new ImageLoadingListener() {

            // Counted across retries so the retry limit holds
            private int loadAttempts = previousAttempts;

            @Override
            public void onLoadingStarted(String imageUri, View view) {

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Starting from 0, this becomes 1 on the first start, 2 on the first retry, and so
                // on.
                loadAttempts++;

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                Throwable cause = failReason.getCause();

                Logger.error("Image loading failed: " + String.valueOf(cause));
                if (cause != null) {
                    cause.printStackTrace();
                }

                // The retry passes imageUri, which is already the fixed URL. Trace: five started
                // loads that all fail leave loadAttempts at 5, so the fifth failure stops
                // retrying.
                if (loadAttempts < 5) {
                    loadImage(imageUri, image, progressBar, loadAttempts);
                }


            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                Logger.error("Image loading canceled: " + imageUri);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                // Marks the view once an image has loaded.
                image.setTag("loaded");

            }
        };

        // Each call passes a fresh listener, so a retry's count lives only in the listener it was
        // given.
        imageLoader.displayImage(fixedUrl, image, options, listener);

    }

    /**
     * The adapter keeps the caller's list rather than a copy, so outside changes to that list
     * change what the adapter shows.
     */
    public void setAds(List<OffersRingAd> ads) {
        this.ads = ads;
    }

    /**
     * The list must end with the loading marker. After removal, getItemCount equals the old last
     * index (for example 4 when five items were present), which is exactly the position to notify.
     */
    public void removeLoadingItem() {
        removeAd(getItemCount() - 1);
        notifyItemRemoved(getItemCount());
    }

    @Override
    public int getItemCount() {
        return ads != null ? ads.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 means a loading row and 0 an ad; onCreateViewHolder depends on the same
        // numbering.
        return ads.get(position) == null ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The holder's class, fixed by onCreateViewHolder from the view type, decides how the row
        // is bound.
        if (holder instanceof LoadingHolder) {
            // Color.parseColor throws IllegalArgumentException for strings it can't parse, so
            // every color in the request must be a form such as "#RRGGBB".
            if (adsRequest.getMainColor() != null) {
                ((LoadingHolder) holder).progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(adsRequest.getMainColor()), PorterDuff.Mode.SRC_ATOP);
            }
        } else {

            final AdHolder adHolder = (AdHolder) holder;
            final OffersRingAd ad = ads.get(position);

            adHolder.title.setText(ad.getTitle());

            if (adsRequest.getAdTextColor() != null) {
                adHolder.description.setTextColor(Color.parseColor(adsRequest.getAdTextColor()));
            }

            if (adsRequest.getAdBackgroundColor() != null) {
                adHolder.adContainer.setBackgroundColor(Color.parseColor(adsRequest.getAdBackgroundColor()));
            }

            if (adsRequest.getMainColor() != null) {
                adHolder.imageProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor(adsRequest.getMainColor()), PorterDuff.Mode.SRC_ATOP);
            }

            // The pressed-state styling is used only when all four button colors are given.
            // Otherwise the code falls back to the main color and main text color, and if those
            // are missing the layout's own button look stays.
            if (adsRequest.getButtonBackgroundColor() != null &&
                adsRequest.getButtonBackgroundColorPressed() != null &&
                adsRequest.getButtonTextColor() != null &&
                adsRequest.getButtonTextColorPressed() != null) {

                final Button installButton = adHolder.installButton;
                final String backgroundColor = adsRequest.getButtonBackgroundColor();
                final String backgroundColorPressed = adsRequest.getButtonBackgroundColorPressed();
                final String textColor = adsRequest.getButtonTextColor();
                final String textColorPressed = adsRequest.getButtonTextColorPressed();

                installButton.setBackgroundColor(Color.parseColor(backgroundColor));
                installButton.setTextColor(Color.parseColor(textColor));

                // The colors are applied when the finger goes down and restored on ACTION_UP.
                // Other actions, such as ACTION_MOVE, leave the colors unchanged.
                adHolder.installButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            installButton.setBackgroundColor(Color.parseColor(backgroundColor));
                            installButton.setTextColor(Color.parseColor(textColor));
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            installButton.setBackgroundColor(Color.parseColor(backgroundColorPressed));
                            installButton.setTextColor(Color.parseColor(textColorPressed));
                        }

                        // Returning false leaves the event unconsumed, so the button's click
                        // listener set below still fires.
                        return false;

                    }
                });
            } else if (adsRequest.getMainColor() != null &&
                       adsRequest.getMainTextColor() != null) {

                // In this branch both touch states set the same main colors.
                final Button installButton = adHolder.installButton;
                final String backgroundColor = adsRequest.getMainColor();
                final String textColor = adsRequest.getMainTextColor();

                installButton.setBackgroundColor(Color.parseColor(backgroundColor));
                installButton.setTextColor(Color.parseColor(textColor));

                adHolder.installButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            installButton.setBackgroundColor(Color.parseColor(backgroundColor));
                            installButton.setTextColor(Color.parseColor(textColor));
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            installButton.setBackgroundColor(Color.parseColor(backgroundColor));
                            installButton.setTextColor(Color.parseColor(textColor));
                        }

                        return false;

                    }
                });
            }

            switch (adType) {
                case OffersRingSdk.APP_WALL_TYPE_LIST :
                    adHolder.description.setText(ad.getDescription());

                    // When the divider width is anything other than -1, the row's bottom margin is
                    // set from getMarginWidth, which leaves a gap below each list row.
                    if(adsRequest.getAdDividerWidth() != -1) {

                        int marginWidth = adsRequest.getMarginWidth();
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) adHolder.adContainer.getLayoutParams();
                        params.setMargins(0, 0, 0, marginWidth);
                        adHolder.adContainer.setLayoutParams(params);

                    }

                    break;
                case OffersRingSdk.APP_WALL_TYPE_TILE :

                    // Tile layout shows a random rating between 4.0 and 4.8 instead of the description
                    Random random = new Random();
                    double minRating = 4.0;
                    double maxRating = 4.8;
                    // nextDouble lies in [0, 1), so the rating lies in [4.0, 4.8). For example,
                    // 0.5 gives 4.4.
                    double rating = minRating + (random.nextDouble() * (maxRating - minRating));
                    // Rounding to one place can still print "4.8", for example 4.79 becomes
                    // "Rating: 4.8". Locale.US keeps the decimal point a dot under every device
                    // locale.
                    String ratingString = "Rating: " + String.format(Locale.US, "%.1f", rating);
                    adHolder.description.setText(ratingString);

                    break;
                default :
                    adHolder.description.setText(ad.getDescription());
                    break;
            }

            Logger.debug("Adapter: " + ad.getTitle() + "(" + ad.getId() + ") - " + ad.getImageUrl());
            // This runs on every bind, so a recycled row gets its new ad's image, with a fresh
            // retry budget.
            loadImage(ad.getImageUrl(), adHolder.image, adHolder.imageProgress);

            // The match ignores case, so "apps" and "Apps" both give "Get app". getCategory must
            // not return null here. For other categories this code doesn't set the button text.
            switch (ad.getCategory().toUpperCase()) {
                case "APPS": adHolder.installButton.setText("Get app"); break;
                case "GAMES": adHolder.installButton.setText("Play now"); break;
            }

            // A tap opens the ad through AdOpener with the ad's package name and the ad itself.
            // onAdOpened is reported by AdOpener's callback, while onAdClicked is reported
            // directly after open is called.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AdOpener(context,
                        new AdOpener.AdOpenListener() {
                            @Override
                            public void onAdOpened() {
                                listener.onAdOpened(ad.getTitle());
                            }
                        }
                    ).open(ad.getJavaPackage(), ad);

                    listener.onAdClicked(ad.getTitle());

                }
            };

            // The button and the whole row share one listener, so tapping either does the same
            // thing.
            adHolder.installButton.setOnClickListener(clickListener);
            adHolder.adContainer.setOnClickListener(clickListener);

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder viewHolder;

        // Type 1 comes from getItemViewType for a null entry and gets the loading layout.
        if (viewType == 1) {
            View v = inflater.inflate(R.layout.item_loading, parent, false);
            viewHolder = new LoadingHolder(v);
        } else {
            View v;
            // Only the tile type uses the tile layout; the list type and any other value use the
            // list layout.
            switch (adType) {
                case OffersRingSdk.APP_WALL_TYPE_TILE:
                    v = inflater.inflate(R.layout.item_ad_tile, parent, false);
                    break;
                default:
                    v = inflater.inflate(R.layout.item_ad_list, parent, false);
                    break;
            }
            viewHolder = new AdHolder(v);
        }

        return viewHolder;
    }


}
