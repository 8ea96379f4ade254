/*
 * Binds a list of DeviceListItem objects to RecyclerView rows that show a signal image, a name and
 * an address, and forwards touches on a row or on its rename button to one OnItemTouchListener
 * along with the row's current adapter position. The adapter keeps a reference to the list it was
 * given, so callers that change that list must notify the adapter themselves. Each holder receives
 * the listener when it is created, so the listener has to be set before the RecyclerView first
 * builds its rows. Holders built earlier keep the listener, or the null, that was current when
 * they were made.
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

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    /**
     * Both callbacks receive the raw MotionEvent, so the implementer decides which actions (down,
     * move, up) count as a tap or as a rename request.
     */
    public interface OnItemTouchListener {
        void onItemTouch(View v, MotionEvent event, int position);
        void onItemRename(View v, TextView deviceName, MotionEvent event, int position);
    }

    private ArrayList<DeviceListItem> deviceItems;
    private OnItemTouchListener onItemTouchListener;

    public void setOnItemTouchListener(OnItemTouchListener listener) {
        onItemTouchListener = listener;
    }

    public DeviceListAdapter(ArrayList<DeviceListItem> deviceItems) {
        this.deviceItems = deviceItems;
    }

    //-----------------ViewHolder Class Start-----------------\\
    static class DeviceViewHolder extends RecyclerView.ViewHolder {

        private ImageView deviceSignal;
        private TextView deviceName;
        private TextView deviceAddress;
        private ImageView renameButton;

        DeviceViewHolder(View itemView, final OnItemTouchListener listener) {
            super(itemView);

            deviceSignal = itemView.findViewById(R.id.device_signal);
            deviceName = itemView.findViewById(R.id.device_name);
            deviceAddress = itemView.findViewById(R.id.device_address);
            renameButton = itemView.findViewById(R.id.device_rename_button);

            // The position is looked up at touch time, not at bind time, so it stays correct after
            // items move. NO_POSITION, seen while the item is being removed or a layout is
            // pending, suppresses the callback. Returning true consumes every event, so the row's
            // own click handling never runs and the rest of the gesture keeps coming here.
            itemView.setOnTouchListener((v, event) -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemTouch(v, event, position);
                    }
                }
                return true;
            });

            // This child consumes the touch, so a gesture that starts on the rename button never
            // reaches the row listener above. The name TextView is passed along so the listener
            // can read or edit the displayed name directly.
            renameButton.setOnTouchListener((v, event) -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemRename(v, deviceName, event, position);
                    }
                }
                return true;
            });
        }
    }
    //-----------------ViewHolder Class End-----------------\\

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_row_item, parent, false);
        return new DeviceViewHolder(v, onItemTouchListener);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {

        DeviceListItem currentItem = deviceItems.get(position);

        holder.deviceSignal.setBackgroundResource(currentItem.getImageId());
        holder.deviceName.setText(currentItem.getName());
        holder.deviceAddress.setText(currentItem.getAddress());
    }

    @Override
    public int getItemCount() {
        return deviceItems.size();
    }
}
