/*
 * Loads remote logo images into ImageViews with Glide, and resets each view first so a reused view
 * does not keep an earlier image. The fit variant trims transparent borders and then fits the
 * result centered. The team variant shows the image untransformed inside the view, and the crop
 * variant reuses the fit path.
 */
package com.lordeno.v3;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;

public final class LogoLoadHelper {

    private LogoLoadHelper() {
    }

    public static void loadFit(@NonNull ImageView imageView, @Nullable String url) {
        // Clearing cancels any pending Glide request for this view, so a slower earlier load
        // cannot overwrite the new one.
        Glide.with(imageView.getContext()).clear(imageView);
        imageView.setImageResource(R.drawable.ic_logo_fallback_loading);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A null or empty url leaves the fallback drawable showing and starts no request.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Glide.with(imageView.getContext())
                .load(url)
                .transform(new MultiTransformation<>(
                        new TransparentTrimTransformation(),
                        new FitCenter()
                ))
                .placeholder(R.drawable.ic_logo_fallback_loading)
                .error(R.drawable.ic_logo_fallback_loading)
                .fallback(R.drawable.ic_logo_fallback_loading)
                .into(imageView);
    }

    public static void loadTeam(@NonNull ImageView imageView, @Nullable String url) {
        Glide.with(imageView.getContext()).clear(imageView);
        imageView.setImageResource(R.drawable.ic_logo_fallback_loading);
        // CENTER_INSIDE shrinks large logos to fit but does not enlarge small ones.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Glide.with(imageView.getContext())
                .load(url)
                .placeholder(R.drawable.ic_logo_fallback_loading)
                .error(R.drawable.ic_logo_fallback_loading)
                .fallback(R.drawable.ic_logo_fallback_loading)
                .dontTransform()
                .into(imageView);
    }

    public static void loadCrop(@NonNull ImageView imageView, @Nullable String url) {
        loadFit(imageView, url);
    }
}
