/*
 * Binds StopwatchListItem entries to RecyclerView rows showing an image, a message and a delay,
 * and forwards row touches to one OnItemTouchListener with the adapter position at touch time. The
 * adapter itself is Parcelable, but only the item list is written and read. An adapter rebuilt
 * from a Parcel therefore has no listener until setOnItemTouchListener is called again, and that
 * call must come before rows are created because each holder captures the listener when it is
 * built. The list is kept by reference, so changes to it need adapter notifications.
 */
package velsatec.com.arduinocommanderapp.custom;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import velsatec.com.arduinocommanderapp.R;

public class StopwatchListAdapter extends RecyclerView.Adapter<StopwatchListAdapter.StopwatchViewHolder> implements Parcelable {

    public interface OnItemTouchListener {
        void onItemTouch(View v, MotionEvent event, int position);
    }

    private ArrayList<StopwatchListItem> stopwatchItems;
    private OnItemTouchListener onItemTouchListener;

    public void setOnItemTouchListener(OnItemTouchListener listener) {
        onItemTouchListener = listener;
    }

    public StopwatchListAdapter(ArrayList<StopwatchListItem> stopwatchItems) {
        this.stopwatchItems = stopwatchItems;
    }

    //-----------------ViewHolder Class Start-----------------\\
    static class StopwatchViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView msg;
        private TextView delay;

        StopwatchViewHolder(View itemView, final OnItemTouchListener listener) {
            super(itemView);

            image = itemView.findViewById(R.id.entry_item_image);
            msg = itemView.findViewById(R.id.entry_name);
            delay = itemView.findViewById(R.id.entry_delay);

            // NO_POSITION, seen during removal or a pending layout, skips the callback. Returning
            // true consumes every event of the gesture, so the row's own click handling never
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
        }
    }
    //-----------------ViewHolder Class End-----------------\\

    protected StopwatchListAdapter(Parcel in) {
        // Rebuilds the list using StopwatchListItem.CREATOR. This pairs with writeTypedList below,
        // which writes the list size and then each item.
        stopwatchItems = in.createTypedArrayList(StopwatchListItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(stopwatchItems);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel framework looks up this field to rebuild adapters, for example from a saved
     * Bundle.
     */
    public static final Creator<StopwatchListAdapter> CREATOR = new Creator<StopwatchListAdapter>() {
        @Override
        public StopwatchListAdapter createFromParcel(Parcel in) {
            return new StopwatchListAdapter(in);
        }

        @Override
        public StopwatchListAdapter[] newArray(int size) {
            return new StopwatchListAdapter[size];
        }
    };

    @Override
    public StopwatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.stopwatch_list_item, parent, false);
        return new StopwatchViewHolder(v, onItemTouchListener);
    }

    @Override
    public void onBindViewHolder(StopwatchViewHolder holder, int position) {

        // getItemCount returns the list size, so position indexes a valid entry as long as every
        // change to the list has been notified.
        StopwatchListItem currentItem = stopwatchItems.get(position);
        holder.image.setBackgroundResource(currentItem.getArrowID());
        holder.msg.setText(currentItem.getShowMSG());
        holder.delay.setText(currentItem.getDelay());
    }

    @Override
    public int getItemCount() {
        return stopwatchItems.size();
    }
}
