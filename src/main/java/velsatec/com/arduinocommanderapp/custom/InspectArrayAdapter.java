/*
 * Shows each RemoteButton as a list row with its name and the messages sent on press and on
 * release, using the row layout passed to the constructor. That layout must contain the three
 * TextView IDs looked up in getView.
 */
package velsatec.com.arduinocommanderapp.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import velsatec.com.arduinocommanderapp.R;

public class InspectArrayAdapter extends ArrayAdapter<RemoteButton> {

    private Context mContext;
    private int mResource;

    public InspectArrayAdapter(Context context, int resource, List<RemoteButton> objects) {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // The button name and both messages must be non-null, because they are compared with
        // equals below.
        String buttonName = getItem(position).getButtonName();
        String onMSG = getItem(position).getOnMessage();
        String offMSG = getItem(position).getOffMessage();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new row is inflated on every call, so any recycled convertView is discarded and no
        // state from an earlier row carries over.
        convertView = inflater.inflate(mResource, parent, false);

        TextView buttonNameTV = convertView.findViewById(R.id.inspect_list_button_name);
        TextView onMSGTV = convertView.findViewById(R.id.inspect_list_on_press);
        TextView offMSGTV = convertView.findViewById(R.id.inspect_list_on_release);

        // A hint is visible only while the text is empty. A Power button with an empty press
        // message therefore shows "switchOn" as the hint, and once a message is set the text hides
        // it.
        if (buttonName.equals("Power") && onMSG.equals("")) {
            onMSGTV.setHint("switchOn");
        }
        if (buttonName.equals("Power") && offMSG.equals("")) {
            offMSGTV.setHint("switchOff");
        }

        buttonNameTV.setText(buttonName);
        onMSGTV.setText(onMSG);
        offMSGTV.setText(offMSG);

        return convertView;
    }
}
