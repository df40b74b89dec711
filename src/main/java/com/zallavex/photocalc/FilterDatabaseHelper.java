/*
 * Creates and migrates the SQLite schema: a filter table whose rows form a linked list through the
 * link column, a single-row session table and a selection table. On first creation it seeds
 * filters from an asset file, executing one insert per line. Version 2 adds the decimal column by
 * rebuilding the filter table and copying the old rows into it.
 */
package com.zallavex.photocalc;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class FilterDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "db_photocalc";
    /**
     * Devices that still hold a version 1 database run onUpgrade when this value is 2.
     */
    private static final int DATABASE_VERSION = 2;
    private Context context;

    FilterDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tb_filters (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "numerator INTEGER," +
                "denominator INTEGER," +
                "link INTEGER," +
                "decimal REAL);");

        db.execSQL("CREATE TABLE tb_session (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "focallen INTEGER NOT NULL," +
                "extenten INTEGER NOT NULL);");   
        // The repository's session getters read the first row and its setters update every row, so
        // this single row must exist.
        db.execSQL("INSERT INTO tb_session " +
                "(_id, focallen, extenten) " +
                "VALUES (1,1,1);");
        
        db.execSQL("CREATE TABLE tb_selection (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "selection LONG NOT NULL);");

        // have a set of filters defined in assets/filters.dat
        AssetManager assetManager = context.getAssets();

        // Any IOException ends seeding without reporting, leaving the tables created with whatever
        // rows were inserted before the failure.
        try {
            InputStream inputStream = assetManager.open("filters.dat");
            BufferedReader buf;
            buf = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Each line is appended right after the opening quote of the VALUES list, so it must
            // supply the rest of the name literal followed by numerator, denominator and link.
            while ((line = buf.readLine()) != null) {
                db.execSQL("INSERT INTO tb_filters (name, numerator, " +
                        "denominator, link) VALUES ('" +
                        line + ");");
            }
            buf.close();
        } catch (IOException e) {
            // problem reading file
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; any other pair of versions leaves the schema
        // unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            String originalTableName = "tb_filters";
            String tempTableName = "temp_" + originalTableName;

            // Wandel die existierende Tabelle in eine temporäre Tabelle um
            db.execSQL("ALTER TABLE " + originalTableName + " RENAME TO " + tempTableName + ";");

            // neue Tabelle erzeugen
            db.execSQL("CREATE TABLE tb_filters (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT NOT NULL," +
                    "numerator INTEGER," +
                    "denominator INTEGER," +
                    "link INTEGER," +
                    "decimal REAL);");

            // Daten in die neue Tabelle kopieren
            String INSERT_STATEMENT =
                    "INSERT INTO %s (_id,name,numerator,denominator,link) SELECT _id,name,numerator,denominator,link FROM %s" + ";";
            // The decimal column is absent from the copy list, so migrated rows get NULL there and
            // keep their fraction form; _id and link are copied unchanged, so the chain stays
            // intact.
            db.execSQL(String.format(INSERT_STATEMENT, originalTableName, tempTableName));

            // temporäre Tabelle löschen
            db.execSQL("DROP TABLE " + tempTableName + ";");
        }
    }
}
