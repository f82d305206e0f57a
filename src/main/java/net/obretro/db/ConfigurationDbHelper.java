/*
 * Caches a Configuration of genres, categories with their genre links, and member types in a local
 * SQLite database, and keeps its geo string in shared preferences. updateConfiguration compares
 * the incoming configuration with what is stored, and when they differ it drops and recreates
 * every table before inserting the new rows. getConfiguration reads the tables back, reattaches
 * genres to categories through category_genres row keys, and falls back to the configuration.json
 * asset when no categories are stored. Schema version changes go through the same
 * drop-and-recreate path, so stored data is never migrated.
 */
package net.obretro.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obretro.api.ModelUtils;
import net.obretro.api.kibana.KibanaUtils;
import net.obretro.api.model.Category;
import net.obretro.api.model.Configuration;
import net.obretro.api.model.Genre;
import net.obretro.api.model.MemberType;
import net.obretro.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "Database";
    /**
     * Used both for the shared preferences holding geo and for reading the default configuration
     * asset.
     */
    private final Context mContext;

    public ConfigurationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Each table keeps SQLite's own _ID row key apart from the server-side id column; only the row
     * key is declared unique.
     */
    private static final String SQL_CREATE_GENRE_TABLE = "CREATE TABLE " +
        ConfigurationContract.GenreTable.TABLE_NAME + " (" +
        ConfigurationContract.GenreTable._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
        ConfigurationContract.GenreTable.COLUMN_NAME_ID + " INTEGER" + COMMA_SEP +
        ConfigurationContract.GenreTable.COLUMN_NAME_TITLE + TEXT_TYPE +
        " )";

    private static final String SQL_DELETE_GENRE_TABLE = "DROP TABLE IF EXISTS " + ConfigurationContract.GenreTable.TABLE_NAME;

    private static final String SQL_CREATE_CATEGORY_TABLE = "CREATE TABLE " +
        ConfigurationContract.CategoryTable.TABLE_NAME + " (" +
        ConfigurationContract.CategoryTable._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
        ConfigurationContract.CategoryTable.COLUMN_NAME_ID + " INTEGER" + COMMA_SEP +
        ConfigurationContract.CategoryTable.COLUMN_NAME_TITLE + TEXT_TYPE +
        " )";

    private static final String SQL_DELETE_CATEGORY_TABLE = "DROP TABLE IF EXISTS " + ConfigurationContract.CategoryTable.TABLE_NAME;

    /**
     * category_id stores the category table's _ID row key returned by insert, not the category's
     * id column, which is why getCategories keys its map by row key.
     */
    private static final String SQL_CREATE_CATEGORY_GENRES_TABLE = "CREATE TABLE " +
        ConfigurationContract.CategoryGenresTable.TABLE_NAME + " (" +
        ConfigurationContract.CategoryGenresTable._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
        ConfigurationContract.CategoryGenresTable.COLUMN_NAME_CATEGORY_ID + " INTEGER" + COMMA_SEP +
        ConfigurationContract.CategoryGenresTable.COLUMN_NAME_GENRE_ID + " INTEGER" + ", " +
        "FOREIGN KEY(" + ConfigurationContract.CategoryGenresTable.COLUMN_NAME_CATEGORY_ID + ") REFERENCES " +
        ConfigurationContract.CategoryTable.TABLE_NAME + "(" + ConfigurationContract.CategoryTable._ID + ")" +
        " )";

    private static final String SQL_DELETE_CATEGORY_GENRES_TABLE = "DROP TABLE IF EXISTS " + ConfigurationContract.CategoryGenresTable.TABLE_NAME;

    private static final String SQL_CREATE_MEMBER_TYPE_TABLE = "CREATE TABLE " +
        ConfigurationContract.MemberTypeTable.TABLE_NAME + " (" +
        ConfigurationContract.MemberTypeTable._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
        ConfigurationContract.MemberTypeTable.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP +
        ConfigurationContract.MemberTypeTable.COLUMN_NAME_TITLE + TEXT_TYPE +
        " )";

    private static final String SQL_DELETE_MEMBER_TYPE_TABLE = "DROP TABLE IF EXISTS " +
        ConfigurationContract.MemberTypeTable.TABLE_NAME;

    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade or onDowngrade, and both
     * wipe the cached configuration.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "Configuration.db";
    /**
     * Geo lives outside the database, so recreating the tables leaves the saved value in place.
     */
    private static final String PREFS_CONFIG_FILE = "prefs_config";
    private static final String PREFS_GEO_KEY = "prefs_geo_key";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when a new database file is first opened and again from recreateDb after every
        // drop.
        db.execSQL(SQL_CREATE_GENRE_TABLE);
        db.execSQL(SQL_CREATE_CATEGORY_TABLE);
        db.execSQL(SQL_CREATE_CATEGORY_GENRES_TABLE);
        db.execSQL(SQL_CREATE_MEMBER_TYPE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is attempted: all tables are dropped and recreated, and the cache stays
        // empty until the next updateConfiguration.
        recreateDb(db);
    }

    private SQLiteDatabase recreateDb(SQLiteDatabase db) {
        // category_genres is dropped before category because its foreign key references
        // category._ID.
        db.execSQL(SQL_DELETE_CATEGORY_GENRES_TABLE);
        db.execSQL(SQL_DELETE_CATEGORY_TABLE);
        db.execSQL(SQL_DELETE_GENRE_TABLE);
        db.execSQL(SQL_DELETE_MEMBER_TYPE_TABLE);
        onCreate(db);
        // Returns the same handle so updateConfiguration can wipe and write through one database.
        return db;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateDb(db);
    }

    public void updateConfiguration(Configuration configuration) {
        // A null configuration leaves both the stored tables and the saved geo untouched.
        if (configuration == null) {
            Log.e(TAG, "Trying to update current configuration with empty one.");
            return;
        }

        // Passes false so an empty cache yields null rather than the asset default; by the equals
        // contract a null never matches, so an empty cache always leads to a write.
        Configuration savedConfiguration = getConfiguration(false);
        if (configuration.equals(savedConfiguration)) {
            Log.e(TAG, "No need to update configuration.");
            return;
        }

        // Every table is emptied first, so a write replaces the cache instead of merging into it.
        SQLiteDatabase db = recreateDb(this.getWritableDatabase());

        try {
            // Genre inserts run without an explicit transaction, so each one is committed on its
            // own.
            for (Genre genre : configuration.getGenres()) {
                ContentValues values = new ContentValues();
                values.put(ConfigurationContract.GenreTable.COLUMN_NAME_ID, genre.id);
                values.put(ConfigurationContract.GenreTable.COLUMN_NAME_TITLE, genre.title);
                db.insert(ConfigurationContract.GenreTable.TABLE_NAME, null, values);
            }

            for (Category category : configuration.getCategories()) {
                ContentValues values = new ContentValues();
                values.put(ConfigurationContract.CategoryTable.COLUMN_NAME_ID, category.id);
                values.put(ConfigurationContract.CategoryTable.COLUMN_NAME_TITLE, category.title);
                // Each category row and its genre links are committed together in one transaction.
                db.beginTransaction();
                // insert returns the new _ID row key, which becomes category_id in every link row
                // below.
                long rowId = db.insert(ConfigurationContract.CategoryTable.TABLE_NAME, null, values);

                // Example: a category with genre ids {3, 7} inserted as row 1 produces the link
                // rows (1, 3) and (1, 7).
                for (int i : category.getGenreIds()) {
                    values = new ContentValues();
                    values.put(ConfigurationContract.CategoryGenresTable.COLUMN_NAME_CATEGORY_ID, rowId);
                    values.put(ConfigurationContract.CategoryGenresTable.COLUMN_NAME_GENRE_ID, i);
                    db.insert(ConfigurationContract.CategoryGenresTable.TABLE_NAME, null, values);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            for (MemberType memberType : configuration.getMemberTypes()) {
                ContentValues values = new ContentValues();
                values.put(ConfigurationContract.MemberTypeTable.COLUMN_NAME_TYPE, memberType.type);
                values.put(ConfigurationContract.MemberTypeTable.COLUMN_NAME_TITLE, memberType.title);
                db.insert(ConfigurationContract.MemberTypeTable.TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            KibanaUtils.sendGeneralErrorEvent(e);
        } finally {
            db.close();
        }
        // Geo is saved after the database block even when that block threw; commit() writes to
        // disk synchronously.
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_CONFIG_FILE, Context.MODE_PRIVATE);
        prefs.edit().putString(PREFS_GEO_KEY, configuration.getGeo()).commit();
    }

    /**
     * Returns null when the asset reader gives null or the JSON cannot be turned into a
     * Configuration.
     */
    private Configuration getDefaultConfiguration() {
        try {
            JSONObject object = ModelUtils.readJsonFromAssets(mContext, "configuration.json");
            if (object != null) {
                return new Configuration(object);
            }
        } catch (JSONException e) {
            KibanaUtils.sendGeneralErrorEvent(e);
            Ln.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Falls back to the asset default when the cache has no categories, and that default can
     * itself be null.
     */
    public Configuration getConfiguration() {
        return getConfiguration(true);
    }

    /**
     * Reads member types, genres and categories in that order; because categories is assigned
     * last, a non-null categories list means both earlier reads succeeded, so the constructor
     * below never receives a null list.
     */
    private Configuration getConfiguration(boolean defaultConfigIfNull) {
        SQLiteDatabase db = null;
        List<Genre> genres = null;
        List<Category> categories = null;
        List<MemberType> memberTypes = null;

        try {
            db = this.getReadableDatabase();
            memberTypes = getMemberTypes(db);
            genres = getGenres(db);
            categories = getCategories(db);
        } catch (SQLException e) {
            KibanaUtils.sendGeneralErrorEvent(e);
            Log.e(TAG, "Error while extracting configuration: ", e);
            Ln.e(TAG, e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_CONFIG_FILE, Context.MODE_PRIVATE);
        // Uses "ua" when no geo has ever been saved.
        String geo = prefs.getString(PREFS_GEO_KEY, "ua");

        // Only categories decide whether the cache counts as present: stored genres or member
        // types with zero categories still give the default or null.
        if (categories == null || categories.size() <= 0) {
            return defaultConfigIfNull ? getDefaultConfiguration() : null;
        }

        return new Configuration(genres, categories, memberTypes, geo);
    }

    /**
     * Builds one Genre per row from the stored id and title; row order is whatever SQLite returns
     * because no sort order is given, and an empty table gives an empty list.
     */
    private ArrayList<Genre> getGenres(SQLiteDatabase db) {
        ArrayList<Genre> result = new ArrayList<>();

        String[] projection = {
            ConfigurationContract.GenreTable.COLUMN_NAME_ID,
            ConfigurationContract.GenreTable.COLUMN_NAME_TITLE
        };

        Cursor cursor = db.query(
            ConfigurationContract.GenreTable.TABLE_NAME,   // The table to query
            projection,             // The columns to return
            null,                   // The columns for the WHERE clause
            null,                   // The values for the WHERE clause
            null,                   // don't group the rows
            null,                   // don't filter by row groups
            null               // The sort order
        );

        if (cursor.getCount() > 0) {
            int idIndex = cursor.getColumnIndexOrThrow(ConfigurationContract.GenreTable.COLUMN_NAME_ID);
            int titleIndex = cursor.getColumnIndexOrThrow(ConfigurationContract.GenreTable.COLUMN_NAME_TITLE);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(idIndex);
                String title = cursor.getString(titleIndex);

                result.add(new Genre(id, title));

                cursor.moveToNext();
            }
        }

        return result;
    }

    /**
     * Keys each category by its _ID row key so fillCategoriesWithGenres can match link rows whose
     * category_id holds that key. The returned list follows HashMap iteration order, not table
     * order.
     */
    private List<Category> getCategories(SQLiteDatabase db) {
        String[] categoryProjection = {
            ConfigurationContract.CategoryTable._ID,
            ConfigurationContract.CategoryTable.COLUMN_NAME_ID,
            ConfigurationContract.CategoryTable.COLUMN_NAME_TITLE
        };

        Cursor c = db.query(
            ConfigurationContract.CategoryTable.TABLE_NAME,   // The table to query
            categoryProjection,             // The columns to return
            null,                   // The columns for the WHERE clause
            null,                   // The values for the WHERE clause
            null,                   // don't group the rows
            null,                   // don't filter by row groups
            null               // The sort order
        );

        HashMap<Long, Category> categoriesWithIds = new HashMap<>();
        if (c.getCount() > 0) {
            int rowIndex = c.getColumnIndexOrThrow(ConfigurationContract.CategoryTable._ID);
            int idIndex = c.getColumnIndexOrThrow(ConfigurationContract.CategoryTable.COLUMN_NAME_ID);
            int titleIndex = c.getColumnIndexOrThrow(ConfigurationContract.CategoryTable.COLUMN_NAME_TITLE);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                Long rowId = c.getLong(rowIndex);
                int id = c.getInt(idIndex);
                String title = c.getString(titleIndex);

                categoriesWithIds.put(rowId, new Category(id, title));

                c.moveToNext();
            }

            // Links are looked up only when at least one category exists.
            fillCategoriesWithGenres(db, categoriesWithIds);
        }

        List<Category> categories = new ArrayList<>();
        // An empty category table yields an empty list, which getConfiguration treats as no cached
        // configuration.
        categories.addAll(categoriesWithIds.values());

        return categories;
    }

    /**
     * Groups link rows by category row key, then gives each matched category an int array of its
     * genre ids. Example: link rows (1,10), (1,12) and (2,10) build {1=[10,12], 2=[10]}, so the
     * category stored at row 1 gets {10, 12}.
     */
    private void fillCategoriesWithGenres(SQLiteDatabase db, HashMap<Long, Category> categoriesWithIds) {
        String[] projection = {
            ConfigurationContract.CategoryGenresTable.COLUMN_NAME_CATEGORY_ID,
            ConfigurationContract.CategoryGenresTable.COLUMN_NAME_GENRE_ID
        };

        Cursor c = db.query(
            ConfigurationContract.CategoryGenresTable.TABLE_NAME,   // The table to query
            projection,             // The columns to return
            null,                   // The columns for the WHERE clause
            null,                   // The values for the WHERE clause
            null,                   // don't group the rows
            null,                   // don't filter by row groups
            null               // The sort order
        );

        // With no link rows, every category keeps the genre ids it was constructed with.
        if (c.getCount() == 0) {
            return;
        }
        Map<Long, List<Integer>> genreIdsWithCategoryIds = new HashMap<>();

        int categoryIdIndex = c.getColumnIndexOrThrow(ConfigurationContract.CategoryGenresTable.COLUMN_NAME_CATEGORY_ID);
        int genreIdIndex = c.getColumnIndexOrThrow(ConfigurationContract.CategoryGenresTable.COLUMN_NAME_GENRE_ID);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            Long categoryId = c.getLong(categoryIdIndex);
            int genreId = c.getInt(genreIdIndex);

            // The first link row seen for a category creates its list.
            List<Integer> genreIdsForCategory = genreIdsWithCategoryIds.get(categoryId);
            if (genreIdsForCategory == null) {
                genreIdsForCategory = new ArrayList<>();
                genreIdsWithCategoryIds.put(categoryId, genreIdsForCategory);
            }
            genreIdsForCategory.add(genreId);

            c.moveToNext();
        }

        for (Map.Entry<Long, List<Integer>> entry: genreIdsWithCategoryIds.entrySet()) {
            long categoryId = entry.getKey();
            List<Integer> genreIds = entry.getValue();
            Category category = categoriesWithIds.get(categoryId);
            // Link rows whose category row key has no loaded category are skipped.
            if (category != null) {
                // Unboxes the list into the int[] that setGenreIds takes, keeping the cursor order
                // of the link rows.
                int[] genreIdsArray = new int[genreIds.size()];
                int i = 0;
                for (Integer genreId: genreIds) {
                    genreIdsArray[i++] = genreId;
                }

                category.setGenreIds(genreIdsArray);
            }
        }
    }

    /**
     * Reads type and title as strings into MemberType objects; unlike genres and categories, this
     * table has no separate server id column.
     */
    private ArrayList<MemberType> getMemberTypes(SQLiteDatabase db) {
        ArrayList<MemberType> result = new ArrayList<>();

        String[] projection = {
            ConfigurationContract.MemberTypeTable.COLUMN_NAME_TYPE,
            ConfigurationContract.MemberTypeTable.COLUMN_NAME_TITLE
        };

        Cursor c = db.query(
            ConfigurationContract.MemberTypeTable.TABLE_NAME,   // The table to query
            projection,             // The columns to return
            null,                   // The columns for the WHERE clause
            null,                   // The values for the WHERE clause
            null,                   // don't group the rows
            null,                   // don't filter by row groups
            null               // The sort order
        );

        if (c.getCount() > 0) {
            int typeIndex = c.getColumnIndexOrThrow(ConfigurationContract.MemberTypeTable.COLUMN_NAME_TYPE);
            int titleIndex = c.getColumnIndexOrThrow(ConfigurationContract.MemberTypeTable.COLUMN_NAME_TITLE);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                String type = c.getString(typeIndex);
                String title = c.getString(titleIndex);

                result.add(new MemberType(type, title));

                c.moveToNext();
            }
        }

        return result;
    }
}
