package com.privolin.metlinkrealtime.utils;

import android.content.Context;
import android.util.Log;

import com.privolin.metlinkrealtime.Constants;
import com.privolin.metlinkrealtime.database.StopDbHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds one URL and turns the local stops CSV into SQLite rows; every method checks or depends on
 * the constructor having parsed the URL.
 */
public class CsvToDatabase {

    private static final String ERROR_STRING = "CsvToDatabase";
    /**
     * Set only when the URL parses; downloadCsv returns false at once while this is false.
     */
    boolean mStatus = false;
    private URL mUrl;
    private Context mContext;
    private URLConnection mUcon;

    private StopDbHelper mDb;

    public CsvToDatabase (Context inContext, String inUrl) {
        mContext = inContext;
        try {
            this.mUrl = new URL(inUrl);
            mStatus = true;
        } catch (Exception e) {Log.e(ERROR_STRING, "Init > Problem connecting to URL");}
    }

    /**
     * Checks whether the CSV extract with stop data needs updating, and if so downloads it.
     * It does when there is no local extract yet or the server's copy is from a later day.
     * @return (boolean) status of csv extract (updated, true/false); false if the connection fails
     */
    public boolean downloadCsv() {
        boolean didWeUpdate = false;
        // A malformed URL in the constructor ends up here as a plain false, the same value as "no
        // update".
        if (!mStatus) {Log.d(ERROR_STRING, "downloadCsv > Bad status, init failed."); return didWeUpdate;}

        //define date-time format
        SimpleDateFormat serverLastModifiedFormat = new SimpleDateFormat("yyyyMMdd");

        SettingsStore ss = SettingsStore.getInstance(mContext);

        //check when last CSV was actually updated
        Date csvLocalLastExtracted = ss.getLastCsvUpdate();

        try {
            mUcon = mUrl.openConnection();
            mUcon.setConnectTimeout(6000);
            String serverDay = serverLastModifiedFormat.format(new Date(mUcon.getLastModified()));
            if (csvLocalLastExtracted == null || serverDay.compareTo(serverLastModifiedFormat.format(csvLocalLastExtracted)) > 0) {
                try (InputStream in = mUcon.getInputStream();
                     FileOutputStream file = mContext.openFileOutput(Constants.CSV_FILENAME, Context.MODE_PRIVATE)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        file.write(buffer, 0, read);
                    }
                }
                ss.setLastCsvUpdate(new Date());
                didWeUpdate = true;
            }
        } catch (Exception e) {Log.e(ERROR_STRING, "downloadCsv > Problem downloading CSV", e);}

        return didWeUpdate;
    }

    /**
     * Opens the local stops CSV file and streams it into the SQLite database.
     * Does nothing on the 'first' run.
     * @return (boolean) always true
     */
    public boolean parseCsv() {
        // A new helper is opened on every call and always closed in the finally block, even when
        // the file is missing; the file itself closes when the try ends.
        mDb = new StopDbHelper(mContext);
        mDb.getDatabaseInstance();

        try (InputStream theStream = mContext.openFileInput(Constants.CSV_FILENAME);
             BufferedReader reader = new BufferedReader(new InputStreamReader(theStream))) {
            // The header row is dropped; if the file is empty this returns null and the loop below
            // simply never runs.
            reader.readLine(); //skip first line

            boolean firstRun = SettingsStore.getInstance(mContext).getFirstRun();

// getFirstRun is true until setFirstRun is called, so nothing is imported before that flag is set.
if (!firstRun) { //if it IS first run do nothing for now as we have no stops

    String line = "";
    while ((line = reader.readLine()) != null) {
        // Quotes are stripped before splitting, so a quoted field holding a comma still splits in
        // two; a row with fewer than three fields throws and stops the whole import.
        String[] RowData = line.replace("\"", "").split(",");
        // Skips rows already present, so re-running the import over the same file adds no
        // duplicates.
        if (!mDb.checkEntry(RowData[0],RowData[1])) {//if stop doesn't exist, then add
            mDb.insertEntry(RowData[0],RowData[1],RowData[2]);
        }
    }

    Log.d(ERROR_STRING, "parseCsv > Filled Database ok.");

}//end first run

        }catch (Exception e) {Log.e(ERROR_STRING, "parseCsv > Error parsing CSV file.", e);}
        finally{mDb.close();}

        return true;
    }

}
