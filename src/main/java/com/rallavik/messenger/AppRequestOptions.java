/*
 * Narrows the return type of common Glide RequestOptions methods to AppRequestOptions, so chained
 * calls keep the app type. Each override calls super and either casts the result or returns this.
 * The cast holds because Glide's option methods return either this or a clone, and cloning keeps
 * the runtime class. AppRequestManager relies on apply here to convert plain options.
 */
package com.rallavik.messenger;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions implements Cloneable {

    @Override
    @NonNull
    public AppRequestOptions lock() { super.lock(); return this; }

    @CheckResult @NonNull
    @Override
    public AppRequestOptions centerCrop() { return (AppRequestOptions)super.centerCrop(); }

    @CheckResult @NonNull
    @Override
    public AppRequestOptions centerInside() { return (AppRequestOptions)super.centerInside(); }

    @CheckResult @NonNull
    @Override
    public AppRequestOptions circleCrop() {
        return (AppRequestOptions)super.circleCrop();
    }

    @CheckResult @NonNull
    @Override
    public AppRequestOptions useAnimationPool(boolean isAnimated) {
        return (AppRequestOptions)super.useAnimationPool(isAnimated);
    }

    @Override
    @CheckResult
    public AppRequestOptions clone() { return (AppRequestOptions)super.clone(); }

    @CheckResult
    @NonNull
    @Override
    public AppRequestOptions placeholder(@DrawableRes int resourceId) {
        return (AppRequestOptions)super.placeholder(resourceId);
    }

    @CheckResult
    @Override
    @NonNull
    public AppRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // Glide throws IllegalArgumentException for values outside 0 to 1. For example, 0.5 on a
        // 200 by 100 target loads at 100 by 50.
        return (AppRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @Override
    @NonNull
    public AppRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (AppRequestOptions)super.diskCacheStrategy(strategy);
    }

    @CheckResult
    @NonNull @Override
    public AppRequestOptions priority(@NonNull Priority priority) {
        return (AppRequestOptions)super.priority(priority);
    }

    @CheckResult
    @NonNull
    @Override
    public AppRequestOptions error(@Nullable Drawable drawable) {
        return (AppRequestOptions)super.error(drawable);
    }

    /**
     * Overloads error(Drawable) with a resource id; the annotation alone separates an int id from
     * other ints.
     */
    @CheckResult
    @NonNull
    @Override
    public AppRequestOptions error(@DrawableRes int resourceId) {
        return (AppRequestOptions)super.error(resourceId);
    }

    @CheckResult
    @NonNull
    @Override
    public AppRequestOptions skipMemoryCache(boolean isCacheable) {
        // A true argument makes Glide bypass the memory cache for the request. Disk caching is
        // governed separately by diskCacheStrategy.
        return (AppRequestOptions)super.skipMemoryCache(isCacheable);
    }

    @CheckResult
    @Override
    @NonNull
    public AppRequestOptions override(int width, int height) {
        // Fixes the load size in pixels instead of taking it from the target view.
        return (AppRequestOptions)super.override(width, height);
    }

    @CheckResult
    @Override
    @NonNull
    public AppRequestOptions signature(@NonNull Key transformation) {
        // The key is mixed into Glide's cache key, so changing it makes Glide treat the same model
        // as a new cache entry.
        return (AppRequestOptions)super.signature(transformation);
    }

    @CheckResult
    @Override
    @NonNull
    public <Y> AppRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        // Sets one typed Glide Option; the generic Y ties the value to the option's type at
        // compile time.
        return (AppRequestOptions)super.set(option, value);
    }

    @CheckResult
    @Override
    @NonNull
    public AppRequestOptions decode(@NonNull Class<?> clazz) {
        return (AppRequestOptions)super.decode(clazz);
    }

    @CheckResult @NonNull
    @Override
    public AppRequestOptions format(@NonNull DecodeFormat decodeFormat) {
        return (AppRequestOptions)super.format(decodeFormat);
    }

    @CheckResult
    @Override
    @NonNull
    public AppRequestOptions downsample(@NonNull DownsampleStrategy transform) {
        return (AppRequestOptions)super.downsample(transform);
    }

    @CheckResult
    @NonNull
    @Override
    public AppRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestOptions)super.transform(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public AppRequestOptions apply(@NonNull BaseRequestOptions<?> baseRequest) {
        // Copies the settings present in baseRequest over this instance's settings.
        // AppRequestManager.setRequestOptions uses this to wrap plain options.
        return (AppRequestOptions)super.apply(baseRequest);
    }

    @NonNull
    @Override
    public AppRequestOptions autoClone() {
        // After this call, each change is made on a fresh clone rather than on this instance, and
        // the instance itself is locked.
        return (AppRequestOptions)super.autoClone();
    }

}
