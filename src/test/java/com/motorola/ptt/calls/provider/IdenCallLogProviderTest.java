/*
 * Drives the call-log content provider through the application's ContentResolver.
 * IdenCalls.addCall inserts rows, and the filter URI looks them up by number. Update, whole-table
 * delete and an unknown URI are checked for their results, their change notifications and the
 * exceptions they raise. Columns are read by index, so the projection order decides which index
 * holds which column.
 */
package com.motorola.ptt.calls.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.calls.provider.IdenCallLogContract.IdenCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The call-log provider as another app uses it, through the authority the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class IdenCallLogProviderTest {

    @Test
    public void insertedCallComesBackByNumberFilter() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Inserts an incoming call with duration 12, the value later read back; a null Uri would
        // mean the insert failed.
        Uri row = IdenCalls.addCall(null, context, "100*200*302", 0,
                IdenCalls.INCOMING_TYPE, 1000L, 12);
        assertNotNull(row);

        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(Uri.withAppendedPath(IdenCalls.CONTENT_FILTER_URI, "100*200*302"),
                new String[] {"number", "type", "duration", "new"}, null, null, IdenCalls.DEFAULT_SORT_ORDER);
        // With this projection, index 0 is number, 1 is type, 2 is duration and 3 is new; a
        // freshly added call reads new = 1.
        assertTrue(c.moveToFirst());
        assertEquals("100*200*302", c.getString(0));
        assertEquals(IdenCalls.INCOMING_TYPE, c.getInt(1));
        assertEquals(12, c.getInt(2));
        assertEquals(1, c.getInt(3));
        // The count is checked so that a duplicate row for the number would fail.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void updateAndWholeTableDeleteNotifyObservers() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        IdenCalls.addCall(null, context, "100*200*303", 0, IdenCalls.MISSED_TYPE, 2000L, 0);
        IdenCalls.addCall(null, context, "100*200*304", 0, IdenCalls.INCOMING_TYPE, 3000L, 5);
        ContentResolver resolver = context.getContentResolver();
        List<Uri> changes = new ArrayList<>();
        // The observer is registered after the inserts, so their notifications are not recorded.
        // With descendants set to true it also receives changes on sub-URIs, and it stores each
        // change's URI in order.
        resolver.registerContentObserver(IdenCalls.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        ContentValues seen = new ContentValues();
        seen.put("new", 0);
        // Marks the missed call as seen; exactly one row has that number.
        assertEquals(1, resolver.update(IdenCalls.CONTENT_URI, seen, "number = ?", new String[] {"100*200*303"}));
        Cursor c = resolver.query(Uri.withAppendedPath(IdenCalls.CONTENT_FILTER_URI, "100*200*303"),
                new String[] {"new"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();

        // The rows are counted first so the delete with no selection must report removing all of
        // them; the two inserted rows guarantee at least two.
        Cursor all = resolver.query(IdenCalls.CONTENT_URI, null, null, null, null);
        int rows = all.getCount();
        all.close();
        assertTrue(rows >= 2);
        assertEquals(rows, resolver.delete(IdenCalls.CONTENT_URI, null, null));
        all = resolver.query(IdenCalls.CONTENT_URI, null, null, null, null);
        assertEquals(0, all.getCount());
        all.close();
        // List equality checks both order and count: one notification for the update and one for
        // the delete, each on the table's content URI.
        assertEquals(List.of(IdenCalls.CONTENT_URI, IdenCalls.CONTENT_URI), changes);
    }

    @Test
    public void unknownUriAndItemDeleteAreRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try {
            // A path the provider does not match is refused with IllegalArgumentException.
            resolver.query(Uri.parse("content://" + IdenCallLogContract.AUTHORITY + "/other"),
                    null, null, null, null);
            fail("unknown URI accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Deleting one row by id is refused with UnsupportedOperationException, while the
            // whole-table delete above is allowed.
            resolver.delete(Uri.withAppendedPath(IdenCalls.CONTENT_URI, "1"), null, null);
            fail("item delete accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
