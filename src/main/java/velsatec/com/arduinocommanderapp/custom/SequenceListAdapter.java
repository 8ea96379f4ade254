/*
 * Binds SequenceListItem objects to RecyclerView rows that show an image and a name, and forwards
 * touches on a row and on its delete button to one OnItemTouchListener, using the row's adapter
 * position at touch time. The list is kept by reference, so whoever changes it must notify the
 * adapter. Each holder captures the listener when it is created, so the listener must be set
 * before rows are first built.
 */
package velsatec.com.arduinocommanderapp.custom;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import velsatec.com.arduinocommanderapp.R;

public class SequenceListAdapter extends RecyclerView.Adapter<SequenceListAdapter.SequenceViewHolder> {

    /**
     * Both callbacks have empty default bodies, so a listener may override only the one it needs.
     */
    public interface OnItemTouchListener {
        default void onItemTouch(View v, MotionEvent event, int position){}

        default void onDeleteSequence(View v, int position){}
    }

    private ArrayList<SequenceListItem> sequenceListItems;
    private OnItemTouchListener onItemTouchListener;

    public void setOnItemTouchListener(OnItemTouchListener onItemTouchListener) {
        this.onItemTouchListener = onItemTouchListener;
    }

    public SequenceListAdapter(ArrayList<SequenceListItem> sequenceListItems) {
        this.sequenceListItems = sequenceListItems;
    }

    //-----------------ViewHolder Class Start-----------------\\
    static class SequenceViewHolder extends RecyclerView.ViewHolder {

        private ImageView sequenceListImage;
        private TextView sequenceNameText;
        private ImageView deleteSequenceButton;

        SequenceViewHolder(View itemView, final OnItemTouchListener listener) {
            super(itemView);

            sequenceListImage = itemView.findViewById(R.id.sequence_list_image);
            sequenceNameText = itemView.findViewById(R.id.sequence_name);
            deleteSequenceButton = itemView.findViewById(R.id.sequence_delete_button);

            // NO_POSITION (the item is being removed or a layout is pending) skips the callback.
            // Returning true consumes the whole gesture, so the row's own click handling never
            // runs.
            itemView.setOnTouchListener((v, event) -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemTouch(v, event, position);
                    }
                }
                return true;
            });
            // onDeleteSequence is invoked for every touch event the button receives, whether down,
            // move or up, and it gets no MotionEvent to tell them apart. Because the button
            // consumes the touch, the row listener does not see it.
            deleteSequenceButton.setOnTouchListener((v, event) -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onDeleteSequence(v, position);
                    }
                }
                return true;
            });
        }
    }
    //-----------------ViewHolder Class End-----------------\\

    @Override
    public SequenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sequence_list_item, parent, false);
        return new SequenceViewHolder(v, onItemTouchListener);
    }

    @Override
    public void onBindViewHolder(SequenceViewHolder holder, int position) {

        SequenceListItem currentItem = sequenceListItems.get(position);

        holder.sequenceListImage.setBackgroundResource(currentItem.getImageID());
        holder.sequenceNameText.setText(currentItem.getSequenceName());
    }

    @Override
    public int getItemCount() {
        return sequenceListItems.size();
    }
}
