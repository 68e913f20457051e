/*
 * Holds the table name, column names and SQL for the stops table, which links a stop to its
 * services, a show flag and a stop name.
 */
package com.privolin.metlinkrealtime.database;

public class StopContract {
    public StopContract(){

    }
    public static final String TABLE_NAME = "stops";
    public static final String COLUMN_NAME_STOP = "stop";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_SERVICE = "service";
    public static final String COLUMN_NAME_SHOW = "show";
    public static final String _ID = "_id";
    public static final String TEXT_TYPE = " TEXT";
    public static final String INT_TYPE = " INTEGER";
    public static final String COMMA_SEP = ", ";
    /**
     * Column positions come out as _id 0, stop 1, service 2, show 3, name 4; StopDbHelper reads by
     * these positions, so reordering here changes what its getString and getInt calls return.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + StopContract.TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_NAME_STOP + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_SERVICE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_SHOW + INT_TYPE + COMMA_SEP +
                    COLUMN_NAME_NAME + TEXT_TYPE +
                    " );";

    /**
     * Clears rows but keeps the table.
     */
    public static final String SQL_DELETE_ENTRIES =
            "DELETE FROM " + StopContract.TABLE_NAME + ";";
}
