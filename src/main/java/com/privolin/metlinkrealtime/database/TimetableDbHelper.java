/*
 * Caches fetched departures in the timetable table, one row per departure tagged with its stop.
 * Data goes in and comes out as four parallel lists of services, destinations, arrival values and
 * announcements, where index i across the lists forms one departure. insertListArray takes this
 * shape from the fetch step and getListArray rebuilds it from the table. One writable database is
 * opened at construction and shared by all methods.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TimetableDbHelper  extends SQLiteOpenHelper {
    SQLiteDatabase db = getWritableDatabase();
    /**
     * Raising this drops and recreates the table, discarding cached departures.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = Constants.TIMETABLE_DATABASE_FILENAME;
    SimpleDateFormat df = new SimpleDateFormat(Constants.STANDARD_DATE_FORMAT);
    private static final String ERROR_STRING = "TimetableDbHelper";

    public TimetableDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TimetableContract.SQL_CREATE_ENTRIES);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TimetableContract.TABLE_NAME + ";");
        onCreate(db);
    }

    public boolean insertEntry(String stop, String service, String destination, String arriving, String announcements){
        ContentValues contentValues = new ContentValues();
        // StopContract's stop and service names are the same strings as TimetableContract's, so
        // these values land in the timetable columns.
        contentValues.put(StopContract.COLUMN_NAME_STOP, stop);
        contentValues.put(StopContract.COLUMN_NAME_SERVICE, service);
        contentValues.put(TimetableContract.COLUMN_NAME_DESTINATION, destination);
        contentValues.put(TimetableContract.COLUMN_NAME_ARRIVING, arriving);
        contentValues.put(TimetableContract.COLUMN_NAME_ANNOUNCEMENTS, announcements);
        db.insert(TimetableContract.TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean insertListArray (String stop, List <List <Object >> larray ){
        int currentRow = 0;
        try {
            // The first list sets the row count: for [["1","2"],["A","B"],["5","9"],["x","y"]]
            // this inserts (1, A, 5, x) and (2, B, 9, y). A shorter later list, a non-String item
            // or an empty larray throws, is logged and returns false, and rows inserted before the
            // failure stay.
            for (int i = 0; i < larray.get(0).size(); i++) {
                insertEntry(stop, (String) larray.get(0).get(i), (String) larray.get(1).get(i), (String) larray.get(2).get(i), (String) larray.get(3).get(i));
                currentRow += 1;
            }
        } catch (Exception e){
            Log.e(ERROR_STRING, "insertListArray > Failed to insert ListArray into database", e);
            return false;
        }
        Log.d(ERROR_STRING, "insertListArray > Inserted " + currentRow + " rows into database");
        return true;
    }

    public List <List <Object >> getListArray(String stop){
        Cursor res = null;
        stop =  DatabaseUtils.sqlEscapeString(stop);
        String selectQuery = "select * from " + TimetableContract.TABLE_NAME +  " where stop=" + stop + ";";
        Log.e(ERROR_STRING, selectQuery);
        res = db.rawQuery( selectQuery, null );
        // The capacity is only a size hint; the four column lists are added only when the cursor
        // has rows.
        List <List <Object>> returnData = new ArrayList<>(4);
        int currentRow = 0;

        try {
            if (res.getCount() > 0) {
                returnData.add(0, new ArrayList<>());
                returnData.add(1, new ArrayList<>());
                returnData.add(2, new ArrayList<>());
                returnData.add(3, new ArrayList<>());

                while (res.moveToNext()) {
                    // Cursor positions 2 to 5 are service, destination, arriving and
                    // announcements, matching insertListArray's order.
                    returnData.get(0).add(res.getString(2));
                    returnData.get(1).add(res.getString(3));
                    returnData.get(2).add(res.getString(4));
                    returnData.get(3).add(res.getString(5));

                    currentRow += 1;
                }
                return returnData;
            } else {
                Log.w(ERROR_STRING, "getListArray > No records for this stop");
            }
        } catch (NullPointerException e){
            Log.e(ERROR_STRING, "getListArray > Error retrieving timetable data", e);
            // A NullPointerException returns whatever columns were filled so far.
            return returnData;
        } finally {
            if (res != null)
                res.close();
        }
        // Reached when the stop has no rows, so callers get null rather than empty lists.
        return null;
    }

    public SQLiteDatabase getDatabaseInstance(){
        return this.db;
    }

    public boolean deleteAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(TimetableContract.SQL_DELETE_ENTRIES);
        return true;
    }

    public boolean deleteAllStop(){
        // Runs on the shared database and, having no WHERE clause, removes departures for every
        // stop.
        this.db.execSQL(TimetableContract.SQL_DELETE_ENTRIES);
        return true;
    }

    public void closeDb() {
        // Closes the shared database opened at construction.
        this.db.close();
    }
}
