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

/**
 * Every override only narrows the return type, so chained calls keep AppRequestOptions. Each cast
 * assumes super returns this object or a clone of it, and a clone keeps the runtime class.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

    /**
     * Calls super for its effect and drops whatever super returns, so callers always get this same
     * instance back.
     */
    @Override
    @NonNull
    public AppRequestOptions E() { super.E(); return this; }

    @CheckResult @NonNull
    @Override
    public AppRequestOptions F() { return (AppRequestOptions)super.F(); }

    @CheckResult @NonNull
    @Override
    public AppRequestOptions G() { return (AppRequestOptions)super.G(); }

    @CheckResult @NonNull
    @Override
    public AppRequestOptions H() {
        return (AppRequestOptions)super.H();
    }

    @CheckResult @NonNull
    @Override
    public AppRequestOptions b(boolean isAnimated) {
        return (AppRequestOptions)super.b(isAnimated);
    }

    /**
     * Object.clone copies the runtime class, so the cast to AppRequestOptions holds and the copy
     * keeps every override here.
     */
    @Override
    @CheckResult
    public AppRequestOptions clone() { return (AppRequestOptions)super.clone(); }

    @CheckResult
    @NonNull
    @Override
    public AppRequestOptions b(@DrawableRes int resourceId) {
        return (AppRequestOptions)super.b(resourceId);
    }

    /**
     * The annotation declares 0.0 to 1.0, but this override adds no check of its own and passes
     * the value straight to super.
     */
    @CheckResult
    @Override
    @NonNull
    public AppRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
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
    public AppRequestOptions a(@Nullable Drawable drawable) {
        return (AppRequestOptions)super.a(drawable);
    }

    /**
     * Overloads a(Drawable) with a resource id; the annotation alone separates an int id from
     * other ints.
     */
    @CheckResult
    @NonNull
    @Override
    public AppRequestOptions a(@DrawableRes int resourceId) {
        return (AppRequestOptions)super.a(resourceId);
    }

    @CheckResult
    @NonNull
    @Override
    public AppRequestOptions a(boolean isCacheable) {
        return (AppRequestOptions)super.a(isCacheable);
    }

    @CheckResult
    @Override
    @NonNull
    public AppRequestOptions override(int width, int height) {
        return (AppRequestOptions)super.override(width, height);
    }

    @CheckResult
    @Override
    @NonNull
    public AppRequestOptions signature(@NonNull Key transformation) {
        return (AppRequestOptions)super.signature(transformation);
    }

    @CheckResult
    @Override
    @NonNull
    public <Y> AppRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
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
    public AppRequestOptions a(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestOptions)super.a(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public AppRequestOptions apply(@NonNull BaseRequestOptions<?> baseRequest) {
        return (AppRequestOptions)super.apply(baseRequest);
    }

    @NonNull
    @Override
    public AppRequestOptions a() {
        return (AppRequestOptions)super.a();
    }

}
