/*
 * Wraps a prebuilt SQLite file shipped in the app's assets that holds categories and subcategories
 * of codes with their descriptions. openDatabase copies the asset into the databases folder on
 * first use. After that, each query method opens the helper's writable database, reads or updates
 * it, and closes it again. Results are display strings of the form "code - description", and
 * four-character subcategory codes get a dot after the third character. Favorites live in a
 * "true"/"false" text column on subcategories: toggleFavorite changes it, and loadFavorites
 * rebuilds the in-memory list that the adapter checks.
 */
package doug.nasc.cid10;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Static, so each new helper replaces the context that the static getDbPath reads.
     */
    static Context context;

    /**
     * Cache of favorite rows in display form, filled only by loadFavorites; callers reload it
     * after toggling a favorite so it matches the database.
     */
    public ArrayList<String> favorites;

    public DatabaseHelper(Context context) {
        // Version 1 with empty onCreate and onUpgrade: the tables and data come only from the
        // asset copy.
        super(context, "dbPt.db", null, 1);
        this.context = context;
        favorites = new ArrayList<String>();
    }

    private static String getDbPath() {
        return context.getApplicationInfo().dataDir + "/databases/dbPt.db";
    }

    /**
     * Overwrites the target file with the asset's bytes, copying 1 KB chunks until read returns no
     * more data; an I/O error is passed to the caller.
     */
    public void copyDatabaseFromAssets() throws IOException {
        // Open your local db as the input stream
        InputStream databaseInput = context.getAssets().open("dbPt.db");

        // Get the path to the empty db
        String outputFileName = getDbPath();

        // make sure the databases folder exists
        File f = new File(context.getApplicationInfo().dataDir + "/databases/");
        if (!f.exists()) {
            f.mkdir();
        }

        // Open the empty db as the output stream
        OutputStream dbOutput = new FileOutputStream(outputFileName);

        // Transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        while ((length = databaseInput.read(buffer)) > 0) {
            dbOutput.write(buffer, 0, length);
        }

        // Close the streams
        dbOutput.flush();
        dbOutput.close();
        databaseInput.close();

    }

    /**
     * Left empty because the tables come from the asset copy made by openDatabase, not from SQL
     * run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Builds the full list, with each category header placed before its subcategories.
     */
    public ArrayList<String> loadEntries() {

        SQLiteDatabase db = this.getWritableDatabase();

        // Ordering by subcategory id keeps the rows of one category together, which the header
        // logic below depends on.
        String query = "SELECT subcategorias.subcat, subcategorias.descricao as desc, categorias.cat, categorias.descricao FROM subcategorias inner join categorias on categorias.id=subcategorias.categoria_id order by subcategorias.id;";

        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        // The "zzz" starting value makes the first row's category, unless it equals that text, get
        // a header.
        String cat, subcat, desc, last_cat = "zzz";
        ArrayList<String> entries = new ArrayList<String>();

        do {
            cat = cursor.getString(cursor.getColumnIndex("cat"));
            subcat = cursor.getString(cursor.getColumnIndex("subcat"));

            // Four-character codes get a dot after the third character, for example "A000" becomes
            // "A00.0"; codes of other lengths are kept as read.
            if (subcat.length() == 4) {
                String leftPart = subcat.substring(0, 3);
                String rightPart = subcat.substring(3);
                subcat = leftPart + "." + rightPart;
            }

            desc = cursor.getString(cursor.getColumnIndex("desc"));
            // copy main category only once
            if (!last_cat.equals(cat)) {
                // A header is added whenever the category differs from the previous row's. For
                // example, rows of A00 followed by rows of A01 give "A00 - ..." before the first
                // A00 subcategory and "A01 - ..." before the first A01 one.
                entries.add(cat + " - " + cursor.getString(cursor.getColumnIndex("descricao")));
                // next time
                last_cat = cat;
            }
            // categories and subcategories together
            entries.add(subcat + " - " + desc);
        } while (cursor.moveToNext());

        cursor.close();
        db.close();

        if (entries.size() == 0) {
            return null;
        } else {
            return entries;
        }

    }

    /**
     * Takes a code in display form and returns its description text, which showDetails renders as
     * HTML.
     */
    public String getDescription(String subcat) {
        // Removing the dot turns "A00.0" into the stored form "A000" and leaves a category code
        // such as "A00" unchanged.
        subcat = subcat.replace(".", "");
        Cursor cursor = null;
        String query = "";
        String description = "";
        // Length 4 selects the subcategory lookup; any other length is looked up as a category
        // code.
        if (subcat.length() == 4) {
            query = "SELECT subcategorias.subcat, subcategorias.descricao as subdesc, categorias.cat, categorias.descricao FROM subcategorias inner join categorias on categorias.id=subcategorias.categoria_id   where subcategorias.subcat = ? order by subcategorias.id;";
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{subcat});
            cursor.moveToFirst();

            description = cursor.getString(cursor.getColumnIndex("subdesc"));
            subcat = cursor.getString(cursor.getColumnIndex("subcat"));

            cursor.close();
            db.close();
        } else {
            query = "SELECT categorias.descricao FROM categorias where categorias.cat = ?";
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{subcat});
            cursor.moveToFirst();

            description = cursor.getString(cursor.getColumnIndex("descricao"));
            cursor.close();
            db.close();

        }

        return description;
    }

    public ArrayList<String> searchByDescription(String keyword) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Lowercases the term and strips its accents so it can be compared with the
        // descricao_normalized column; for example "Cólera" becomes "colera".
        String normalized = keyword.toLowerCase();
        // strip accents
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        String query = "SELECT subcategorias.subcat, subcategorias.descricao as desc FROM subcategorias where  subcategorias.descricao_normalized like ?  order by subcategorias.id;";
        // Wrapping the term in % makes LIKE match it anywhere in the description; the term is
        // bound as a parameter, not pasted into the SQL.
        Cursor cursor = db.rawQuery(query, new String[]{"%" + normalized + "%"});
        cursor.moveToFirst();
        // No match returns null rather than an empty list; refreshList then leaves the list empty.
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }
        ArrayList<String> entries = new ArrayList<String>();
        String subcat, desc;

        do {

            subcat = cursor.getString(cursor.getColumnIndex("subcat"));
            if (subcat.length() == 4) {
                String leftPart = subcat.substring(0, 3);
                String rightPart = subcat.substring(3);
                subcat = leftPart + "." + rightPart;
            }
            desc = cursor.getString(cursor.getColumnIndex("desc"));
            // categories and subcategories together
            entries.add(subcat + " - " + desc);
        } while (cursor.moveToNext());

        cursor.close();
        db.close();

        if (entries.size() == 0) {
            return null;
        } else {
            return entries;
        }
    }

    /**
     * Returns the list cached by the last loadFavorites call, or null when that list is empty.
     */
    public ArrayList<String> getFavorites() {
        if (favorites.size() > 0) {
            return favorites;
        } else {
            return null;
        }
    }

    /**
     * Must run before the first query. It copies the asset when no database file exists yet and
     * then opens that path. A failed copy is ignored, and CREATE_IF_NECESSARY still creates a file
     * if none is there.
     */
    public SQLiteDatabase openDatabase() {
        // Open the database
        File database = context.getDatabasePath("dbPt.db");
        if (!database.exists()) {
            try {
                // Copy db
                copyDatabaseFromAssets();
            } catch (Exception ignored) {
            }
        }
        return SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    /**
     * Flips the favorite flag of the item's subcategory and returns the new value as "true" or
     * "false".
     */
    public String toggleFavorite(String item) {

        // Takes the code before " -" and removes the dot, so "A00.0 - Cólera clássica" gives
        // "A000".
        String subcat = item.substring(0, item.indexOf(" -")).replace(".", "").trim();
        String q = "SELECT favorite, id FROM subcategorias where subcat=?;";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery(q, new String[]{subcat});
        cur.moveToFirst();
        String currentFav, state = "true";
        do {
            int id = cur.getInt(cur.getColumnIndex("id"));
            // Concatenating with "" turns a null column into "null", which is treated like
            // "false", so the toggle sets it to "true".
            currentFav = "" + cur.getString(cur.getColumnIndex("favorite"));
            state = "true";
            if (currentFav.equals("true")) {
                state = "false";
            }
            // Every row with that code gets the new value; the returned state is the one computed
            // for the last row.
            ContentValues newValues = new ContentValues();
            // Assign values for each column
            newValues.put("favorite", state);
            // Update
            db.update("subcategorias", newValues, "id=" + id, null);

        } while (cur.moveToNext());
        cur.close();
        db.close();
        return state;
    }

    /**
     * Rebuilds favorites from the rows flagged 'true', in id order, in the same display form as
     * loadEntries, so the adapter's contains check matches the list rows.
     */
    public void loadFavorites() {
        favorites.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        // select fav
        String q = "SELECT subcat, descricao FROM subcategorias where favorite='true' order by id;";
        Cursor cur = db.rawQuery(q, null);
        cur.moveToFirst();
        if (cur.getCount() > 0) {
            String subcat, desc;
            do {
                subcat = cur.getString(cur.getColumnIndex("subcat"));
                subcat = subcat.trim();
                // The dot is inserted after the third character without a length check, so "A000"
                // becomes "A00.0".
                String leftPart = subcat.substring(0, 3);
                String rightPart = subcat.substring(3);
                subcat = leftPart + "." + rightPart;
                desc = cur.getString(cur.getColumnIndex("descricao"));
                favorites.add(subcat + " - " + desc);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
