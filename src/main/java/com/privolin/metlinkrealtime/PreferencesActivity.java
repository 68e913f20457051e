package com.privolin.metlinkrealtime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.privolin.metlinkrealtime.database.DatabaseLoader;
import com.privolin.metlinkrealtime.database.StopDbHelper;
import com.privolin.metlinkrealtime.utils.CsvToDatabase;
import com.privolin.metlinkrealtime.utils.DataStore;
import com.privolin.metlinkrealtime.utils.SettingsStore;

/**
 * Settings screen for the two stop codes, their names and the second-stop switch; a stop code is
 * only saved once the stop database confirms it.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	final static String ERROR_STRING = "PreferenceActivity";

	SharedPreferences sp;
	EditTextPreference stop1;
	EditTextPreference stop2;
	EditTextPreference name1;
	EditTextPreference name2;
	CheckBoxPreference stop2Filter;
	StopDbHelper sDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		this.setContentView(R.layout.activity_settings_dialog);

		// On first run the database is opened once so its tables exist before the stop CSV is
		// loaded into it.
		if (SettingsStore.getInstance(getApplicationContext()).getFirstRun()) {
			DatabaseLoader lDb = new DatabaseLoader(getApplicationContext());
			// Open this so that it is initialised, then close again
			lDb.getWritableDatabase();
			lDb.close();
			/*
			 * If this is true, then we need to initialise the stop database.
			 */
			new CsvToDatabase(getApplicationContext(), Constants.CSV_URL);
		}

		TextView accept = findViewById(R.id.txtFooter);

		// The accept footer shows until returnOk stores the "accepted" flag, after which it stays
		// hidden.
		if (!DataStore.getInstance(getApplicationContext()).getBool("accepted")) {
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Return OK
					returnOk(getIntent());
				}
			});
			accept.setVisibility(View.VISIBLE);
		} else {
			accept.setVisibility(View.GONE);

		}

		// Must be created before the listeners below, since they call checkStop on it.
		sDb = new StopDbHelper(getApplicationContext());

		// Register the preference change listener.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Load the preferences to maintain across service loading/unloading.
		sp = getPreferenceScreen().getSharedPreferences();

		// Stuff to set the summaries on the set-up screen.
		stop1 = (EditTextPreference) findPreference("pref_key_code_stop1");
		stop2 = (EditTextPreference) findPreference("pref_key_code_stop2");
		name1 = (EditTextPreference) findPreference("pref_key_name_stop1");
		name2 = (EditTextPreference) findPreference("pref_key_name_stop2");

		// Returning false from this listener rejects the new code, so the stored code stays as it
		// was.
		stop1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Check this is a valid entry before committing the preference.
				String retstr = sDb.checkStop((String) newValue);
				// A non-null result is the stop name; it is written to the name preference so code
				// and name change together.
				if (retstr != null) {
					sp.edit().putString("pref_key_name_stop1", retstr).commit();
					name1.setText(retstr);
					return true;
				} else {
					CharSequence text = "Invalid stop code!";
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(getApplicationContext(), text, duration);
					toast.show();
					return false;
				}
			}

		});

		// Same check as stop one, but the name goes to the second stop's keys.
		stop2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Check this is a valid entry before committing the preference.
				String retstr = sDb.checkStop((String) newValue);
				if (retstr != null) {
					sp.edit().putString("pref_key_name_stop2", retstr).commit();
					name2.setText(retstr);
					return true;
				} else {
					CharSequence text = "Invalid stop code!";
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(getApplicationContext(), text, duration);
					toast.show();
					return false;
				}
			}

		});

		// Handle removal of a second stop to reset to page one or not run.
		CheckBoxPreference useStop2Pref = (CheckBoxPreference) findPreference("pref_key_use_stop2");
		// Turning the second stop off moves the active stop back to 1, so the widget is not left
		// on a page that no longer shows.
		useStop2Pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// When the second stop is switched off, go back to the first stop.
				if (!(Boolean) newValue) {
					SettingsStore.getInstance(getApplicationContext()).setActiveStop(1);
				}

				return true;
			}

		});

		// Launch metlink help page
		Preference linkPref = findPreference("pref_key_launch_help");
		linkPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				String url = "https://www.metlink.org.nz/metlink-widget";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);

				return true;
			}
		});

		Preference linkPref2 = findPreference("pref_key_launch_signify");
		linkPref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				String url = "http://www.developer.example/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);

				return true;
			}
		});

		// Runs after stop1, stop2, name1, name2 and sp are assigned, because it reads all of them.
		setSummaries();
	}

	@Override
	protected void onDestroy() {
		sp.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Issue a refresh since we have exited the settings screen.
		prop();
		super.onStop();
	}

	/**
	 * Hands the widget id back so the host keeps the widget; with no id in the extras,
	 * INVALID_APPWIDGET_ID is returned.
	 */
	public void returnOk(Intent intent) {
		Intent resultValue = new Intent();
		int extra = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, extra);
		setResult(RESULT_OK, resultValue);

		// Set the relevant accepted flag so the reminder notice won't be seen
		// again.
		DataStore.getInstance(getApplicationContext()).saveBool("accepted", true);

		// Finish activity.
		finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Set the summaries for the stop code preferences as they cannot be associated to field entries.
		setSummaries();
	}

	/**
	 * Sends a refresh broadcast to WidgetProvider using the same action and request code as the
	 * widget's own refresh intent; a failure is only logged.
	 */
	private void prop() {

		try {
			Intent intentRefresh = new Intent(this.getApplicationContext(), WidgetProvider.class);
			intentRefresh.setAction(Constants.REFRESH_WIDGET_ACTION);

			PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(this.getApplicationContext(), Constants.REFRESH_WIDGET_INTENT_ID, intentRefresh, 0);
			pendingIntentRefresh.send();
		} catch (Exception e) {
			Log.e(ERROR_STRING, "doPostExecute > Couldn't send refresh intent to WidgetProvider.class ", e);
		}
	}

	/**
	 * Set the summary details to the other preference fields. This is the stop code and name.
	 */
	public void setSummaries() {
		// Stop codes come from SettingsStore, while names come straight from the shared
		// preferences and fall back to an empty string.
		String stopTxt1 = SettingsStore.getInstance(getApplicationContext()).getStopNo(1);
		stop1.setSummary(stopTxt1);
		String stopTxt2 = SettingsStore.getInstance(getApplicationContext()).getStopNo(2);
		stop2.setSummary(stopTxt2);
		String nameTxt1 = sp.getString("pref_key_name_stop1", "");
		name1.setSummary(nameTxt1);
		String nameTxt2 = sp.getString("pref_key_name_stop2", "");
		name2.setSummary(nameTxt2);
	}
}
