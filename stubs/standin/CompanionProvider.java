/*
 * Stand-in for the ForceTube companion app's content provider (authority
 * com.SolmeLor.ForceTubeVRChannels), another program: serves the channel order its caller sets.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompanionProvider extends ContentProvider {
    public static final String AUTHORITY = "com.SolmeLor.ForceTubeVRChannels";
    private static final List<String> rows = new ArrayList<>();

    /** Installs the provider; row N (at most six) holds the newline-separated gun names of channel row N. */
    public static void install(String... channelRows) {
        rows.clear();
        rows.addAll(Arrays.asList(channelRows).subList(0, Math.min(6, channelRows.length)));
        Robolectric.setupContentProvider(CompanionProvider.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "devices"});
        for (int i = 0; i < rows.size(); i++) cursor.addRow(new Object[]{i, rows.get(i)});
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
