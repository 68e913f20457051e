/*
 * Stores and queries the stops table, where each row links a stop code to one service, a show flag
 * and a stop name. One writable database is opened when the helper is built, and every method uses
 * it. Callers read a stop's services with getData, change show flags by passing those rows back to
 * updateData, and list only shown services with getDataExclusive. Text put into raw SQL goes
 * through DatabaseUtils.sqlEscapeString, which wraps it in quotes.
 */
package com.privolin.metlinkrealtime.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.privolin.metlinkrealtime.Constants;

import java.util.ArrayList;
import java.util.List;

public class StopDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade drop and recreate the table, losing its rows.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = Constants.STOP_DATABASE_FILENAME;
    String ERROR_STRING = "StopDbHelper";
    /**
     * Field initializers run after the super constructor, so name and version are already set when
     * this opens the database and triggers onCreate or onUpgrade.
     */
    SQLiteDatabase db = getWritableDatabase();

    public StopDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StopContract.SQL_CREATE_ENTRIES);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table, then calls onCreate again to make it anew.
        db.execSQL("DROP TABLE IF EXISTS " + StopContract.TABLE_NAME + ";");
        onCreate(db);
    }

    public boolean insertEntry(String stop, String service, String name){
        // ContentValues binds the values, so they are stored as plain text.
        ContentValues contentValues = new ContentValues();
        contentValues.put(StopContract.COLUMN_NAME_STOP, stop);
        contentValues.put(StopContract.COLUMN_NAME_SERVICE, service);
        // New services start with show set to 1, so getDataExclusive lists them until updateData
        // changes the flag.
        contentValues.put(StopContract.COLUMN_NAME_SHOW, 1);
        contentValues.put(StopContract.COLUMN_NAME_NAME, name);
        db.insert(StopContract.TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean checkEntry(String stop, String service){
        // Existence check: true when at least one row has this stop and service pair, so a caller
        // can avoid a duplicate before insertEntry.
        String selectQuery = "SELECT 1 FROM " + StopContract.TABLE_NAME + " WHERE stop=" + DatabaseUtils.sqlEscapeString(stop) + " AND service=" + DatabaseUtils.sqlEscapeString(service) + ";";
        Cursor c = db.rawQuery(selectQuery, null);
        boolean r = c.getCount() > 0;
        c.close();
        return r;
    }

    public SQLiteDatabase getDatabaseInstance(){
        return this.db;
    }

    public List<List<String>> getData(String stop) {
        // Multiplying service by 1 makes SQLite sort it as a number, so services "2", "10", "30x"
        // come out as 2, 10, 30x instead of the text order "10", "2", "30x".
        Cursor res = db.rawQuery( "select * from " + StopContract.TABLE_NAME +  " where stop=" + DatabaseUtils.sqlEscapeString(String.valueOf(stop)) + " ORDER BY " + StopContract.COLUMN_NAME_SERVICE + " * 1 ASC;", null );
        List <List <String>> stopList = new ArrayList<>();
        try {
            if (res.getCount() > 0) {
                while (res.moveToNext()) {
                    List <String> tempList = new ArrayList<>();
                    // Each row becomes [service, show, _id, name] as strings, the shape updateData
                    // reads back.
                    tempList.add(res.getString(2));
                    tempList.add(Integer.toString(res.getInt(3)));
                    tempList.add(Integer.toString(res.getInt(0)));
                    tempList.add(res.getString(4));
                    stopList.add(tempList);
                }
            }
        } catch (Exception e){
            // A failure while reading returns null, while a stop with no rows returns an empty
            // list.
            return null;
        } finally {
            res.close();
        }
        return stopList;
    }

    public void updateData(List<List <String>> stops) {
        try {
            Log.d("updateDB", stops.toString() );
            // Uses positions 1 and 2 of getData's rows; a failing row stops the loop, but updates
            // already run stay written.
            for(List <String> row : stops){
                String show = row.get(1);
                String id = row.get(2);
                String updateQuery = "UPDATE " + StopContract.TABLE_NAME + " set show=? " + "WHERE _id=?;";
                db.execSQL(updateQuery, new Object[]{show, id});
            }
        } catch (Exception e){
            Log.e(ERROR_STRING, "updateData > Error updating records", e);
        }
    }

    public String checkStop(String stop){
        // Holds the name from the first row of this stop, or null when the stop has no rows or the
        // read fails.
        String name = null;
        stop =  DatabaseUtils.sqlEscapeString(stop);
        Cursor res = db.rawQuery( "SELECT * FROM " + StopContract.TABLE_NAME +  " WHERE stop=" + stop + " LIMIT 1;", null );
        try {
            if (res.getCount() > 0) {
                res.moveToNext();
                name = res.getString(4);
            }
        } catch (Exception e) {
            return name;
        } finally {
            if (res != null)
                res.close();
        }
        return name;
    }

    public List <String> getDataExclusive(String stop) {
        stop =  DatabaseUtils.sqlEscapeString(stop);
        // Only services with show=1, in the same numeric order as getData.
        String selectQuery = "select * from " + StopContract.TABLE_NAME +  " where stop=" + stop + " AND show=1 ORDER BY " + StopContract.COLUMN_NAME_SERVICE + " * 1 ASC;";
        Cursor res = db.rawQuery( selectQuery, null );
        List <String> returnData = new ArrayList<>();
        int currentRow = 0;
        try {
            if (res.getCount() > 0) {
                while (res.moveToNext()) {
                    returnData.add(res.getString(2));
                    currentRow += 1;
                }
            }
        } catch (Exception e){
            Log.e(ERROR_STRING, "getDataExclusive > Error parsing data on row " + currentRow, e);
            // null marks a read error; an empty list means no shown services.
            returnData = null;
        } finally {
            res.close();
        }
        return returnData;
    }

    public boolean deleteAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(StopContract.SQL_DELETE_ENTRIES);
        return true;
    }

}
