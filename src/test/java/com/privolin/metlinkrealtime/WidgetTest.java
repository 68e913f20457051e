/*
 * Runs the widget from placement to redraw under Robolectric against StandInServer. Each test
 * resets the singletons and copies stubs/data into a fresh TemporaryFolder that the server reads
 * on every request, so a test can rewrite departures.csv, notices.csv or stops.csv between
 * refreshes and the next fetch sees the change. placed() plays the launcher and runs all pending
 * work; taps then go to the views the shadow AppWidgetManager built, and assertions read their
 * text, visibility and drawables. Host.settle runs the main looper and the paused AsyncTask
 * executor until neither has work left; a single looper idle is used to see the widget before the
 * background work has run.
 */
package com.privolin.metlinkrealtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.privolin.metlinkrealtime.database.StopDbHelper;
import com.privolin.metlinkrealtime.database.TimetableContract;
import com.privolin.metlinkrealtime.utils.DataStore;
import com.privolin.metlinkrealtime.utils.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The folder is new for each test and removed afterwards, so a file one test edits never
     * reaches another.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private StandInServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Comes after reset, so the tasks of this test use the new paused executor; Files.copy
        // into the empty folder does not clash with existing files.
        server = Host.standIn(data.getRoot());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The offline test stops the server itself and clears the field, which this check allows
        // for.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The file's last line must end with a newline, or the appended text joins that line.
     */
    private void append(String fileName, String line) throws IOException {
        Files.write(new File(data.getRoot(), fileName).toPath(), (line + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    /**
     * Replaces the whole file and keeps the header, which rows() skips; an empty argument leaves
     * no departures for any stop.
     */
    private void departures(String rows) throws IOException {
        Files.write(new File(data.getRoot(), "departures.csv").toPath(), ("stop,service,destination,time\n" + rows).getBytes());
    }

    private View placed() {
        int widgetId = Host.placeWidget(app);
        Host.settle();
        return Host.widget(app, widgetId);
    }

    /**
     * Joins the three texts with "|", so empty views show as empty fields, e.g. "|No live
     * departures|".
     */
    private static String row(View widget, int service, int destination, int time) {
        return Host.text(widget, service) + "|" + Host.text(widget, destination) + "|" + Host.text(widget, time);
    }

    @Test
    public void placementInHostOrderDrawsTheDefaultStopsCheckedServices() {
        View widget = placed();
        StopDbHelper stops = new StopDbHelper(app);
        List<List<String>> services = stops.getData("WELL");
        // Field 1 of a service row is its checked flag; setting it to "0" unchecks the fourth
        // service at WELL, which then appears in none of the rows asserted below.
        services.get(3).set(1, "0"); // 83, as the service chooser saves it
        stops.updateData(services);
        stops.close();

        // The configure screen opens after placement, the order a launcher uses; the footer tap
        // and settle lead to the redraw checked next.
        ActivityController<PreferencesActivity> settings = Host.openSettings(3);
        settings.get().findViewById(R.id.txtFooter).performClick();
        settings.pause().stop();
        Host.settle();

        assertEquals("Wgtn Station", Host.text(widget, R.id.widget_textview_header));
        assertEquals("14|Kilbirnie|Due", row(widget, R.id.widget_textview_service_1, R.id.widget_textview_info1, R.id.widget_textview_time1));
        assertEquals("2|Miramar|7 mins", row(widget, R.id.widget_textview_service_2, R.id.widget_textview_info2, R.id.widget_textview_time2));
        assertEquals("1|Island Bay|12 mins", row(widget, R.id.widget_textview_service_3, R.id.widget_textview_info3, R.id.widget_textview_time3));
        assertEquals("14|Kilbirnie|20 mins", row(widget, R.id.widget_textview_service_4, R.id.widget_textview_info4, R.id.widget_textview_time4));
        // Expects a twelve-hour clock time such as "9:05 AM" or "12:30 PM": one or two hour
        // digits, then two minute digits.
        assertTrue(Host.text(widget, R.id.widget_textview_updatetime).matches("\\d{1,2}:\\d\\d [AP]M"));
        assertEquals("Last Update", Host.text(widget, R.id.widget_textview_lastupdate));
    }

    @Test
    public void olderTimetableDatabaseIsRebuiltOnUpgrade() {
        // Builds the timetable database by hand at version 1 before anything opens it, so the
        // app's helper first meets an older version; row 1 is expected to be drawn after that
        // upgrade.
        File file = app.getDatabasePath(TimetableContract.TABLE_NAME + ".db");
        // The databases folder may not exist yet in a new application.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(TimetableContract.SQL_CREATE_ENTRIES);
        old.setVersion(1);
        old.close();
        View widget = placed();
        assertEquals("14|Kilbirnie|Due", row(widget, R.id.widget_textview_service_1, R.id.widget_textview_info1, R.id.widget_textview_time1));
    }

    @Test
    public void firstRunStaysOpenUntilTheStopListArrives() throws IOException {
        File stopList = new File(data.getRoot(), "stops.csv");
        byte[] list = Files.readAllBytes(stopList.toPath());
        // With stops.csv gone, placement cannot get the stop list, and first run is expected to
        // remain set.
        assertTrue(stopList.delete());
        View widget = placed();
        assertTrue(SettingsStore.getInstance(app).getFirstRun());

        // Puts the same bytes back; the next refresh tap is expected to finish first run.
        Files.write(stopList.toPath(), list);
        widget.findViewById(R.id.widget_imageview_refresh).performClick();
        Host.settle();
        assertFalse(SettingsStore.getInstance(app).getFirstRun());
    }

    @Test
    public void statusLineAndSpinnerKeepTheDrawnWidgetWhenTheHostRebuildsIt() {
        int widgetId = Host.placeWidget(app);
        Host.settle();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        // The status broadcast is targeted at WidgetProvider and run with only a looper idle.
        app.sendBroadcast(new Intent(Constants.NETWORK_STATUS).setComponent(new ComponentName(app, WidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilds the widget view from the last RemoteViews kept for the id; ShadowWidgetManager
        // merges partial updates into those, so the header and row 1 must still be there
        // afterwards.
        launcher.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        View widget = Host.widget(app, widgetId);
        assertEquals("Wgtn Station", Host.text(widget, R.id.widget_textview_header));
        assertEquals("14|Kilbirnie|Due", row(widget, R.id.widget_textview_service_1, R.id.widget_textview_info1, R.id.widget_textview_time1));

        widget.findViewById(R.id.widget_imageview_refresh).performClick();
        // Only the looper runs, so the refresh is still under way and the spinner must survive the
        // rebuild as well.
        shadowOf(Looper.getMainLooper()).idle();
        launcher.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        widget = Host.widget(app, widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_prgressbar).getVisibility());
        assertEquals("14|Kilbirnie|Due", row(widget, R.id.widget_textview_service_1, R.id.widget_textview_info1, R.id.widget_textview_time1));
    }

    @Test
    public void stopWithoutDeparturesSaysSo() throws IOException {
        // With no departures, row 1 shows the message and row 2 carries on with its next words.
        departures("");
        View widget = placed();
        assertEquals("|No live departures|", row(widget, R.id.widget_textview_service_1, R.id.widget_textview_info1, R.id.widget_textview_time1));
        assertEquals("available. Please refer", Host.text(widget, R.id.widget_textview_info2));
    }

    @Test
    public void alertTakesTheFirstRowAndItsTapShowsTheWholeText() throws IOException {
        // The alert is 42 characters; the widget keeps the first 19, "Route 14 detours vi", and
        // adds "...  Press to View".
        String alert = "Route 14 detours via Kent Terrace all week";
        append("notices.csv", "WELL,notice," + alert);
        View widget = placed();

        View alertView = widget.findViewById(R.id.widget_textview_alert);
        assertEquals(View.VISIBLE, alertView.getVisibility());
        assertEquals("Route 14 detours vi...  Press to View", Host.text(widget, R.id.widget_textview_alert));
        // The alert takes the first row, so row 1's service is hidden and the first departure
        // moves to row 2.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_textview_service_1).getVisibility());
        assertEquals("14|Kilbirnie|Due", row(widget, R.id.widget_textview_service_2, R.id.widget_textview_info2, R.id.widget_textview_time2));

        alertView.performClick();
        Host.settle();
        assertEquals(alert, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closureReplacesTheDepartures() throws IOException {
        // The kind "closure" marks the notices block with the closures class; the widget then
        // shows the text as an outage, hides the departure rows and leaves the alert gone.
        append("notices.csv", "WELL,closure,No buses at the station today");
        View widget = placed();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_textview_outage).getVisibility());
        assertEquals("No buses at the station today", Host.text(widget, R.id.widget_textview_outage));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_textview_info2).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_textview_alert).getVisibility());
    }

    @Test
    public void offlineSaysSoAndKeepsTheRows() {
        View widget = placed();
        // Stopping the server and clearing the field keeps tearDown from stopping it again.
        server.stop();
        server = null;
        // With no active network the refresh sees the device as offline, and the rows already
        // drawn remain.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        widget.findViewById(R.id.widget_imageview_refresh).performClick();
        Host.settle();
        assertEquals("You're offline. Times won't update. Last Update", Host.text(widget, R.id.widget_textview_lastupdate));
        assertEquals("14|Kilbirnie|Due", row(widget, R.id.widget_textview_service_1, R.id.widget_textview_info1, R.id.widget_textview_time1));
    }

    @Test
    public void refreshTapShowsTheSpinnerThenNewDepartures() throws IOException {
        View widget = placed();
        // New departures are written after placement, so only a later fetch can show them.
        departures("WELL,2,Miramar,Due\n");

        widget.findViewById(R.id.widget_imageview_refresh).performClick();
        // Only the looper runs, so the spinner replaces the refresh icon while the fetch has not
        // yet run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_prgressbar).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_imageview_refresh).getVisibility());

        Host.settle();
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_prgressbar).getVisibility());
        assertEquals("2|Miramar|Due", row(widget, R.id.widget_textview_service_1, R.id.widget_textview_info1, R.id.widget_textview_time1));
        // The new data has a single row, so row 2's service is left empty.
        assertEquals("", Host.text(widget, R.id.widget_textview_service_2));
    }

    @Test
    public void updateSkipsWhileTheLockIsHeldAndTheRedrawFreesIt() throws IOException {
        View widget = placed();
        departures("WELL,2,Miramar,Due\n");
        // Placement leaves the lock held, so the first refresh is skipped and row 1 keeps "14";
        // that pass's redraw is expected to free the lock, and the second tap fetches "2".
        assertTrue(SettingsStore.getInstance(app).getLock());

        widget.findViewById(R.id.widget_imageview_refresh).performClick();
        Host.settle();
        assertEquals("14", Host.text(widget, R.id.widget_textview_service_1));

        widget.findViewById(R.id.widget_imageview_refresh).performClick();
        Host.settle();
        assertEquals("2", Host.text(widget, R.id.widget_textview_service_1));
    }

    @Test
    public void switchTapTogglesStopsOnlyWhileTheSecondIsOn() {
        View widget = placed();
        ImageView page = widget.findViewById(R.id.widget_imageview_page);
        // Written through DataStore, which SettingsStore reads from the same preferences, without
        // opening the settings screen.
        DataStore.getInstance(app).saveBool("pref_key_use_stop2", true);

        page.performClick();
        Host.settle();
        // The header is cut to its first 17 characters, so "Lambton Quay - Cable Car" shows as
        // "Lambton Quay - Ca".
        assertEquals("Lambton Quay - Ca", Host.text(widget, R.id.widget_textview_header));
        assertEquals("3|Lyall Bay|2 mins", row(widget, R.id.widget_textview_service_1, R.id.widget_textview_info1, R.id.widget_textview_time1));
        assertEquals("1|Johnsonville Wes|10 mins", row(widget, R.id.widget_textview_service_3, R.id.widget_textview_info3, R.id.widget_textview_time3));
        // The page image names the stop now shown: widget_page_2 for stop 2, widget_page_1 for
        // stop 1.
        assertEquals(R.drawable.widget_page_2, shadowOf(page.getDrawable()).getCreatedFromResId());

        page.performClick();
        Host.settle();
        assertEquals("Wgtn Station", Host.text(widget, R.id.widget_textview_header));
        assertEquals(R.drawable.widget_page_1, shadowOf(page.getDrawable()).getCreatedFromResId());

        // With stop 2 off, a page tap is expected to stay on stop 1 and leave the spinner visible.
        DataStore.getInstance(app).saveBool("pref_key_use_stop2", false);
        page.performClick();
        Host.settle();
        assertEquals(1, SettingsStore.getInstance(app).getActiveStopInt());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_prgressbar).getVisibility());
    }

    @Test
    public void logoAndHeaderTapsOpenTheSettings() {
        View widget = placed();
        for (int id : new int[] {R.id.widget_imageview_metlink_logo, R.id.widget_textview_header}) {
            widget.findViewById(id).performClick();
            Host.settle();
            // getNextStartedActivity removes each intent it returns, so each tap is checked on its
            // own start.
            assertEquals(PreferencesActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void newerStopListIsImportedOnceAndItsStopAccepted() throws IOException {
        View widget = placed();
        // Adds stop 5099 with service 44 to the list served after placement.
        append("stops.csv", "5099,44,Newtown");
        File stopList = new File(data.getRoot(), "stops.csv");
        for (int days = 1; days <= 2; days++) {
            // Each pass moves the file's modification time, which the server sends as
            // Last-Modified, to days * DAY_MILLI_CONST after now, so each refresh sees a newer
            // list; the counts below check that the second import duplicates neither 5099 nor the
            // four services of WELL.
            assertTrue(stopList.setLastModified(System.currentTimeMillis() + days * Constants.DAY_MILLI_CONST));
            widget.findViewById(R.id.widget_imageview_refresh).performClick();
            Host.settle();
        }
        StopDbHelper stops = new StopDbHelper(app);
        assertEquals("Newtown", stops.checkStop("5099"));
        assertEquals(1, stops.getData("5099").size());
        assertEquals(4, stops.getData("WELL").size());
        stops.close();

        // The imported stop must pass the configure screen's code check, which accepts only codes
        // the stop database knows.
        SettingsTest.enter(Host.openSettings(3).get(), "pref_key_code_stop1", "5099");
        assertEquals("5099", SettingsStore.getInstance(app).getStopNo(1));
    }
}
