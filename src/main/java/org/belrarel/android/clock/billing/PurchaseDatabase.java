/*
 * SQLite helper keeping one table of bought product ids. BillingService adds a row for each
 * PURCHASED premium order, and isAdFree reports whether any row holds the premium id.
 */
package org.belrarel.android.clock.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The products of verified PURCHASED orders; the premium one makes the app ad free.
 */
public class PurchaseDatabase extends SQLiteOpenHelper {
	public PurchaseDatabase(Context context) {
		super(context, "purchases.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE purchased (_id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addPurchase(String productId) {
		ContentValues cv = new ContentValues();
		cv.put("product_id", productId);
		// Nothing stops duplicates: the same product reported twice adds a second row, which
		// isAdFree tolerates because it only checks for any match.
		getWritableDatabase().insert("purchased", null, cv);
	}

	public boolean isAdFree() {
		Cursor cursor = getReadableDatabase().query("purchased", null, "product_id = ?",
				new String[] { "org.belrarel.android.worldclock.premium" }, null, null, null);
		try {
			// Any matching row counts; the finally block closes the cursor even if getCount
			// throws.
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}
}
