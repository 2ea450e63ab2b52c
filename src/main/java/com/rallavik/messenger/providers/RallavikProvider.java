/*
 * Answers every query, whatever its URI, projection, selection or sort order, with a cursor
 * holding one row: the module id, the organization id, the account token and the mobile id read
 * from preferences and the session. Organization id and token are filled in only when extensions
 * are enabled. Insert, update, delete and getType change nothing and return null or zero.
 */
package com.rallavik.messenger.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rallavik.messenger.application.ApplicationSingleton;
import com.rallavik.messenger.events.SessionManager;
import com.rallavik.messenger.preferences.GeneralPreferences;

public class RallavikProvider extends ContentProvider {



    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        String mobileUuid = GeneralPreferences.Companion.getMobileUuid();
        Integer moduleId = GeneralPreferences.Companion.getModuleId();
        // The defaults of 0 and an empty string are what callers receive when extensions are
        // disabled or, for the token, when no account is cached.
        Integer organizationId = 0;
        String token = "";
        if (ApplicationSingleton.Companion.isExtensionsEnabled().isEnabled()) {
            organizationId = SessionManager.SessionHolder.getInstance().getCachedMode();
            // The account is checked for null before its token is read; getInstance is called
            // again for each access rather than being held once.
            if (SessionManager.SessionHolder.getInstance().getAccount() != null) {
                token = SessionManager.SessionHolder.getInstance().getAccount().getToken();
            }
        }
        String[] names = {"rallavikModuleId", "organizationId", "userToken", "mobileId"};
        MatrixCursor cursor = new MatrixCursor(names);
        // Values must stay in the same order as the column names above, because a MatrixCursor
        // matches a row to its columns by position.
        cursor.addRow(new Object[]{moduleId, organizationId, token, mobileUuid});
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        // Always reports that zero rows were changed.
        return 0;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String where, @Nullable String[] whereArgs) {
        return 0;
    }
}
