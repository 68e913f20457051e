/*
 * Drives a home-screen app widget that shows up to four departures for the active stop, with an
 * alert or outage line. Taps and updates come in as broadcasts to onReceive, which dispatches by
 * action. Refresh and page switch show a progress spinner and start DataUpdateAsync. The propagate
 * action makes propagateWidgets read the stop's services and timetable rows and redraw the whole
 * widget. SettingsStore holds the shared state: active stop, whether a second stop is in use, last
 * alert, last check time and a lock that is released on enable and after every redraw.
 */
package com.privolin.metlinkrealtime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.privolin.metlinkrealtime.async.DataUpdateAsync;
import com.privolin.metlinkrealtime.database.DatabaseLoader;
import com.privolin.metlinkrealtime.database.StopDbHelper;
import com.privolin.metlinkrealtime.database.TimetableDbHelper;
import com.privolin.metlinkrealtime.utils.DataStore;
import com.privolin.metlinkrealtime.utils.SettingsStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {
    private final static String ERROR_STRING = "WidgetProvider";

    @Override
    public void onEnabled(Context context) {
        Log.d(ERROR_STRING, "onEnabled > Caught enable event");

        SettingsStore settings = SettingsStore.getInstance(context);
        // Releases the SettingsStore lock before the first update starts; propagateWidgets
        // releases it again at the end of each redraw.
        settings.releaseLock();

        // Copies the shipped stop database before the first update opens stops.db, whichever of
        // this and the configure screen runs first.
        DatabaseLoader lDb = new DatabaseLoader(context.getApplicationContext());
        lDb.getWritableDatabase();
        lDb.close();
        runUpdates(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        runUpdates(context);

        Log.d(ERROR_STRING, "onUpdate > Caught update broadcast event");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider.onReceive dispatches the standard widget actions to onEnabled,
        // onUpdate and the other callbacks, so those run before the custom actions below are
        // checked.
        super.onReceive(context, intent);

        Log.d(ERROR_STRING, "onReceive > Received an intent");

        // Clears the stored accepted flag whenever a widget instance is removed.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            DataStore settings = DataStore.getInstance(context);
            settings.saveBool("accepted", false);
        }

        // Standard widget actions, such as the deleted action above, match no case here and fall
        // through.
        switch (intent.getAction()) {
            // The action string starts with a space; setupClickEvents sets the same constant.
            case Constants.REFRESH_WIDGET_ACTION:
                Log.d(ERROR_STRING, "onReceive > Refresh widget received");

                // Rebuilds the refresh PendingIntent with the same request code and cancels
                // it; the widget gets a fresh one when propagateWidgets calls setupClickEvents
                // again.
                PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, Constants.REFRESH_WIDGET_INTENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                refreshPendingIntent.cancel();

                // Shows the spinner and hides the refresh icon; propagateWidgets swaps them back
                // when it redraws.
                refreshWidget(context, true);
                runUpdates(context);

                break;
            case Constants.SWITCH_PAGE_WIDGET_ACTION:
                Log.d(ERROR_STRING, "onReceive > Switch widget received");

                refreshWidget(context, true);

                SettingsStore settings = SettingsStore.getInstance(context);
                // The page only toggles when a second stop is configured; the update that follows
                // fetches data for the newly active stop.
                if (settings.getUseStop2()) {
                    switchPage(context);
                    runUpdates(context);
                }
                break;
            case Constants.CONFIG_WIDGET_ACTION: {
                Log.d(ERROR_STRING, "onReceive > Config widget received");

                // A broadcast receiver has no activity task of its own, so the activity needs
                // FLAG_ACTIVITY_NEW_TASK to start.
                Intent configIntent = new Intent(context, PreferencesActivity.class);
                configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(configIntent);
                break;
            }
            case Constants.PROPAGATE_WIDGET_ACTION:
                propagateWidgets(context);

                Log.d(ERROR_STRING, "onReceive > Prop widget received");

                break;
            case Constants.NETWORK_STATUS:
                networkStatus(context);

                Log.d(ERROR_STRING, "onReceive > Show offline received");

                break;
            case Constants.ALERT_WIDGET_ACTION:
                // Reuses the settings variable declared in the switch-page case, since all cases
                // share one switch scope; the alert shown is the full text saved by
                // propagateWidgets.
                settings = SettingsStore.getInstance(context);
                showAlertToast(context, settings.getLastAlert());

                Log.d(ERROR_STRING, "onReceive > Alert widget received");

                break;
        }
    }

    /**
     * Points four tap targets back at this provider as broadcasts, each with its own request code
     * so the PendingIntents stay distinct; the config intent is bound to both the logo and the
     * header. With flags 0, a matching existing PendingIntent is returned unchanged. Returns the
     * same RemoteViews it was given.
     */
    private RemoteViews setupClickEvents(Context context, RemoteViews remoteViews) {
        Intent refreshWidgetIntent = new Intent(context, WidgetProvider.class);
        refreshWidgetIntent.setAction(Constants.REFRESH_WIDGET_ACTION);
        PendingIntent refreshWidgetPendingIntent = PendingIntent.getBroadcast(context, Constants.REFRESH_WIDGET_INTENT_ID,
                refreshWidgetIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_imageview_refresh, refreshWidgetPendingIntent);

        Intent switchWidgetPageIntent = new Intent(context, WidgetProvider.class);
        switchWidgetPageIntent.setAction(Constants.SWITCH_PAGE_WIDGET_ACTION);
        PendingIntent switchWidgetPageIntentPendingIntent = PendingIntent.getBroadcast(context,
                Constants.SWITCH_PAGE_INTENT_ID, switchWidgetPageIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_imageview_page,
                switchWidgetPageIntentPendingIntent);

        Intent configWidgetIntent = new Intent(context, WidgetProvider.class);
        configWidgetIntent.setAction(Constants.CONFIG_WIDGET_ACTION);
        PendingIntent configWidgetPendingIntent = PendingIntent.getBroadcast(context,
                Constants.CONFIG_INTENT_ID, configWidgetIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_imageview_metlink_logo,
                configWidgetPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_textview_header, configWidgetPendingIntent);


        Intent alertWidgetIntent = new Intent(context, WidgetProvider.class);
        alertWidgetIntent.setAction(Constants.ALERT_WIDGET_ACTION);
        PendingIntent alertWidgetIntentPendingIntent = PendingIntent.getBroadcast(context,
                Constants.ALERT_INTENT_ID, alertWidgetIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_textview_alert,
                alertWidgetIntentPendingIntent);

        Log.d(ERROR_STRING, "setupClickEvents > Click events setup successfully");

        return remoteViews;
    }

    private void runUpdates(Context context) {
        // Passes the application context because the receiver's context is only valid while
        // onReceive runs; each call starts a separate task.
        DataUpdateAsync task = new DataUpdateAsync(context.getApplicationContext());
        task.execute();
    }

    /**
     * A single long toast stays up for only a few seconds, so this calls show on the same toast
     * about once a second for six seconds, plus once on finish, to keep it on screen longer.
     */
    public void longToast(final Context context, final CharSequence text) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();

        new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.show();
            }
        }.start();
    }

    public void showAlertToast(Context context, String alert) {
        longToast(context, alert);
    }

    public void switchPage(Context context) {
        SettingsStore settings = SettingsStore.getInstance(context);

        // Any active stop other than 1 switches to 1.
        boolean onStopOne = settings.getActiveStopInt() == 1;
        if (onStopOne)
            settings.setActiveStop(2);
        else
            settings.setActiveStop(1);
    }

    /**
     * Rebuilds the full widget for the active stop: hides the spinner, picks the alert or outage
     * state, fills up to four departure slots, then sets the header and update time. Any exception
     * is logged and the widget is left as it was. The finally block still releases the lock and
     * closes both helpers, and the result is always true.
     */
    public boolean propagateWidgets(Context context) {

        TimetableDbHelper tDb = null;
        StopDbHelper sDb = null;

        try {

            refreshWidget(context, false);

            SettingsStore settings = SettingsStore.getInstance(context);
            String stop = settings.getActiveStop();

            sDb = new StopDbHelper(context.getApplicationContext());
            // Only departures whose service is in this list are drawn.
            List<String> services = sDb.getDataExclusive(stop);

            // Adding "err" lets a timetable row whose service text is "err" pass the filter below.
            services.add("err");

            Log.d("", services.toString());

            tDb = new TimetableDbHelper(context.getApplicationContext());
            // Rows: 0 = services, 1 = destinations, 2 = times, 3 = alert/outage text
            List<List<Object>> dbValues = tDb.getListArray(stop);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            if (!SettingsStore.getInstance(context).getUseStop2()) {
                remoteViews.setViewVisibility(R.id.widget_imageview_page, View.INVISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.widget_imageview_page, View.VISIBLE);

                if (SettingsStore.getInstance(context).getActiveStopInt() == 1)
                    remoteViews.setImageViewResource(R.id.widget_imageview_page, R.drawable.widget_page_1);
                else
                    remoteViews.setImageViewResource(R.id.widget_imageview_page, R.drawable.widget_page_2);
            }

            int[] serviceViews = {R.id.widget_textview_service_1, R.id.widget_textview_service_2, R.id.widget_textview_service_3, R.id.widget_textview_service_4};
            int[] destViews = {R.id.widget_textview_info1, R.id.widget_textview_info2, R.id.widget_textview_info3, R.id.widget_textview_info4};
            int[] timeViews = {R.id.widget_textview_time1, R.id.widget_textview_time2, R.id.widget_textview_time3, R.id.widget_textview_time4};

            int[][] views = {serviceViews, destViews, timeViews};

            int counter = 0;
            int count = 0;

            // The departure count comes from the services row, and the loop indexes the
            // destinations and times rows with the same index.
            if (dbValues != null)
                count = dbValues.get(0).size();

            boolean donealert = false;

            // The normal branch runs when there is no data, no departures, or the first alert
            // entry lacks the outage marker. When count is 0, short-circuiting skips reading the
            // alert row.
            if (dbValues == null || count == 0 || !((String) dbValues.get(3).get(0)).contains("**outage**")) {
                showOutage(remoteViews, views, "", false);

                if (dbValues != null) {
                    // "-" means no alert. Otherwise the alert replaces the first departure row, so
                    // counter starts at 1 and departures fill slots 1 to 3.
                    if (!dbValues.get(3).get(0).equals("-")) {
                        donealert = true;
                        counter = 1;

                        Log.e("", "show alert");

                        String alertText = (String) dbValues.get(3).get(0);

                        showAlert(remoteViews, alertText, true);

                        settings = SettingsStore.getInstance(context);
                        // Saved so that tapping the alert can show the full, untruncated text.
                        settings.setLastAlert(alertText);
                    } else {
                        showAlert(remoteViews, "", false);
                    }
                } else {
                    showAlert(remoteViews, "", false);
                }
            } else if (dbValues != null) {
                // Strips the marker and hides every departure view. The loop below still sets
                // their text, but it stays invisible.
                showOutage(remoteViews, views, ((String) dbValues.get(3).get(0)).replace("**outage**", ""), true);
            }

            // Fills slots in order, skipping rows whose service is not in the stop's list.
            // Example: alert present, so counter is 1; services are 1, 2 and err; rows 1, 3, 2
            // give slot 1 = "1" and slot 2 = "2", and row 3 is skipped.
            for (int i = 0; i < count; i++) {
                if (counter < 4) {
                    if (services != null && services.contains(dbValues.get(0).get(i))) {
                        remoteViews.setTextViewText(serviceViews[counter], ((String) dbValues.get(0).get(i)));

                        String timeString = (String) dbValues.get(2).get(i);
                        remoteViews.setTextViewText(timeViews[counter], timeString);
                        String destName = (String) dbValues.get(1).get(i);
                        // Destinations longer than 18 characters keep only their first 18; a
                        // 25-character name is shown as its first 18 characters.
                        if (destName.length() > 18) {
                            destName = destName.substring(0, 18);
                        }
                        remoteViews.setTextViewText(destViews[counter], destName);

                        counter++;
                    }
                }
            }
            // Blanks the slots that no departure filled.
            if (counter < 4) {
                for (int i = counter; i < 4; i++) {
                    remoteViews.setTextViewText(serviceViews[i], "");
                    remoteViews.setTextViewText(destViews[i], "");
                    remoteViews.setTextViewText(timeViews[i], "");
                }
            }

            // Counter unchanged from its start means no departure was drawn. With an alert, slot 0
            // is hidden, so the message goes in slots 1 to 3; without one, it goes in slots 0 to
            // 2.
            if (counter == (donealert ? 1 : 0)) {
                if (donealert) {
                    remoteViews.setTextViewText(destViews[1], "No live departures");
                    remoteViews.setTextViewText(destViews[2], "available. Please refer");
                    remoteViews.setTextViewText(destViews[3], "to timetable info.");
                } else {
                    remoteViews.setTextViewText(destViews[0], "No live departures");
                    remoteViews.setTextViewText(destViews[1], "available. Please refer");
                    remoteViews.setTextViewText(destViews[2], "to timetable info.");
                }
            }

            // Formats the last check time as hour, minutes and AM/PM marker, for example "2:05
            // PM".
            remoteViews.setTextViewText(R.id.widget_textview_updatetime, dateToSimpleTime(SettingsStore.getInstance(context).getLastCheck()));

            String stopName = SettingsStore.getInstance(context).getActiveStopName();
            // Stop names longer than 17 characters are cut to their first 17.
            if (stopName.length() > 17) {
                stopName = stopName.substring(0, 17);
            }

            remoteViews.setTextViewText(R.id.widget_textview_header, stopName);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            remoteViews = setupClickEvents(context, remoteViews);
            // Applies the same views to every instance of this provider, so all copies of the
            // widget show the same stop.
            appWidgetManager.updateAppWidget(new ComponentName(context, WidgetProvider.class), remoteViews);

        } catch (Exception ex) {
            Log.e(ERROR_STRING, "", ex);
        } finally {
            SettingsStore.getInstance(context).releaseLock();

            if (tDb != null) {
                tDb.close();
            }
            if (sDb != null) {
                sDb.close();
            }
        }
        return true;
    }

    /**
     * Only changes the label beside the update time, based on the current connectivity.
     */
    public void networkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network at all counts as offline.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);

        if (isConnected)
            remoteViews.setTextViewText(R.id.widget_textview_lastupdate, "Last Update");
        else
            remoteViews.setTextViewText(R.id.widget_textview_lastupdate, "You're offline. Times won't update. Last Update");

        // A partial update, so the departures, header and tap handlers already drawn stay.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), remoteViews);
    }

    /**
     * Alerts longer than 20 characters show their first 19 plus "...  Press to View"; an alert of
     * exactly 20 is shown whole. With show true the first departure row is hidden to make room for
     * the alert. With show false the alert is removed with GONE and the first row is shown again.
     */
    public void showAlert(RemoteViews views, String alert, boolean show) {
        views.setTextViewText(R.id.widget_textview_alert, alert.length() > 20 ? alert.substring(0, 19) + "...  Press to View" : alert);
        if (show) {
            views.setViewVisibility(R.id.widget_textview_service_1, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_textview_info1, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_textview_time1, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_textview_alert, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_textview_service_1, View.VISIBLE);
            views.setViewVisibility(R.id.widget_textview_info1, View.VISIBLE);
            views.setViewVisibility(R.id.widget_textview_time1, View.VISIBLE);
            views.setViewVisibility(R.id.widget_textview_alert, View.GONE);
        }
    }

    /**
     * Resets the outage view to hidden and the alert view to visible first, so an earlier outage
     * state is cleared when show is false. With show true, every departure view in departureViews is
     * hidden and the outage text shown instead.
     */
    public void showOutage(RemoteViews views, int[][] departureViews, String outage, boolean show) {
        views.setViewVisibility(R.id.widget_textview_outage, View.GONE);
        views.setViewVisibility(R.id.widget_textview_alert, View.VISIBLE);

        // With show false every departure view is made visible again, undoing an earlier outage.
        int showOrHide = View.VISIBLE;
        if (show) {
            views.setTextViewText(R.id.widget_textview_outage, outage);
            views.setViewVisibility(R.id.widget_textview_outage, View.VISIBLE);

            showOrHide = View.INVISIBLE;
            views.setViewVisibility(R.id.widget_textview_alert, View.GONE);
        }

        for (int[] viewGroup : departureViews)
            for (int viewId : viewGroup)
                views.setViewVisibility(viewId, showOrHide);

    }

    /**
     * Any exception from formatting, for example a null date, is swallowed and null is returned.
     * The AM/PM text follows the default locale.
     */
    public static String dateToSimpleTime(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
        String dateString = null;
        try {
            dateString = dateFormat.format(date);
        } catch (Exception e) {
        }
        return dateString;
    }

    /**
     * Swaps the spinner and the refresh icon: a true showProgress shows the spinner, false shows
     * the icon.
     */
    public static void refreshWidget(Context context, boolean showProgress) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);

        if (showProgress) {
            remoteViews.setViewVisibility(R.id.widget_prgressbar, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_imageview_refresh, View.INVISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_prgressbar, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.widget_imageview_refresh, View.VISIBLE);
        }

        // A partial update, so the rest of the drawn widget stays.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), remoteViews);
    }
}
