/*
 * Builds a dialog that shows a board sketch in a text view and lets the user copy a sketch to the
 * clipboard. onCreateDialog does all the work: it retains the fragment across configuration
 * changes, inflates the layout into an AlertDialog with the app's dialog theme, fills the text
 * from ExampleCode and wires two controls. The copy button builds its own sketch string on every
 * click, so the copied text does not come from the text view and the two can drift apart if either
 * is edited. The close image is a hand-made button driven by raw touch events, and outside taps
 * are ignored so that it is the on-screen way out.
 */
package velsatec.com.arduinocommanderapp.dialogs;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.utils.ExampleCode;

//<dialog fragment class that shows example arduino code that can be copied>----------
public class ExampleCodeDialog extends AppCompatDialogFragment
{
    //<on create dialog fragment>--------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //<to keep the data intact>---------------------------------------------------------------------------
        setRetainInstance(true);

        //<set up for the dialog>-----------------------------------------------------------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CommanderDialogTheme);
        // The inflater comes from the host activity, so the fragment must be attached when this
        // runs or getActivity() is null.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the builder attaches the view itself through setView
        // below.
        View view = inflater.inflate(R.layout.example_code_dialog,null);
        builder.setView(view);

        //<shows the board sketch>-----------------------------------------------------------------
        ((TextView) view.findViewById(R.id.example_code_text)).setText(ExampleCode.ARDUINO_CODE);

        //<sets the clipboard service and what we are copying>--------------------------------------
        Button copyButton = view.findViewById(R.id.clipboard_btn);
        // Each click rebuilds the string and replaces whatever was on the clipboard before.
        copyButton.setOnClickListener(v ->
        {
            // getSystemService can return null, so the cast result is checked before use below.
            ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Each line ends with a newline followed by a space, so every pasted line after the
            // first starts with one extra space; for example "...SoftwareSerial.h>        \n " +
            // "SoftwareSerial" joins into "\n SoftwareSerial". The pin loops skip 9 and 10, the
            // two pins passed to bt_module.
            String clipString =
                            "#include <SoftwareSerial.h>        \n " +
                            "SoftwareSerial  bt_module(10,9);         \n\n " +
                            "void setup() {         \n " +
                                    "      bt_module.begin(9600);         \n " +
                                    "      for(int i = 0; i < 14; i++) {         \n " +
                                    "            if (i == 9 || i == 10) {         \n " +
                                    "                continue;         \n " +
                                    "             }         \n " +
                                    "             pinMode(i,OUTPUT);         \n " +
                                    "       }         \n " +
                                    " }         \n\n " +
                            "void loop() {         \n " +
                                    "       if (bt_module.available()) {         \n " +
                                    "            char ch = bt_module.read();         \n " +
                                    "        \n " +
                                    "            if (ch == '0') {         \n " +
                                    "              digitalWrite(0 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == '1') {         \n " +
                                    "              digitalWrite(1 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == '2') {         \n " +
                                    "              digitalWrite(2 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == '3') {         \n " +
                                    "              digitalWrite(3 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == '4') {         \n " +
                                    "              digitalWrite(4 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == '5') {         \n " +
                                    "              digitalWrite(5 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == '6') {         \n " +
                                    "              digitalWrite(6 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == '7') {         \n " +
                                    "              digitalWrite(7 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == '8') {         \n " +
                                    "              digitalWrite(8 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == 'a') {         \n " +
                                    "              digitalWrite(11 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == 'b') {         \n " +
                                    "              digitalWrite(12 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            if (ch == 'c') {         \n " +
                                    "              digitalWrite(13 ,HIGH);         \n " +
                                    "            }         \n " +
                                    "            setOutputsToLow(ch);         \n " +
                                    "            setOutputsToHigh(ch);         \n " +
                                    "       }         \n " +
                                    "           \n " +
                            " }         \n\n " +
                            "  void setOutputsToLow(char ch) {                 \n " +
                                    "      if (ch == '-') {         \n " +
                                    "         for (int i = 0; i < 14; i++) {         \n " +
                                    "            if (i == 9 || i == 10) {         \n " +
                                    "              continue;         \n " +
                                    "            }         \n " +
                                    "            digitalWrite(i ,LOW);         \n " +
                                    "         }         \n " +
                                    "      }         \n " +
                            "  }         \n\n " +
                            "  void setOutputsToHigh(char ch) {                 \n " +
                                    "      if (ch == '+') {         \n " +
                                    "         for (int i = 0; i < 14; i++) {         \n " +
                                    "            if (i == 9 || i == 10) {         \n " +
                                    "              continue;         \n " +
                                    "            }         \n " +
                                    "            digitalWrite(i ,HIGH);         \n " +
                                    "         }         \n " +
                                    "      }         \n " +
                            "  }";

            // The label is left empty; only the text is the payload a paste reads.
            ClipData clipData = ClipData.newPlainText("",clipString);
            // With no clipboard service nothing is copied.
            if(clipboard != null)
            {
                clipboard.setPrimaryClip(clipData);
            }
            // Confirms the copy with a short toast on the host activity.
            Toast.makeText(getActivity(),"Copied to Clipboard",Toast.LENGTH_SHORT).show();

        });

        //<closes out the dialog>--------------------------------------------------------------------------
        ImageView closeDialogControlBtn = view.findViewById(R.id.close_example_code_dialog_btn);

        // A touch listener is used instead of a click listener so the image can glow while pressed
        // and dismiss only when the finger lifts inside it.
        closeDialogControlBtn.setOnTouchListener((v, motionEvent) ->
        {
            // Built from the view's bounds on every event, in the parent's coordinates, so it
            // follows any layout change.
            Rect rect = new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());

            // Pressing swaps in the glowing image as press feedback.
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                closeDialogControlBtn.setBackgroundResource(R.drawable.close_glow_256p);

            if(motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                // The glow is removed on every release, whether or not the dialog closes.
                closeDialogControlBtn.setBackgroundResource(R.drawable.close_256p);

                // getX and getY are relative to the view, so adding left and top moves the point
                // into the parent's coordinates used by rect; with left 40, width 64 and a release
                // at x 70, the point is 110, outside 40 to 104, so the dialog stays open.
                if(rect.contains(v.getLeft() + (int)(motionEvent.getX()), v.getTop() + (int)(motionEvent.getY())))
                    dismiss();
            }
            // Moves are only checked for leaving the bounds.
            if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Dragging out drops the glow early; dragging back in does not bring it back until
                // the next press.
                if(!rect.contains(v.getLeft() + (int)(motionEvent.getX()), v.getTop() + (int)(motionEvent.getY())))
                    closeDialogControlBtn.setBackgroundResource(R.drawable.close_256p);
            }
            // Returning true consumes the whole gesture, which is what keeps MOVE and UP events
            // arriving after DOWN.
            return true;
        });

        //<to make sure the dialog doesn't close on touch outside>-------------------------------------------------------
        AlertDialog dialog = builder.create();
        // Only outside taps are blocked; cancelable is left at its default, so the back key still
        // closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // The fragment shows and dismisses this dialog itself, so it is returned rather than shown
        // here.
        return dialog;
    }
}
