package com.privolin.metlinkrealtime;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privolin.metlinkrealtime.utils.DataStore;
import com.privolin.metlinkrealtime.utils.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The host's side in tests: a fresh app state, the stand-in servers, and AsyncTasks and
 * broadcasts run to their end.
 */
final class Host {

    /**
     * AsyncTask work waits here until settle calls runAll, so a test can look at the widget while
     * a task is still pending.
     */
    static PausedExecutorService background;

    /** Forgets the singletons' first Context (each test has a new application). */
    static void reset() throws ReflectiveOperationException {
        // This goes by the private field name mInstance. Renaming it in either class breaks every
        // test.
        for (Class<?> singleton : new Class<?>[] {SettingsStore.class, DataStore.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Starts the stand-in on a copy of stubs/data in dir, which a test may then change. */
    static StandInServer standIn(File dir) throws IOException {
        // Files.copy is given no replace option, so dir must start empty. A fresh TemporaryFolder
        // root is.
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        StandInServer server = new StandInServer(dir);
        server.start();
        return server;
    }

    /** Runs the main looper and the background tasks until neither has work left. */
    static void settle() {
        // Main-looper work can queue a background task, and a finished task can post back to the
        // looper. Looping until runAll finds nothing covers both.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** The launcher's part of placing a widget: the provider gets ENABLED and UPDATE. */
    static int placeWidget(Context context) {
        return shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    /** Opens the widget's configure screen, as the host does for a new widget id. */
    static ActivityController<PreferencesActivity> openSettings(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup drives the activity through create, start and resume, as opening it would.
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
    }

    static View widget(Context context, int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
    }

    static String text(View view, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
