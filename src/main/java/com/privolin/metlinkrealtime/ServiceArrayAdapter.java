/*
 * Shows each row of a list of string pairs as a label and a checkbox. Element 0 is the label, and
 * element 1 is "1" for ticked. A tap on a row flips that flag in the caller's own list and
 * redraws, so the list itself holds the selection.
 */
package com.privolin.metlinkrealtime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class ServiceArrayAdapter extends ArrayAdapter<List<String>> {
    private final Context context;
    private final List<List<String>> values;
    ViewGroup mParent;

    public ServiceArrayAdapter(Context context, List<List<String>> values) {
        super(context, R.layout.service_row_layout, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mParent = parent;
        // A fresh row view is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.service_row_layout, parent, false);
        TextView textView = rowView.findViewById(R.id.editText);
        CheckBox checkBox = rowView.findViewById(R.id.checkBox);
        textView.setText(values.get(pos).get(0));

        // Any value other than "1" shows as unticked.
        if (values.get(pos).get(1).equals("1")) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // The tap writes into the shared list rather than the checkbox, so it survives redraws and
        // the owning activity can read it.
        rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (values.get(pos).get(1).equals("1")) {
                    values.get(pos).set(1, "0");
                } else {
                    values.get(pos).set(1, "1");
                }
                notifyDataSetChanged();
            }
        });

        return rowView;
    }

    private void updateDb(){


    }
}
