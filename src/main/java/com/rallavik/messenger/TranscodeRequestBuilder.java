/*
 * Extends Glide's RequestBuilder so every chained call returns TranscodeRequestBuilder and keeps
 * the resource type. Most methods call super and cast its result. thumbnail, transition,
 * addListener and the Object, String and File load overloads instead call super and return this.
 * Instances come from AppRequestManager.as, and TranscodeType is the class the loaded resource is
 * finally delivered as, such as Drawable or Bitmap.
 */
package com.rallavik.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class TranscodeRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable
{
    /**
     * Package-private, so only code in com.rallavik.messenger can construct one; AppRequestManager.as
     * does so.
     */
    TranscodeRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        // The transcode class passed here fixes TranscodeType at runtime, for example
        // Drawable.class for builders made by asDrawable.
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> centerCrop() {
        return (TranscodeRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @CheckResult @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> centerInside() {
        return (TranscodeRequestBuilder<TranscodeType>) super.centerInside();
    }

    @CheckResult @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> circleCrop() {
        return (TranscodeRequestBuilder<TranscodeType>) super.circleCrop();
    }

    @Override
    @CheckResult
    public TranscodeRequestBuilder<TranscodeType> clone() {
        // The superclass copy keeps the runtime class through Object.clone, so the cast holds. The
        // copy can be changed without touching this builder.
        return (TranscodeRequestBuilder<TranscodeType>) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> useAnimationPool(boolean isAnimated) {
        return (TranscodeRequestBuilder<TranscodeType>)super.useAnimationPool(isAnimated);
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
        // The resource is shown while the load is in progress.
        return (TranscodeRequestBuilder<TranscodeType>)super.placeholder(resourceId);
    }

    /**
     * Unlike addListener(RequestListener) below, this returns the cast result of super rather than this.
     */
    @CheckResult @NonNull @Override
    public TranscodeRequestBuilder<TranscodeType> listener(@Nullable RequestListener<TranscodeType> requestListener) {
        // Replaces any listeners set earlier with this one; a null argument leaves none
        // registered.
        return (TranscodeRequestBuilder<TranscodeType>)super.listener(requestListener);
    }

    @CheckResult @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> thumbnail(float thumbnailMultiplier) {
        // Glide first loads the same model at this fraction of the target size. For example, 0.25
        // on a 400 by 400 target shows a 100 by 100 preview. Values outside 0 to 1 throw
        // IllegalArgumentException.
        super.thumbnail(thumbnailMultiplier);
        return this;
    }

    @CheckResult @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public TranscodeRequestBuilder<TranscodeType> load(@Nullable byte[] model) {
        // Glide turns off disk and memory caching for byte array models unless those options were
        // already set.
        return (TranscodeRequestBuilder<TranscodeType>)super.load(model);
    }

    @CheckResult
    @Override
    @NonNull
    public TranscodeRequestBuilder<TranscodeType> sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // Scales the requested size by a factor from 0 to 1 before decoding.
        return (TranscodeRequestBuilder<TranscodeType>)super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @Override
    @NonNull
    public TranscodeRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (TranscodeRequestBuilder<TranscodeType>)super.diskCacheStrategy(strategy);
    }

    @CheckResult
    @NonNull @Override
    public TranscodeRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
        return (TranscodeRequestBuilder<TranscodeType>)super.priority(priority);
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> error(@Nullable Drawable drawable) {
        return (TranscodeRequestBuilder<TranscodeType>)super.error(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> error(@DrawableRes int resourceId) {
        return (TranscodeRequestBuilder<TranscodeType>)super.error(resourceId);
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> skipMemoryCache(boolean isCacheable) {
        // A true argument bypasses the in-memory cache for this request only.
        return (TranscodeRequestBuilder<TranscodeType>)super.skipMemoryCache(isCacheable);
    }

    @CheckResult
    @Override
    @NonNull
    public TranscodeRequestBuilder<TranscodeType> override(int width, int height) {
        // Width and height in pixels replace the target's measured size for decoding.
        return (TranscodeRequestBuilder<TranscodeType>)super.override(width, height);
    }

    @CheckResult
    @Override
    @NonNull
    public TranscodeRequestBuilder<TranscodeType> signature(@NonNull Key transformation) {
        // The key joins the cache key, so a new key forces a fresh load of the same model.
        return (TranscodeRequestBuilder<TranscodeType>)super.signature(transformation);
    }

    @CheckResult
    @Override
    @NonNull
    public <Y> TranscodeRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
        return (TranscodeRequestBuilder<TranscodeType>)super.set(option, value);
    }

    @CheckResult
    @Override
    @NonNull
    public TranscodeRequestBuilder<TranscodeType> decode(@NonNull Class<?> clazz) {
        return (TranscodeRequestBuilder<TranscodeType>)super.decode(clazz);
    }

    @CheckResult
    @Override
    @NonNull
    public TranscodeRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy transform) {
        return (TranscodeRequestBuilder<TranscodeType>)super.downsample(transform);
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        return (TranscodeRequestBuilder<TranscodeType>)super.transform(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> baseRequest) {
        // Options in baseRequest overwrite the matching settings on this builder.
        return (TranscodeRequestBuilder<TranscodeType>)super.apply(baseRequest);
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        // Sets the animation used when the loaded resource is displayed, then continues chaining
        // on this same builder.
        super.transition(transitionOptions);
        return this;
    }

    /**
     * Returns this after super, unlike listener(RequestListener), which returns the cast super result.
     */
    @CheckResult
    @NonNull @Override
    public TranscodeRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
        // Adds to, rather than replaces, any listeners already registered through listener or
        // earlier addListener calls.
        super.addListener(requestListener);
        return this;
    }

    @CheckResult
    @Override
    @NonNull
    public TranscodeRequestBuilder<TranscodeType> load(@Nullable Object file) {
        // Accepts any model; Glide picks a loader from the model's runtime class when the request
        // runs.
        super.load(file);
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public TranscodeRequestBuilder<TranscodeType> load(@Nullable Bitmap file) {
        return (TranscodeRequestBuilder<TranscodeType>)super.load(file);
    }

    @CheckResult
    @Override
    @NonNull
    public TranscodeRequestBuilder<TranscodeType> load(@Nullable String file) {
        // The string may be a URL, a file path or a content URI; Glide interprets it when the load
        // runs.
        super.load(file);
        return this;
    }

    @CheckResult
    @Override
    @NonNull
    public TranscodeRequestBuilder<TranscodeType> load(@Nullable File file) {
        super.load(file);
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<TranscodeType> load(
            @DrawableRes @Nullable @RawRes Integer resourceId) {
        // The id may name a drawable or a raw resource. Glide keys its cache for resource ids with
        // a signature derived from the app's package version.
        return (TranscodeRequestBuilder<TranscodeType>)super.load(resourceId);
    }
}
