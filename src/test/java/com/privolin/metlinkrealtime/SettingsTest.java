/*
 * Exercises the widget's configure screen and its service chooser under Robolectric and checks
 * what they write to SettingsStore, DataStore and the stop database. Each test begins with
 * Host.reset, so both singletons bind to that test's application. No StandInServer runs here; the
 * stop names asserted are the ones the test expects in the stop database once the configure screen
 * has opened. The enter helper is also called from WidgetTest.
 */
package com.privolin.metlinkrealtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.privolin.metlinkrealtime.database.StopDbHelper;
import com.privolin.metlinkrealtime.utils.DataStore;
import com.privolin.metlinkrealtime.utils.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Types a value into an EditTextPreference's dialog and presses OK. */
    static void enter(PreferencesActivity settings, String key, String value) {
        // The key must name an EditTextPreference, or the cast throws.
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        // Preference.onClick is protected, so it is called by reflection; for a dialog preference
        // it opens the dialog that getEditText and getDialog refer to on the next lines.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work that the OK press posts to the main thread, such as a toast, run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunCopiesStopsAndFooterAcceptsTheWidget() {
        // The id 7 is arbitrary; the configure result must echo it back.
        ActivityController<PreferencesActivity> controller = Host.openSettings(7);
        PreferencesActivity settings = controller.get();
        StopDbHelper stops = new StopDbHelper(app);
        assertEquals("Lambton Quay - Cable Car", stops.checkStop("5010"));
        stops.close();

        View footer = settings.findViewById(R.id.txtFooter);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        // A configure screen has to finish with RESULT_OK and the same widget id extra for the
        // host to keep the widget.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // The refresh broadcast is read only after pause and stop; get(0) needs it to be the first
        // broadcast this application has sent.
        controller.pause().stop();
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Constants.REFRESH_WIDGET_ACTION, refresh.getAction());
        assertEquals(WidgetProvider.class.getName(), refresh.getComponent().getClassName());

        // A second screen for the same id hides the footer, so the acceptance outlives the first
        // screen.
        assertEquals(View.GONE, Host.openSettings(7).get().findViewById(R.id.txtFooter).getVisibility());
    }

    @Test
    public void removingTheWidgetShowsTheFooterAgain() {
        // Marks the footer as accepted, as if a widget had been kept earlier; the deletion
        // broadcast is then expected to clear it.
        DataStore.getInstance(app).saveBool("accepted", true);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // A full settle, not a single looper idle, so background work queued by the deletion also
        // finishes.
        Host.settle();
        assertEquals(View.VISIBLE, Host.openSettings(7).get().findViewById(R.id.txtFooter).getVisibility());
    }

    @Test
    public void stopCodeIsSavedOnlyWhenTheDatabaseKnowsIt() {
        PreferencesActivity settings = Host.openSettings(7).get();
        SettingsStore store = SettingsStore.getInstance(app);

        // 5006 is in the stop database, so both its code and the name looked up for it are saved
        // and shown as summaries.
        enter(settings, "pref_key_code_stop2", "5006");
        assertEquals("5006", store.getStopNo(2));
        assertEquals("Courtenay Place", DataStore.getInstance(app).getString("pref_key_name_stop2"));
        assertEquals("5006", settings.findPreference("pref_key_code_stop2").getSummary());
        assertEquals("Courtenay Place", settings.findPreference("pref_key_name_stop2").getSummary());

        // An unknown code and an empty string must each raise the toast and leave stop 1 at its
        // default code and name; the toast shadow is reset each pass so the check sees only this
        // pass's toast.
        for (String code : new String[] {"9999", ""}) {
            ShadowToast.reset();
            enter(settings, "pref_key_code_stop1", code);
            assertEquals("Invalid stop code!", ShadowToast.getTextOfLatestToast());
            assertEquals("WELL", store.getStopNo(1));
            assertEquals("Wgtn Station", DataStore.getInstance(app).getString("pref_key_name_stop1"));
        }
    }

    @Test
    public void turningTheSecondStopOffGoesBackToStopOne() {
        // Stop 2 is made active and enabled before the screen opens, so its checkbox starts
        // checked.
        SettingsStore.getInstance(app).setActiveStop(2);
        DataStore.getInstance(app).saveBool("pref_key_use_stop2", true);
        PreferencesActivity settings = Host.openSettings(7).get();

        // Clicking a checked CheckBoxPreference unchecks it; onClick is protected, hence the
        // reflection.
        ReflectionHelpers.callInstanceMethod(settings.findPreference("pref_key_use_stop2"), "onClick");
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_key_use_stop2")).isChecked());
        assertFalse(SettingsStore.getInstance(app).getUseStop2());
        assertEquals(1, SettingsStore.getInstance(app).getActiveStopInt());
    }

    @Test
    public void helpAndDeveloperLinksOpenTheirPages() {
        PreferencesActivity settings = Host.openSettings(7).get();
        // getNextStartedActivity removes the intent it returns, so each pass sees only the page
        // its own click started.
        for (String key : new String[] {"pref_key_launch_help", "pref_key_launch_signify"}) {
            settings.findPreference(key).performClick(settings.getPreferenceScreen());
            Intent view = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("http"));
        }
    }

    @Test
    public void serviceChooserSavesTheCheckedServices() {
        PreferencesActivity settings = Host.openSettings(7).get();
        // The chooser is told which stop's services to edit through the "pref_extra_service"
        // extra.
        settings.findPreference("pref_key_services_stop1").performClick(settings.getPreferenceScreen());
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals("pref_extra_service_stop1", chooser.getStringExtra("pref_extra_service"));

        ActivityController<ServiceDialog> controller = Robolectric.buildActivity(ServiceDialog.class, chooser).setup();
        ServiceDialog dialog = controller.get();
        ListView list = dialog.getListView();
        // Makes the ListView build its child views so getChildAt returns a row that can be
        // clicked.
        shadowOf(list).populateItems();
        // Each item is a list of strings; field 1 holds "1" for a checked service and "0" for an
        // unchecked one, as the click below shows, and field 3 holds the stop name.
        assertEquals(Arrays.asList("1", "1"), ((List<?>) list.getItemAtPosition(0)).subList(0, 2));
        assertEquals("Wgtn Station", ((List<?>) list.getItemAtPosition(0)).get(3));
        assertEquals(4, list.getCount());

        list.getChildAt(0).performClick();
        assertEquals("0", ((List<?>) list.getItemAtPosition(0)).get(1));

        ImageView selectAll = dialog.findViewById(R.id.selectAll);
        // The select-all image shows the checked drawable after the first tap; tapping the text
        // beside it toggles back to unchecked.
        selectAll.performClick();
        assertEquals(R.drawable.select_all_checked, shadowOf(selectAll.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.selectAllText).performClick();
        assertEquals(R.drawable.select_all_unchecked, shadowOf(selectAll.getDrawable()).getCreatedFromResId());
        // Rebuilds the child views before row 2 is checked again, so "14" is the only checked
        // service left.
        shadowOf(list).populateItems();
        list.getChildAt(2).performClick();

        // The choices are read from the database only after pause and stop, the point by which the
        // dialog is expected to have saved them.
        controller.pause().stop();
        StopDbHelper stops = new StopDbHelper(app);
        assertEquals(Arrays.asList("14"), stops.getDataExclusive("WELL"));
        stops.close();
    }
}
