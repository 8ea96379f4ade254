/*
 * Edits the messages the remote sends for each button. A spinner picks the button (Power or a
 * digit 0 to 9), a switch picks the on or off message, and the text field shows and edits that
 * message. Each keystroke is written into the shared buttonSetup map and the whole map is saved as
 * JSON under "buttonSetup". When the spinner or switch changes, the shown text is replaced, and a
 * flag makes the text watcher skip the change this causes, so the replaced text is not stored as
 * an edit. The selected RemoteButton entry comes from the map, and edits change that entry in
 * place.
 */
package velsatec.com.arduinocommanderapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.activities.RemoteActivity;
import velsatec.com.arduinocommanderapp.custom.RemoteButton;
import velsatec.com.arduinocommanderapp.custom.RemoteSpinnerAdapter;
import velsatec.com.arduinocommanderapp.custom.RemoteSpinnerItem;

public class RemoteSetupDialog extends AppCompatDialogFragment {

    /**
     * Eleven entries: "Power" at index 0, then "0" to "9".
     */
    private ArrayList<RemoteSpinnerItem> remoteSpinnerItems;
    private RemoteSpinnerAdapter remoteSpinnerAdapter;
    private Spinner spinner;
    private EditText remoteEdit;
    private SwitchCompat switchButton;
    /**
     * Button title to button settings. It is shared with the host, so edits here change what the
     * remote uses.
     */
    private HashMap<String,RemoteButton> buttonSetup;
    /**
     * The map's entry for the selected title. It is null when the map has no entry, and then
     * nothing is displayed or stored.
     */
    private RemoteButton remoteButton;
    private RemoteSpinnerItem spinnerItem;
    private Button confirmButton;
    /**
     * Each of these two flags is set by the switch or spinner listener and cleared by the next
     * text change, which it makes the watcher skip.
     */
    private boolean isSwitchTextChanged;
    private boolean isSpinnerTextChanged;
    private ImageView closeButton;

    /**
     * The constructor the framework uses when it recreates the dialog; the map is then the host's.
     */
    public RemoteSetupDialog() {}

