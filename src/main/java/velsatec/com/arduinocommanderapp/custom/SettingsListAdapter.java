/*
 * Builds the settings list and chooses each row's layout from the item's layout ID. Link rows show
 * a title and a logo. Switch rows show a title, an icon and a switch backed by a boolean in the
 * "commanderPrefs" SharedPreferences file. getView reads each switch's stored value to set its
 * starting state, and storeSwitchData writes the value back when the user flips the switch; both
 * use the same file and the keys "tips", "exampleCode" and "orientation". The item name picks the
 * icon and the preference key, so it must match one of the literals exactly.
 */
package velsatec.com.arduinocommanderapp.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import velsatec.com.arduinocommanderapp.R;

public class SettingsListAdapter extends ArrayAdapter<SettingsListItem> {

    private Context mContext;

    public SettingsListAdapter(@NonNull Context context, int resource, List<SettingsListItem> objects) {
        super(context, resource, objects);
        mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // The item and its name must be non-null, since the name is compared with equals below.
        int layoutID = getItem(position).getItemLayoutID();
        String itemName = getItem(position).getItemName();

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Only the two known layout IDs produce a view; any other ID returns the passed-in
        // convertView unchanged.
        if (layoutID == R.layout.link_settings_list_item) {
            // Rows are inflated fresh each time, so listeners from a previously shown row never
            // carry over to this one.
            convertView = inflater.inflate(R.layout.link_settings_list_item, parent, false);
            TextView itemTitle = convertView.findViewById(R.id.settings_link_item_title);
            itemTitle.setText(itemName);
            ImageView sign = convertView.findViewById(R.id.settings_link_item_sign);
            // A title that matches none of these four names keeps the layout's default background.
            if (itemName.equals("Rate the App!")) {
                sign.setBackgroundResource(R.drawable.google_play_logo_256p);
            }
            if (itemName.equals("Visit Website")) {
                sign.setBackgroundResource(R.drawable.pistol_shrimp_logo_256p);
            }
            if (itemName.equals("Facebook Page")) {
                sign.setBackgroundResource(R.drawable.facebook_logo_256p);
            }
            if (itemName.equals("Youtube Channel")) {
                sign.setBackgroundResource(R.drawable.youtube_logo_256p);
            }
        }

        if (layoutID == R.layout.switch_settings_list_item) {
            convertView = inflater.inflate(R.layout.switch_settings_list_item, parent, false);
            TextView itemTitle = convertView.findViewById(R.id.settings_switch_item_title);
            itemTitle.setText(itemName);

            // This uses the same file as storeSwitchData, so reads here see what the switches
            // stored.
            SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE);

            ImageView sign = convertView.findViewById(R.id.settings_switch_item_sign);
            SwitchCompat switchBtn = convertView.findViewById(R.id.settings_item_switch_btn);
            if (itemName.equals("Tips")) {
                sign.setBackgroundResource(R.drawable.question_mark_256p);
                // The switch state is set before the listener is attached, so this initial setting
                // does not write back to the preferences. A missing key reads as false.
                if (prefs.getBoolean("tips", false)) {
                    switchBtn.setChecked(true);
                } else {
                    switchBtn.setChecked(false);
                }

                switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        storeSwitchData("tips", b);
                    }
                });
            }
            if (itemName.equals("Example Code")) {
                sign.setBackgroundResource(R.drawable.code_256p);
                if (prefs.getBoolean("exampleCode", false)) {
                    switchBtn.setChecked(true);
                } else {
                    switchBtn.setChecked(false);
                }

                switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        storeSwitchData("exampleCode", b);
                    }
                });
            }
            // The item name flips between these two values as the switch is toggled. Both must be
            // accepted here, or the row would lose its icon and listener after the first toggle.
            if (itemName.equals("Portrait") || itemName.equals("Landscape")) {
                sign.setBackgroundResource(R.drawable.screen_flip_256p);

                // A stored true means Landscape. The title comes from the stored preference rather
                // than from the item's current name: for example, a stored true shows "Landscape"
                // even if the item was created as "Portrait".
                if (prefs.getBoolean("orientation", false)) {
                    switchBtn.setChecked(true);
                    itemTitle.setText("Landscape");
                } else {
                    switchBtn.setChecked(false);
                    itemTitle.setText("Portrait");
                }

                switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Updating the item's name as well as the TextView keeps the next getView
                        // for this position consistent with the switch.
                        if (b) {
                            getItem(position).setItemName("Landscape");
                            itemTitle.setText("Landscape");
                        } else {
                            getItem(position).setItemName("Portrait");
                            itemTitle.setText("Portrait");
                        }
                        storeSwitchData("orientation", b);
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * getView right after a toggle already reads the new value.
     */
    private void storeSwitchData(String option, boolean isChecked) {
        SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(option, isChecked);
        editor.apply();
    }
}
