/*
 * Keeps a SQLite table of drawing categories, one row per store SKU, whose purchased column marks
 * which ones are unlocked, plus an ads flag kept in preferences. The constructor reads an unlock
 * flag from SecurePreferences into a static field, and onCreate reads that field when it seeds the
 * last category. onCreate drops and rebuilds the table with ten fixed rows, and their purchased
 * values depend on Config.VERSION and Config.DEBUG. onUpgrade reads the old rows, calls onCreate,
 * then copies the old purchased values back by SKU. recordPurchase sends a bought SKU either to
 * the ads flag or to the base class's updatePurchase.
 */
package units;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvarel.pen.BaseDatabaseHelper;
import com.fingerpen.easter.R;

public class DatabaseHelper extends BaseDatabaseHelper {
	
	
	/**
	 * Static, so every instance shares the value read by the most recent constructor; onCreate and
	 * onUpgrade read it from here.
	 */
	public static boolean unlock_categories;
	private SecurePreferences prefs;

	public DatabaseHelper(Context context) {
		super(context);
		// prefs must exist before the next line reads the unlock flag from it.
		prefs = new SecurePreferences(mContext,mContext.getString(R.string.secPreference), "SECURE_PREFERENCES_KEY", true);
		unlock_categories=prefs.getBoolean(R.string.app_key_christmas_categories_unlocked, false);
		
		Log.d("DatabaseHelp easter", "odblokowanie w database" + unlock_categories);
	}
	
	public static final String NO_ADS_SKU = "itss.fingerpen.easter.noads";

	// Records the no-ads purchase: ads are shown only while it is not bought.
	public void setInAppNoAdsBought(boolean bought) {
		// Stores the inverse: passing true writes show_ads as false.
		prefs.put(R.string.coloringbook_key_show_ads, !bought);
	}

	// Records a bought SKU: the no-ads one turns ads off, any other unlocks its category.
	public void recordPurchase(String sku) {
		// The constant is on the left, so a null sku goes to updatePurchase instead of throwing
		// here.
		if (NO_ADS_SKU.equals(sku))
			setInAppNoAdsBought(true);
		else
			updatePurchase(sku);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dropping first lets onUpgrade reuse onCreate as a full rebuild without duplicating rows.
		String sql = "DROP TABLE IF EXISTS categories;";
		db.execSQL(sql);
		
		sql = "CREATE TABLE IF NOT EXISTS categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, sku TEXT, purchased TEXT, purchased_by_upgrade TEXT, purchase_time TIMESTAMP) ";
		db.execSQL(sql);
		
		//1
		ContentValues cv = new ContentValues();
		cv.put("name", "free_sample");
		// Only this row stores the literal "true"; the others hold a per-SKU hash or an empty
		// string.
		cv.put("purchased", "true");
		cv.put("sku", "finger.pen.free_sample");
		db.insert("categories", null, cv);
		
		//2
		cv.put("name", "animals");
		if(Config.VERSION == 1) {
			// With Config.VERSION 1, every paid row is seeded as already purchased through
			// App.getHashForSku; otherwise purchased starts empty.
			cv.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.animals"));
			
			cv.put("sku", "itss.fingerpen.animals");
		}
		else {
			if(Config.DEBUG) {
				cv.put("purchased", "");
				// Debug builds use the store's reserved test SKU for this row, so the purchase
				// flow can run without a real product.
				cv.put("sku", "android.test.purchased");
			} else {
				cv.put("purchased", "");
				cv.put("sku", "itss.fingerpen.animals");
			}
		}
		db.insert("categories", null, cv);
		
		//3
		cv.put("name", "numbers_and_letters");
		if(Config.VERSION == 1) {
			cv.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.numbersletters"));
		}
		else {
			cv.put("purchased", "");
		}
		cv.put("sku", "itss.fingerpen.numbersletters");
		db.insert("categories", null, cv);
		
		//4
		cv.put("name", "for_kids");
		if(Config.VERSION == 1) {
			cv.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.4kids"));
		}
		else {
			cv.put("purchased", "");
		}
		cv.put("sku", "itss.fingerpen.4kids");
		db.insert("categories", null, cv);		
		
		//5
		cv.put("name", "for_boys");
		if(Config.VERSION == 1) {
			cv.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.4boys"));
		}
		else {
			cv.put("purchased", "");
		}
		cv.put("sku", "itss.fingerpen.4boys");
		db.insert("categories", null, cv);
		
		//6
		cv.put("name", "for_girls");
		if(Config.VERSION == 1) {
			cv.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.4girls"));
		}
		else {
			cv.put("purchased", "");
		}
		cv.put("sku", "itss.fingerpen.4girls");
		db.insert("categories", null, cv);
		
		//7
		cv.put("name", "shapes");
		if(Config.VERSION == 1) {
			cv.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.shapes"));
		}
		else {
			cv.put("purchased", "");
		}
		cv.put("sku", "itss.fingerpen.shapes");
		db.insert("categories", null, cv);
		
		//8
		cv.put("name", "space");
		if(Config.VERSION == 1) {
			cv.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.space"));
		}
		else {
			cv.put("purchased", "");
		}
		cv.put("sku", "itss.fingerpen.space");
		db.insert("categories", null, cv);

		
		//9
		cv.put("name", "christmas");
		if(Config.VERSION == 1) {
			cv.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.christmas"));
		}
		else {
			cv.put("purchased", "");
		}
		cv.put("sku", "itss.fingerpen.christmas");
		db.insert("categories", null, cv);

		
		//10
		
		cv.put("name", "easter");
		// This row is also seeded as purchased when the flag read in the constructor is true.
		if(Config.VERSION == 1 || unlock_categories) {
			cv.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.easter"));
			Log.d("DatabseHelper easter" , " odblokowuje kategorie przy tworzeniu");
		}
		else {
			cv.put("purchased", "");
		}
		cv.put("sku", "itss.fingerpen.easter");
		db.insert("categories", null, cv);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Equal or lower versions leave the table untouched.
		if(newVersion > oldVersion) {
			// The query and moveToFirst run before onCreate replaces the table, and the loop below
			// copies purchased values from this cursor.
			Cursor c = db.rawQuery("Select * FROM categories", new String[] {});
			c.moveToFirst();
			
			onCreate(db);
			
			// Each old row is matched by sku, so an old SKU missing from the new seed list updates
			// nothing.
			while(!c.isAfterLast()) {
				// When the unlock flag is set, or the old version was 1, nothing is copied and the
				// rows keep the values onCreate seeded.
				if (unlock_categories) {
					Log.d("DatabaseHelper easter", "weszlo w odblokuj");
					
				}
				else if(oldVersion != 1)  {
					// carry the purchase state of the old rows over to the recreated table
					db.execSQL("UPDATE categories SET purchased = ? WHERE sku = ?", new Object[] { c.getString(c.getColumnIndex("purchased")), c.getString(c.getColumnIndex("sku")) });
				}
				
				c.moveToNext();
			}
			c.close();
		}
	}
	
	
}
