/*
 * Lets the user tick rows of one stop's data and saves the ticked state when the screen stops. The
 * stop is the active stop, or on a fresh start with extras, stop 1 or 2 chosen by the
 * pref_extra_service extra. Its rows come from StopDbHelper, and the same list goes to
 * ServiceArrayAdapter, so row taps and select-all edit one list. onStop hands that list to
 * updateData and then closes the helper.
 */
package com.privolin.metlinkrealtime;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privolin.metlinkrealtime.database.StopDbHelper;
import com.privolin.metlinkrealtime.utils.SettingsStore;

import java.util.List;

public class ServiceDialog extends ListActivity {

	ListView activityListView;
	List<List<String>> stopList;
	StopDbHelper sDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_dialog);

		activityListView = getListView();

		String stopToAccess = SettingsStore.getInstance(this).getActiveStop();

		// Extras are read only on first creation; after a restore the active stop is kept.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				// Any value other than pref_extra_service_stop1 selects stop 2.
				if (extras.getString("pref_extra_service").equals("pref_extra_service_stop1")){
					stopToAccess = SettingsStore.getInstance(this).getStopNo(1);
				} else {
					stopToAccess = SettingsStore.getInstance(this).getStopNo(2);
				}
			}
		}

		sDb = new StopDbHelper(this);
		stopList = sDb.getData(stopToAccess);
		final ArrayAdapter adapter = new ServiceArrayAdapter(getApplicationContext(), stopList);
		setListAdapter(adapter);

		final ImageView selectAll = findViewById(R.id.selectAll);
		// The tag holds the select-all state: on "unchecked", the next tap ticks every row.
		selectAll.setTag("unchecked");

		selectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if ((selectAll.getTag()).equals("unchecked")) {
					for (List<String> row : stopList) {
						row.set(1, "1");
					}
					selectAll.setImageResource(R.drawable.select_all_checked);
					selectAll.setTag("checked");
				}
				else {
					for (List<String> row : stopList) {
						row.set(1, "0");
					}
					selectAll.setImageResource(R.drawable.select_all_unchecked);
					selectAll.setTag("unchecked");
				}
				adapter.notifyDataSetChanged();
				Log.d("", stopList.toString());
			}
		});

		// Tapping the label does the same as tapping the icon.
		final TextView selectAllText = findViewById(R.id.selectAllText);
		selectAllText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if ((selectAll.getTag()).equals("unchecked")) {
					for (List<String> row : stopList) {
						row.set(1, "1");
					}
					selectAll.setImageResource(R.drawable.select_all_checked);
					selectAll.setTag("checked");
				}
				else {
					for (List<String> row : stopList) {
						row.set(1, "0");
					}
					selectAll.setImageResource(R.drawable.select_all_unchecked);
					selectAll.setTag("unchecked");
				}
				adapter.notifyDataSetChanged();
				Log.d("", stopList.toString());
			}
		});
	}

	@Override
	public void onStop() {
		// update database.
		super.onStop();
		// The save runs on every stop, and the finally block closes the helper even if the update
		// throws.
		try {
			sDb.updateData(stopList);
			Log.e("", "stopping");
		} catch (Exception e) {
			Log.d("", "", e);
		} finally {
			sDb.close();
		}

	}

}
