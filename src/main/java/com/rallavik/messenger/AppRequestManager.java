/*
 * Makes Glide image requests for this app return TranscodeRequestBuilder instead of the plain
 * RequestBuilder, so chained option calls keep the app type. The as method is where builders are
 * created. asBitmap, asDrawable and each load overload call the superclass, which routes through
 * as, and then cast the result. setRequestOptions makes sure the stored default options are an
 * AppRequestOptions.
 */
package com.rallavik.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppRequestManager extends RequestManager {

    public AppRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<Bitmap> asBitmap() {
        return (TranscodeRequestBuilder<Bitmap>)super.asBitmap();
    }

    @CheckResult
    @NonNull
    @Override
    public TranscodeRequestBuilder<Drawable> asDrawable() {
        return (TranscodeRequestBuilder<Drawable>)super.asDrawable();
    }

    @CheckResult
    @NonNull @Override
    public <ResourceType> TranscodeRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every builder this manager hands out starts here. Glide's RequestManager builds the
        // asBitmap, asDrawable and load results through as, which is why the casts in those
        // methods hold.
        return new TranscodeRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    @CheckResult
    @NonNull @Override
    public TranscodeRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        return (TranscodeRequestBuilder<Drawable>)super.load(bitmap);
    }

    @CheckResult
    @NonNull @Override
    public TranscodeRequestBuilder<Drawable> load(@Nullable String string) {
        return (TranscodeRequestBuilder<Drawable>)super.load(string);
    }

    @CheckResult
    @NonNull @Override
    public TranscodeRequestBuilder<Drawable> load(@Nullable File file) {
        return (TranscodeRequestBuilder<Drawable>)super.load(file);
    }

    @CheckResult
    @NonNull @Override
    public TranscodeRequestBuilder<Drawable> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        // The id may name a drawable or a raw resource, as the two annotations allow.
        return (TranscodeRequestBuilder<Drawable>)super.load(resourceId);
    }

    @CheckResult
    @NonNull @Override
    @SuppressWarnings("unchecked")
    public TranscodeRequestBuilder<Drawable> load(@Nullable byte[] model) {
        return (TranscodeRequestBuilder<Drawable>)super.load(model);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Options already of the app type are stored as given. apply copies every setting of a
        // plain RequestOptions onto a new AppRequestOptions.
        if (toSet instanceof AppRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            // Wrap plain options so the app's own options type is always stored
            super.setRequestOptions(new AppRequestOptions().apply(toSet));
        }
    }
}
