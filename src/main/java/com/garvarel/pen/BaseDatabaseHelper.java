/*
 * Keeps a SQLite table of coloring categories, each with a name, a sku and its purchase state.
 * onCreate drops the table, rebuilds it and inserts nine seed rows. onUpgrade reads the old rows,
 * calls onCreate, then copies the old purchased values back by sku. The query methods open the
 * database, walk a cursor into Category objects or strings, then close both cursor and database.
 * updatePurchase stores the App.getHashForSku value for a sku. onCreate, onUpgrade and
 * updatePurchase all depend on the context kept by the constructor.
 */
package com.garvarel.pen;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import units.App;
import units.Category;
import units.Config;

public class BaseDatabaseHelper extends SQLiteOpenHelper
{

    /**
     * Holds the context given to the constructor; App.getHashForSku and getSharedPreferences need
     * it in onCreate, onUpgrade and updatePurchase.
     */
    protected Context mContext;



    public BaseDatabaseHelper(Context context)
    {
        // Database file ColorItDB at schema version 11. Raising this number makes SQLiteOpenHelper
        // call onUpgrade with the old and new numbers on the next open, and onUpgrade rebuilds the
        // whole table.
        super(context, "ColorItDB", null, 11);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d("BaseDatabaseHelper", "onCreate");
        // The drop matters when onUpgrade calls onCreate: the existing table is discarded, so the
        // CREATE below builds the current columns and the seed rows are not inserted twice.
        String sql = "DROP TABLE IF EXISTS categories;";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS categories (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "sku TEXT, " +
                "purchased TEXT, " +
                "purchased_by_upgrade TEXT, " +
                "purchase_time TIMESTAMP" +
                ") ";
        db.execSQL(sql);

        // One ContentValues is reused for every insert. Each row puts name, purchased and sku
        // again, replacing the previous row's values. purchased_by_upgrade is never put, so it is
        // NULL in every seeded row.
        ContentValues values = new ContentValues();

        values.put("name", "animals");


        // When Config.VERSION is 1, each category starts out holding the hash App.getHashForSku
        // gives for its sku in purchased; otherwise purchased starts as an empty string.
        if(Config.VERSION == 1){
            values.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.animals"));
            values.put("sku", "itss.fingerpen.animals");
        } else {
            // In debug builds only the animals row gets a different sku; the other eight rows
            // always use their product sku.
            if (Config.DEBUG){
                values.put("purchased", "");
                values.put("sku", "android.test.purchased");
            } else {
                values.put("purchased", "");
                values.put("sku", "itss.fingerpen.animals");
            }

        }


        db.insert("categories", null, values);

        values.put("name", "numbers_and_letters");

        if(Config.VERSION == 1){
            values.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.numbersletters"));
        } else {
            values.put("purchased", "");
        }

        values.put("sku", "itss.fingerpen.numbersletters");


        db.insert("categories", null, values);

        values.put("name", "for_kids");

        if(Config.VERSION == 1){
            values.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.4kids"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.4kids");

        db.insert("categories", null, values);

        values.put("name", "for_boys");

        if(Config.VERSION == 1){
            values.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.4boys"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.4boys");

        db.insert("categories", null, values);

        values.put("name", "for_girls");

        if(Config.VERSION == 1){
            values.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.4girls"));
        } else {
            values.put("purchased", "");
        }

        values.put("sku", "itss.fingerpen.4girls");

        db.insert("categories", null, values);

        values.put("name", "shapes");

        if(Config.VERSION == 1){
            values.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.shapes"));
        } else {
            values.put("purchased", "");
        }

        values.put("sku", "itss.fingerpen.shapes");
        db.insert("categories", null, values);

        values.put("name", "space");

        if(Config.VERSION == 1){
            values.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.space"));
        } else {
            values.put("purchased", "");
        }

        values.put("sku", "itss.fingerpen.space");

        db.insert("categories", null, values);

        values.put("name", "christmas");

        if(Config.VERSION == 1){
            values.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.christmas"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.christmas");

        db.insert("categories", null, values);

        values.put("name", "halloween");

        if(Config.VERSION == 1){
            values.put("purchased", App.getHashForSku(mContext, "itss.fingerpen.halloween"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.halloween");

        db.insert("categories", null, values);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion)
    {

        if (newVersion > oldVersion)
        {
            Log.e("DB", "on upgarde");

            // All old rows are queried before onCreate drops the table, so that their sku and
            // purchased values can be written back into the new seed rows.
            Cursor c = db.rawQuery("Select * FROM categories", new String[0]);
            c.moveToFirst();


            // Example: an upgrade from 5 to 11 sets the upgrade flag in the settings preferences,
            // while one from 2 or from 7 does not. commit writes the flag before the table is
            // rebuilt.
            if(newVersion >= 7 && oldVersion <= 6 && oldVersion >= 3){
                SharedPreferences settings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
                settings.edit().putBoolean("upgrade", true).commit();
            }

            // Table is recreated; previous purchase states are copied back from the old rows
            onCreate(db);

            while (!c.isAfterLast())
            {
                // Rows are matched by sku. An old row whose sku has no new seed row updates
                // nothing, and a seed row with no old match keeps its seeded purchased value.
                if(oldVersion != 7){
                    db.execSQL("UPDATE categories SET purchased = '" + c.getString(c.getColumnIndex("purchased")) + "' WHERE sku = '" + c.getString(c.getColumnIndex("sku")) + "'");
                } else {
                    // Only when coming from version 7, each matched row also gets
                    // purchased_by_upgrade set to the sku's hash, the same kind of value
                    // updatePurchase stores in purchased.
                    db.execSQL("UPDATE categories SET purchased_by_upgrade = '" + App.getHashForSku(mContext, c.getString(c.getColumnIndex("sku"))) + "' WHERE sku = '" + c.getString(c.getColumnIndex("sku")) + "'");
                    db.execSQL("UPDATE categories SET purchased = '" + c.getString(c.getColumnIndex("purchased")) + "' WHERE sku = '" + c.getString(c.getColumnIndex("sku")) + "'");
                }

                c.moveToNext();
            }

            c.close();
        }
    }


    /**
     * Builds one Category per row from name, purchased, sku and purchased_by_upgrade, in that
     * argument order. On an empty table moveToFirst leaves the cursor after the last row, so the
     * list comes back empty. The database is closed before the method returns.
     */
    public ArrayList<Category> getCategories(){

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Category> categories = new ArrayList<Category>();

        String sql = "SELECT * FROM categories";
        Cursor cursor = db.rawQuery(sql, new String[0]);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            categories.add(new Category
                    (cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("purchased")),
                            cursor.getString(cursor.getColumnIndex("sku")),
                            cursor.getString(cursor.getColumnIndex("purchased_by_upgrade"))));

            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return categories;
    }

    /**
     * Walks every row in the same way as getCategories but keeps only the sku column. An empty
     * table gives an empty list.
     */
    public ArrayList<String> getSkus(){
        ArrayList<String> skus = new ArrayList<String>();

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM categories";
        Cursor cursor = db.rawQuery(sql, new String[0]);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            skus.add(cursor.getString(cursor.getColumnIndex("sku")));

            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return skus;
    }

    /**
     * Marks a sku as bought by storing its App.getHashForSku value in purchased. Both values go in
     * as bound arguments, and a sku with no row changes nothing.
     */
    public void updatePurchase(String sku){
        String p = App.getHashForSku(mContext, sku);
        Log.d("PURCHASE", "UPDATE sku: " + sku);
        String sql = "UPDATE categories " +
                "SET purchased = ? " +
                "WHERE sku = ?";

        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql, new Object[] { p, sku });
        db.close();
    }

    /**
     * Reads the row right after moveToFirst without checking the row count, so it expects a row
     * with this name. String.valueOf turns a null name into the text "null".
     */
    public Category getCategoryByName(String name){

        String sql = "SELECT * FROM categories WHERE categories.name = ? LIMIT 1";
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });
        cursor.moveToFirst();

        Log.d("DB", "cursor length " + cursor.getCount());

        Category c = new Category(cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("purchased")),
                cursor.getString(cursor.getColumnIndex("sku")),
                cursor.getString(cursor.getColumnIndex("purchased_by_upgrade")));

        cursor.close();
        db.close();

        return c;
    }

    public Category getCategoryBySku(String sku){
        String sql = "SELECT * FROM categories WHERE categories.sku = ? LIMIT 1";
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(sku) });
        cursor.moveToFirst();

        Log.d("DB", "cursor length " + cursor.getCount());
        Category category;
        // A query returns its column set even when no row matches, so this branch only covers a
        // result with no columns; a missing row is handled by the catch.
        if (cursor.getColumnCount() == 0) {
            category = null;
        } else {
            try {
                category = new Category(cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("purchased")),
                        cursor.getString(cursor.getColumnIndex("sku")),
                        cursor.getString(cursor.getColumnIndex("purchased_by_upgrade")));
                cursor.close();
                db.close();

            } catch (CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
                cursor.close();
                db.close();
                category = null;
            }
        }
        return category;
    }



}
