/*
 * Runs one refresh cycle off the main thread. When SettingsStore's getLock() returns true, it
 * downloads the stop CSV through CsvToDatabase and may load it into the database, then releases
 * the lock. It then fetches departures for the active stop through ExtractDataFromUrl and stores
 * them with TimetableDbHelper. WidgetProvider gets two broadcast PendingIntents: a network-status
 * action sent from the background thread, then a propagate action from onPostExecute on the main
 * thread. When getLock() returns false nothing is fetched, but onPostExecute still broadcasts.
 */
package com.privolin.metlinkrealtime.async;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.privolin.metlinkrealtime.Constants;
import com.privolin.metlinkrealtime.WidgetProvider;
import com.privolin.metlinkrealtime.database.TimetableDbHelper;
import com.privolin.metlinkrealtime.utils.CsvToDatabase;
import com.privolin.metlinkrealtime.utils.ExtractDataFromUrl;
import com.privolin.metlinkrealtime.utils.SettingsStore;

import java.util.Date;
import java.util.List;

public class DataUpdateAsync extends
        AsyncTask<String, String, String>
{
    /**
     * Also serves as the log tag for every message in this class.
     */
    public static final String ERROR_STRING = "DataUpdateAsync";
    /**
     * Context used for settings, both databases, the connectivity service and the broadcast
     * intents.
     */
    Context mContext;

    public DataUpdateAsync(Context c){
        mContext = c;
    }

    @Override
    protected String doInBackground(String... args){
        Log.d(ERROR_STRING, "doInBackground > ------- Starting update cycle --------");
        // All work below, including the timetable fetch, runs only when getLock() returns true;
        // otherwise the method goes straight to its return.
        if (SettingsStore.getInstance(mContext).getLock()){
            try {
                CsvToDatabase csvToDatabase = new CsvToDatabase(mContext, Constants.CSV_URL);
                boolean downloaded = csvToDatabase.downloadCsv();
                // Parses the CSV only when getFirstRun() is false and the download succeeded; the first
                // run is marked done only once a download (and its parse, after the first run) worked.
                if (!SettingsStore.getInstance(mContext).getFirstRun() && downloaded) {
                    Log.d(ERROR_STRING, "doInBackground > Going to try and add CSV to database, may take some time.....");
                    if (csvToDatabase.parseCsv()) {
                        SettingsStore.getInstance(mContext).setFirstRun();
                    }
                } else if (downloaded){
                    SettingsStore.getInstance(mContext).setFirstRun();
                }
            } catch (Exception e){
                Log.e(ERROR_STRING, "doInBackground > Async task has failed horribly", e);
            } finally {
                SettingsStore.getInstance(mContext).releaseLock();
            }


            String activeStop = SettingsStore.getInstance(mContext).getActiveStop();
            ExtractDataFromUrl ed = new ExtractDataFromUrl(Constants.BASE_DATA_URL, mContext);
            ed.setSuffix(activeStop);
            List <List<Object>> timetableData = ed.getData();
            TimetableDbHelper dh = new TimetableDbHelper(mContext);
            // The connectivity check only gates the delete: with no network the old timetable rows
            // stay, and new rows are still inserted if getData() returned a list.
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = false;
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                isConnected = true;
            }
            if (isConnected)
                dh.deleteAllStop();
            if (timetableData != null){
                dh.insertListArray(activeStop, timetableData);
                // The last-check time moves only when fresh data was stored.
                SettingsStore.getInstance(mContext).setLastCheck(new Date());
            }
            try{
                Intent i = new Intent(mContext, WidgetProvider.class);
                i.setAction(Constants.NETWORK_STATUS);
                // Separate request codes here and in onPostExecute keep the two broadcasts'
                // PendingIntents distinct.
                PendingIntent pi = PendingIntent.getBroadcast(mContext, Constants.NETWORK_STATUS_ACTION_ID, i, 0);
                pi.send();
            } catch (Exception e){
                Log.e(ERROR_STRING, "doPostExecute > Couldn't send refresh intent to WidgetProvider.class ", e);
            }
            // SQLiteOpenHelper.close() closes the database this helper opened.
            dh.close();
        }
        // The same string is returned on both paths, so onPostExecute does not depend on it.
        return "updated";
    }

    @Override
    protected void onPostExecute(String result){
        try{
            Intent i = new Intent(mContext, WidgetProvider.class);
            i.setAction(Constants.PROPAGATE_WIDGET_ACTION);
            PendingIntent pi = PendingIntent.getBroadcast(mContext, Constants.PROPAGATE_WIDGET_ACTION_ID, i, 0);
            pi.send();
        } catch (Exception e){
            Log.e(ERROR_STRING, "doPostExecute > Couldn't send refresh intent to WidgetProvider.class ", e);
        }
    }
}
