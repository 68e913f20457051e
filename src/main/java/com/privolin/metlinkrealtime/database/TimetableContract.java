/*
 * Names the timetable table and its columns, which hold departures cached per stop, all stored as
 * TEXT. TimetableDbHelper reads these by position, so the order in SQL_CREATE_ENTRIES fixes _id 0,
 * stop 1, service 2, destination 3, arriving 4, announcements 5.
 */
package com.privolin.metlinkrealtime.database;

public class TimetableContract {
    public TimetableContract() {

    }
    public static final String TABLE_NAME = "timetable";
    public static final String COLUMN_NAME_STOP = "stop";
    public static final String COLUMN_NAME_SERVICE = "service";
    public static final String COLUMN_NAME_DESTINATION = "destination";
    public static final String COLUMN_NAME_ARRIVING = "arriving";
    public static final String COLUMN_NAME_ANNOUNCEMENTS = "announcements";
    public static final String _ID = "_id";
    public static final String TEXT_TYPE = " TEXT";
    public static final String COMMA_SEP = ", ";

    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TimetableContract.TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_NAME_STOP + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_SERVICE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_DESTINATION + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_ARRIVING + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_ANNOUNCEMENTS  + TEXT_TYPE +
                    " );";
    /**
     * Has no WHERE clause, so running it empties the table for every stop.
     */
    public static final String SQL_DELETE_ENTRIES =
            "DELETE FROM " + TABLE_NAME + ";";
}
