/*
 * Shows a fixed settings list of seven rows, four link rows and three switch rows, each built with
 * its own layout resource and handed to SettingsListAdapter. A tap on any row passes that row's
 * name to openLink, which maps each of the four link names to an index and the index to a view
 * intent for an outside page or the app's store listing. Names that match no link, such as those
 * of the switch rows, map to -1 and open nothing. The dialog is kept across configuration changes,
 * and touches outside it do not close it.
 */
package velsatec.com.arduinocommanderapp.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.custom.SettingsListAdapter;
import velsatec.com.arduinocommanderapp.custom.SettingsListItem;

public class SettingsDialog extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes such as rotation, so the same
        // instance is reattached.
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CommanderDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.app_settings_dialog, null);
        builder.setView(view);

        // The first four names must match openLink's case labels exactly, since a click is routed
        // by name; renaming one here without changing it there makes its row do nothing.
        final ArrayList<SettingsListItem> settingsListItems = new ArrayList<>();
        settingsListItems.add(new SettingsListItem(R.layout.link_settings_list_item, "Rate the App!"));
        settingsListItems.add(new SettingsListItem(R.layout.link_settings_list_item, "Visit Website"));
        settingsListItems.add(new SettingsListItem(R.layout.link_settings_list_item, "Facebook Page"));
        settingsListItems.add(new SettingsListItem(R.layout.link_settings_list_item, "Youtube Channel"));
        settingsListItems.add(new SettingsListItem(R.layout.switch_settings_list_item, "Portrait"));
        settingsListItems.add(new SettingsListItem(R.layout.switch_settings_list_item, "Tips"));
        settingsListItems.add(new SettingsListItem(R.layout.switch_settings_list_item, "Example Code"));

        ListView settingsList = view.findViewById(R.id.settings_list);
        // The adapter is given the link layout as its resource, while each item also carries its
        // own layout id.
        settingsList.setAdapter(new SettingsListAdapter(getActivity(), R.layout.link_settings_list_item, settingsListItems));
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes settingsListItems directly, which works because the adapter was built
                // from this same list in this order.
                SettingsListItem item=settingsListItems.get(i);
                openLink(item.getItemName());
            }
        });

        final ImageView closeButton=view.findViewById(R.id.settings_close_btn);
        // Glows while pressed; dismisses only when released inside the button
        closeButton.setOnTouchListener((v, event)->{
            // The rect uses parent coordinates, and the event point is relative to the button, so
            // left and top are added before the test.
            Rect rect = new Rect(v.getLeft(),v.getTop(), v.getRight(), v.getBottom());
            if(event.getAction()== MotionEvent.ACTION_DOWN){
                closeButton.setBackgroundResource(R.drawable.close_glow_256p);
            }

            if(event.getAction()==MotionEvent.ACTION_UP){
                closeButton.setBackgroundResource(R.drawable.close_256p);
                if(rect.contains((v.getLeft()+(int)event.getX()),(v.getTop()+(int)event.getY()))){
                    dismiss();
                }
            }
            if(event.getAction()==MotionEvent.ACTION_MOVE){
                if(!rect.contains((v.getLeft()+(int)event.getX()),(v.getTop()+(int)event.getY()))){
                    closeButton.setBackgroundResource(R.drawable.close_256p);
                }
            }
            // Returning true consumes the gesture so the MOVE and UP events still reach this
            // listener.
            return true;
        });
        AlertDialog dialog=builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void openLink(String itemName){
        // Stays -1 when the name matches none of the link rows, and the second switch has no case
        // for -1, so the tap does nothing.
        int itemIndex = -1;
        // The name becomes an index first, then the index picks the intent: "Visit Website"
        // becomes 1 and opens the website page.
        switch(itemName){
            case "Rate the App!":
                itemIndex = 0;
                break;
            case "Visit Website":
                itemIndex = 1;
                break;
            case "Facebook Page":
                itemIndex = 2;
                break;
            case  "Youtube Channel":
                itemIndex = 3 ;
                break;
            default:

        }

        switch (itemIndex){
            case 0:
                // The market: scheme needs an app that handles it. Without one, the store's web
                // page is opened instead.
                try {
                    // The running app's package name is appended as the id, so the listing opened
                    // is this app's own.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
                break;

            case 1:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://studio.example/")));
                break;

            case 2:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/examplestudio/")));
                break;

            case 3:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")));
                break;
        }
    }
}
