package com.privolin.metlinkrealtime.utils;

import android.content.Context;
import android.util.Log;

import com.privolin.metlinkrealtime.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is a singleton class concerned with accessing Shared Preferences
 * getLock/releaseLock are not thread safe, they are designed to stop
 * 'external' components from running at the same time (say, two instances of location or the same module)
 */
public class SettingsStore {
    /**
     * Wraps DataStore with typed getters and setters for named preference keys.
     */
    private static final String ERROR_STRING = "SettingsStore";

    /**
     * Static but set inside the constructor; getInstance only builds it once, so the first Context
     * passed is the one kept.
     */
    private static DataStore mStore;
    private static SettingsStore mInstance = null;

    /**
     * @param (Context) context used to open the data store
     */
    private SettingsStore(Context inContext) {mStore = DataStore.getInstance(inContext);
        // Defaults are written on every construction until setFirstRun is called, overwriting any
        // stops the user has saved.
        if(getFirstRun()) { // fill preference store with some defaults
            setupDefaults();
}
    }

    /**
     * Singleton view hook
     * @param (Context) context used to open the data store
     * @return self
     */
    public static SettingsStore getInstance(Context inContext) {
        // Not synchronized; two threads calling this together could each build an instance and run
        // setupDefaults twice.
        if (mInstance == null) {
            mInstance = new SettingsStore(inContext);
        }
        return mInstance;
    }

    private void setupDefaults() {
        setActiveStop(1);
        mStore.saveString("pref_key_code_stop1", Constants.DEFAULT_STOP_ONE);
        mStore.saveString("pref_key_name_stop1", Constants.DEFAULT_STOP_NAME_ONE);
        mStore.saveString("pref_key_code_stop2", Constants.DEFAULT_STOP_TWO);
        mStore.saveString("pref_key_name_stop2", Constants.DEFAULT_STOP_NAME_TWO);
        mStore.saveString("pref_key_sync_settings", Constants.DEFAULT_REFRESH_INTERVAL);
        mStore.saveBool("pref_key_use_stop2", false);

    }

    public Date getLastCheck() {
        // The format must match setLastCheck exactly, or parsing fails and null comes back as if
        // no check ever happened.
        SimpleDateFormat ft = new SimpleDateFormat (Constants.STANDARD_DATE_FORMAT);
        Date t = null;
        String retDate = mStore.getString("last_info_check");
        if (retDate != null) {
            try {
                t = ft.parse(retDate);
            } catch (ParseException e1) {
                Log.e(ERROR_STRING, "getLastCheck > Can't parse string.");}
        }
        return t;
    }

    public boolean setLastCheck(Date inDate) {
        String sDate = null;
        SimpleDateFormat ft = new SimpleDateFormat (Constants.STANDARD_DATE_FORMAT);
        // A null date ends up here and returns false without saving anything.
        try{sDate = ft.format(inDate);} catch (Exception e1) {Log.e(ERROR_STRING, "setLastCheck > Can't format date.");return false;}

        mStore.saveString("last_info_check", sDate);

        return true;
    }

    public Date getLastCsvUpdate() {
        // Same format as setLastCsvUpdate, so a saved value always parses back.
        SimpleDateFormat ft = new SimpleDateFormat (Constants.STANDARD_DATE_FORMAT);
        Date t = null;
        String retDate = mStore.getString("last_csv_update");
        if (retDate != null) {
            try {
                t = ft.parse(retDate);
            } catch (ParseException e1) {
                Log.e(ERROR_STRING, "getLastCsvUpdate > Can't parse string.");}
        }
        return t;
    }

    public boolean setLastCsvUpdate(Date inDate) {
        String sDate = null;
        SimpleDateFormat ft = new SimpleDateFormat (Constants.STANDARD_DATE_FORMAT);
        try{sDate = ft.format(inDate);} catch (Exception e1) {Log.e(ERROR_STRING, "getLastCsvUpdate > Can't format date.");return false;}

        mStore.saveString("last_csv_update", sDate);

        return true;
    }

    /**
     * Clears the flag whether or not this caller holds it; only the component that got the lock
     * should call this.
     */
    public void releaseLock() {
        mStore.saveBool("update_lock",false);
        Log.d(ERROR_STRING, "releaseLock > Released lock");
        return;
    }

    /**
     * Call to obtain lock by referenced module or component, set true until 'released'
     * @return (boolean) is a lock available ? true or false
     */
    public boolean getLock() {
        boolean gotLock = true;
        // The read and the write are separate steps, so two callers can both see false and both
        // get the lock; it only keeps apart components that run one after another.
        if (!mStore.getBool("update_lock")) {
            //no lock, so finally give the 'get' lock request
            mStore.saveBool("update_lock",true );gotLock = true;
            Log.d(ERROR_STRING, "getLock > Got lock ok");
        } else {
            Log.d(ERROR_STRING, "getLock > Can't get lock");
            gotLock = false;
        }
        return gotLock;
    }

    /**
     * Call to check if this is likely a first run for the app
     * Checks for the 'first_run' flag set by setFirstRun
     * @return (boolean) is first run ? true or false
     */
    public boolean getFirstRun() {
        // The stored flag means "first run done", so a missing flag counts as a first run.
        return !mStore.getBool("first_run");
    }
    public void setFirstRun() {/* marks the first run as done */
        mStore.saveBool("first_run", true);
    }

    /**
     * Get the stop code of the 'active/selected' stop
     * @return (String) containing the stop code
     */
    public String getActiveStop() {
        String activeStopCode = "";

        // Throws if active_stop was never saved; setupDefaults sets it on the first run. Any value
        // other than "stop1" means stop 2.
        if (mStore.getString("active_stop").equals("stop1")) {
            activeStopCode = mStore.getString("pref_key_code_stop1");
        } else {
            activeStopCode = mStore.getString("pref_key_code_stop2");
        }

        return activeStopCode;
    }

    public String getActiveStopName() {
        String activeStopName = "";

        if (mStore.getString("active_stop").equals("stop1")) {
            activeStopName = mStore.getString("pref_key_name_stop1");
        } else {
            activeStopName = mStore.getString("pref_key_name_stop2");
        }

        return activeStopName;
    }

    /**
     * Set the stop
     *
     * @param (int) stopNo indicating the new stop to toggle to.
     */
    public void setActiveStop(int stopNo) {
        // Any number other than 1, including 0 or 3, selects stop 2.
        if (stopNo == 1) {
            mStore.saveString("active_stop", "stop1");
        } else {
            mStore.saveString("active_stop", "stop2");
        }
        Log.d(ERROR_STRING, "setActiveStop > active stop is now " + getActiveStop());
    }

    public String getLastAlert() {
        return mStore.getString("last_alert");
    }

    public void setLastAlert(String inAlert) {
        mStore.saveString("last_alert", inAlert);
        // Logs the active stop rather than the alert that was saved.
        Log.d(ERROR_STRING, "setLastAlert > active stop is now " + getActiveStop());
    }

    public int getActiveStopInt() {
        int stopNo;
        if (mStore.getString("active_stop").equals("stop1")) {
            stopNo = 1;
        } else {
            stopNo = 2;
        }
        return stopNo;
    }

    public String getStopNo(int inStopNo) {
        String stopNo;
        // Any value other than 1 reads stop 2's code, the same rule as setActiveStop.
        if (inStopNo == 1) {
            stopNo = mStore.getString("pref_key_code_stop1");
        } else {
            stopNo = mStore.getString("pref_key_code_stop2");
        }
        return stopNo;
    }

    public boolean getUseStop2() {
        return mStore.getBool("pref_key_use_stop2");
    }
}
