/*
 * Renders RemoteSpinnerItem titles in a Spinner, using the same single-TextView row for the closed
 * spinner and for its drop-down list.
 */
package velsatec.com.arduinocommanderapp.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import velsatec.com.arduinocommanderapp.R;

public class RemoteSpinnerAdapter extends ArrayAdapter<RemoteSpinnerItem> {

    public RemoteSpinnerAdapter(@NonNull Context context, ArrayList<RemoteSpinnerItem> remoteList) {
        // Resource 0 is passed because both view methods are overridden and inflate their own
        // layout, so the base class never uses it.
        super(context, 0, remoteList);
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, @NonNull ViewGroup parent){

        // A recycled row is reused as it is and only its text is replaced. This works because the
        // title is the row's only per-item content.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.remote_spinner_row, parent, false);
        }
        TextView spinnerText = convertView.findViewById(R.id.remote_spinner_text);
        RemoteSpinnerItem items = getItem(position);
        // A null item leaves a recycled row showing its previous text.
        if (items != null) {
            spinnerText.setText(items.getButtonTitle());
        }
        return convertView;
    }

}
