/*
 * Checks the cities content provider through a ContentResolver. On query it serves a cities table
 * filled from a bundled asset, and it filters with selection arguments. Bulk inserts skip null
 * entries and return only the rows they stored, and updates are refused with an exception.
 */
package org.belrarel.android.clock.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.security.ProviderException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CitiesContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void importsTheAssetAndFindsCitiesByName() {
        Cursor all = resolver.query(CitiesContentProvider.CitiesUris.citiesUri, null, null, null, null);
        // More than 40 rows only shows that the asset was read; the exact count is not fixed.
        assertTrue("cities imported: " + all.getCount(), all.getCount() > 40);
        all.close();

        // The pattern "San %" matches exactly two cities in the asset; the first returned is San
        // Diego, with its timezone, country code and admin1 code in projection order.
        Cursor c = resolver.query(CitiesContentProvider.CitiesUris.citiesUri,
                new String[] { "display_name", "timezone", "country_code", "admin1_code" },
                "display_name LIKE ?", new String[] { "San %" }, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("San Diego", c.getString(0));
        assertEquals("America/Los_Angeles", c.getString(1));
        assertEquals("US", c.getString(2));
        assertEquals("CA", c.getString(3));
        c.close();
    }

    @Test
    public void bulkInsertCountsRowsAndUpdateIsRefused() {
        ContentValues a = new ContentValues();
        a.put("display_name", "Testville");
        a.put("timezone", "Europe/Berlin");
        ContentValues b = new ContentValues(a);
        b.put("display_name", "Testburg");
        // The null entry in the middle is skipped, so a three-element array returns 2.
        assertEquals(2, resolver.bulkInsert(CitiesContentProvider.CitiesUris.citiesUri,
                new ContentValues[] { a, null, b }));

        Cursor c = resolver.query(CitiesContentProvider.CitiesUris.citiesUri, null,
                "display_name LIKE ?", new String[] { "Test%" }, null);
        assertEquals(2, c.getCount());
        c.close();

        // The refusal is expected as java.security.ProviderException; any other exception type
        // fails the test.
        try {
            resolver.update(CitiesContentProvider.CitiesUris.citiesUri, a, null, null);
            fail("update is not supported");
        } catch (ProviderException expected) {
        }
    }
}
