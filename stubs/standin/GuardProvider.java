/*
 * Stand-in for the headset's guard provider (authority com.iqiyi.vr.provider), another program:
 * serves guard/1 (settings) and guard/5 (boundary data), the projected columns only, from what
 * its caller sets; an update stores the values and notifies that row's uri.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class GuardProvider extends ContentProvider {
    public static final String AUTHORITY = "com.iqiyi.vr.provider";
    private static final String[] SETTING_COLUMNS = {"appRequestShow", "sensitivity", "systemRequestShow", "downHeadShow"};
    private static final String[] DATA_COLUMNS = {"customizeData", "defaultData", "customizeDepth"};
    private static final Map<String, String> values = new HashMap<>();

    /** Installs the provider with every column unset. */
    public static void install() {
        values.clear();
        Robolectric.setupContentProvider(GuardProvider.class, AUTHORITY);
    }

    /** Sets a column of guard/1 or guard/5 without notifying. */
    public static synchronized void set(String column, String value) {
        values.put(column, value);
    }

    public static synchronized String get(String column) {
        return values.get(column);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection != null ? projection : "5".equals(uri.getLastPathSegment()) ? DATA_COLUMNS : SETTING_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) row[i] = get(columns[i]);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues update, String selection, String[] args) {
        for (String key : update.keySet()) set(key, update.getAsString(key));
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