    public RemoteSetupDialog(HashMap<String,RemoteButton> buttonSetup) {
        this.buttonSetup = buttonSetup;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Retained so the dialog's fields survive configuration changes.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.CommanderDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.remote_setup_dialog,null);
        builder.setView(view);

        spinner = view.findViewById(R.id.remote_spinner);
        remoteEdit = view.findViewById(R.id.remote_msg_edit);
        switchButton = view.findViewById(R.id.remote_switch_btn);
        confirmButton = view.findViewById(R.id.remote_confirm_button);
        closeButton = view.findViewById(R.id.remote_cancel_button);

        if(savedInstanceState != null)
        {
            // Once recreated, edits go into the map that the recreated remote sends from.
            buttonSetup = ((RemoteActivity) getActivity()).getButtonSetup();
            // The switch is restored before its listener is attached, so this does not set
            // isSwitchTextChanged.
            switchButton.setChecked(savedInstanceState.getBoolean("isChecked"));
            spinnerItem = savedInstanceState.getParcelable("spinnerItem");
            remoteButton = savedInstanceState.getParcelable("remoteButton");
            // "Power" sits at index 0, digit buttons follow from index 1
            spinner.setSelection(spinnerItem.getButtonTitle().equals("Power") ? 0 : Integer.parseInt(spinnerItem.getButtonTitle()) + 1);
            displayButtonData(switchButton.isChecked());

        }

        remoteSpinnerItems = new ArrayList<>();
        remoteSpinnerItems.add(new RemoteSpinnerItem("Power"));
        for(int i = 0; i < 10; i++)
            remoteSpinnerItems.add(new RemoteSpinnerItem(""+i));

        remoteSpinnerAdapter = new RemoteSpinnerAdapter(getActivity(),remoteSpinnerItems);

        spinner.setAdapter(remoteSpinnerAdapter);
        // The spinner also reports its initial selection, which fills remoteButton and spinnerItem
        // on a first creation.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The flag is set before the display, so the text the display writes is not taken
                // as an edit.
                isSpinnerTextChanged = true;
                spinnerItem = (RemoteSpinnerItem)adapterView.getItemAtPosition(i);
                // The result is null when the map has no entry for the title.
                remoteButton = buttonSetup.get(spinnerItem.getButtonTitle());
                displayButtonData(switchButton.isChecked());

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The flag is set first, so the text swap done by displayButtonData is not stored
                // into the other message.
                isSwitchTextChanged = true;
                displayButtonData(b);

            }
        });

        // Confirming only closes the dialog, because edits are already stored as they are typed.
        confirmButton.setOnClickListener((view1) -> {

            dismiss();

        });

        remoteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // skip text changes caused by switching button or state
                if(isSwitchTextChanged)
                {
                    isSwitchTextChanged = false;
                    return;
                }

                if(isSpinnerTextChanged)
                {
                    isSpinnerTextChanged = false;
                    return;
                }

                // The whole map is stored and persisted on every keystroke.
                storeButtonData(switchButton.isChecked());
                saveButtonsConfig();

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        closeButton.setOnTouchListener((view1, motionEvent) -> {
            Rect rect = new Rect(view1.getLeft(), view1.getTop(), view1.getRight(), view1.getBottom());

            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                closeButton.setBackgroundResource(R.drawable.close_glow_256p);

            if(motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                closeButton.setBackgroundResource(R.drawable.close_256p);
                int x = view1.getLeft() + (int)motionEvent.getX();
                int y = view1.getTop() + (int)motionEvent.getY();

                if(rect.contains(x,y))
                    dismiss();
            }
            if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                int x = view1.getLeft() + (int)motionEvent.getX();
                int y = view1.getTop() + (int)motionEvent.getY();

                if(!rect.contains(x,y))
                    closeButton.setBackgroundResource(R.drawable.close_256p);
            }

            return true;
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void displayButtonData(boolean isChecked)
    {
        // The field is cleared first, so a button with no message shows only a hint; when there is
        // no entry or item, the field stays blank.
        remoteEdit.setText("");
        remoteEdit.setHint("");

        if(remoteButton == null || spinnerItem == null)
            return;

        // An empty message shows a placeholder hint: "on"/"off" for Power, and
        // "onPress"/"onRelease" for digit buttons.
        if(isChecked)
        {
            String data = remoteButton.getOnMessage();

            if(data == null || data.equals(""))
                if(spinnerItem.getButtonTitle().equals("Power"))
                    remoteEdit.setHint("on");
                else
                    remoteEdit.setHint("onPress");
            else
                remoteEdit.setText(data);
        }
        else
        {
            String data = remoteButton.getOffMessage();

            if(data == null || data.equals(""))
                if(spinnerItem.getButtonTitle().equals("Power"))
                    remoteEdit.setHint("off");
                else
                    remoteEdit.setHint("onRelease");
            else
                remoteEdit.setText(data);
        }
    }

    /**
     * Stamps the selected title as the button's name and writes the field's text into its on or
     * off message, chosen by the switch. The entry is then put back into the map under that title.
     * Nothing is stored when there is no selected entry.
     */
    private void storeButtonData(boolean isChecked)
    {
        if(remoteButton == null || spinnerItem == null)
            return;

        remoteButton.setButtonName(spinnerItem.getButtonTitle());

        if(isChecked)
            remoteButton.setOnMessage(remoteEdit.getText().toString());
        else
            remoteButton.setOffMessage(remoteEdit.getText().toString());
        buttonSetup.put(spinnerItem.getButtonTitle(),remoteButton);
    }

    /**
     * Serializes the whole map with Gson and writes it in the background under "buttonSetup".
     */
    private void saveButtonsConfig()
    {
        SharedPreferences preferences = getActivity().getSharedPreferences("commanderPrefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(buttonSetup);
        editor.putString("buttonSetup",json);
        editor.apply();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isChecked",switchButton.isChecked());
        outState.putParcelable("spinnerItem",spinnerItem);
        outState.putParcelable("remoteButton",remoteButton);
        // The map is also persisted when state is saved, so edits are kept through recreation.
        saveButtonsConfig();
    }
}
