/*
 * Places one widget end to end under Robolectric and prints what it shows as a text box on
 * standard output; nothing is asserted. The test resets the singletons and background executor,
 * serves stubs/data through StandInServer, places the widget, runs the pending work, opens the
 * configure screen for the new id and taps its footer, tears the screen down, runs the work again
 * and reads the widget's views. The server is stopped in the finally block, so a failing step
 * still shuts it down.
 */
package com.privolin.metlinkrealtime;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.StandInServer;

/**
 * The start: plays the launcher that places one widget (enable and update broadcasts, then the
 * configure screen, whose footer is tapped), lets the updates run, and prints what the widget
 * shows. Run it with: mvn -B -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void placeWidget() throws Exception {
        // Must run before anything calls SettingsStore or DataStore, or they would keep a Context
        // from an earlier application.
        Host.reset();
        StandInServer server = new StandInServer(new File("stubs/data"));
        server.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            int widgetId = Host.placeWidget(app);
            // Runs the placement's broadcasts and the AsyncTasks they queue before the configure
            // screen opens.
            Host.settle();
            ActivityController<PreferencesActivity> settings = Host.openSettings(widgetId);
            settings.get().findViewById(R.id.txtFooter).performClick();
            // Taking the screen through pause, stop and destroy lets its end-of-life work happen,
            // and the next settle runs what that queued.
            settings.pause().stop().destroy();
            Host.settle();
            print(Host.widget(app, widgetId));
        } finally {
            server.stop();
        }
    }

    /**
     * A row is printed only while its service view is visible, so hidden rows leave no blank
     * lines; "%-5s" pads a service such as "14" to five characters and the destination to twenty.
     */
    private static void print(View widget) {
        System.out.println("+--------------------------------------------+");
        System.out.println("| " + Host.text(widget, R.id.widget_textview_header));
        show(widget, R.id.widget_textview_alert, "| alert: ");
        show(widget, R.id.widget_textview_outage, "| outage: ");
        // Each inner array holds one row's service, destination and time view ids, in that order;
        // row[0] decides whether the row is printed.
        int[][] rows = {
                {R.id.widget_textview_service_1, R.id.widget_textview_info1, R.id.widget_textview_time1},
                {R.id.widget_textview_service_2, R.id.widget_textview_info2, R.id.widget_textview_time2},
                {R.id.widget_textview_service_3, R.id.widget_textview_info3, R.id.widget_textview_time3},
                {R.id.widget_textview_service_4, R.id.widget_textview_info4, R.id.widget_textview_time4}};
        for (int[] row : rows) {
            if (widget.findViewById(row[0]).getVisibility() == View.VISIBLE) {
                System.out.printf("| %-5s %-20s %s%n", Host.text(widget, row[0]), Host.text(widget, row[1]), Host.text(widget, row[2]));
            }
        }
        System.out.println("| " + Host.text(widget, R.id.widget_textview_lastupdate) + " " + Host.text(widget, R.id.widget_textview_updatetime));
        System.out.println("+--------------------------------------------+");
    }

    private static void show(View widget, int id, String label) {
        if (widget.findViewById(id).getVisibility() == View.VISIBLE) {
            System.out.println(label + Host.text(widget, id));
        }
    }
}
