/*
 * Stand-in, for tests and runs only: a phone maker's OpenID content provider
 * (content://com.heytap.openid.provider/openid). It is not in the app; a test or the
 * README's start registers it and sets openId, which it then serves in the column "openid".
 */
package openid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class OpenIdProvider extends ContentProvider {
    public volatile String openId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (openId == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"openid"});
        cursor.addRow(new Object[]{openId});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
