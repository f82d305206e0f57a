/*
 * Defines the table and column names for the four tables of the cached configuration database;
 * each nested class also inherits the _ID row key column from BaseColumns.
 */
package net.obretro.db;

import android.provider.BaseColumns;

/**
 * Package-private with a private constructor, so only classes in this package can use these names
 * and none can create an instance.
 */
final class ConfigurationContract {

    private ConfigurationContract() {}

    public abstract static class GenreTable implements BaseColumns {

        public static final String TABLE_NAME = "genre";
        /**
         * Genre rows store the genre's own id here, separate from the _ID row key.
         */
        public static final String COLUMN_NAME_ID = "genre_id";
        public static final String COLUMN_NAME_TITLE = "genre_title";
    }

    public abstract static class CategoryTable implements BaseColumns {
        public static final String TABLE_NAME = "category";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_TITLE = "title";
    }

    public abstract static class CategoryGenresTable implements BaseColumns {
        public static final String TABLE_NAME = "category_genres";
        /**
         * Holds the category table's _ID row key, not its id column, matching the foreign key that
         * ConfigurationDbHelper builds.
         */
        public static final String COLUMN_NAME_CATEGORY_ID = "category_id";
        public static final String COLUMN_NAME_GENRE_ID = "genre_id";
    }

    public abstract static class MemberTypeTable implements BaseColumns {

        public static final String TABLE_NAME = "member_type";
        public static final String COLUMN_NAME_TYPE = "member_type";
        public static final String COLUMN_NAME_TITLE = "member_title";
    }
}
