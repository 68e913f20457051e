/*
 * Opens the stop database through SQLiteAssetHelper, which supplies it from a copy packaged in the
 * app's assets, under the same filename and version as StopDbHelper.
 */
package com.privolin.metlinkrealtime.database;

import android.content.Context;

import com.privolin.metlinkrealtime.Constants;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseLoader extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = Constants.STOP_DATABASE_FILENAME;
    private static final int DATABASE_VERSION = 3;

    public DatabaseLoader(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
