/*
 * Binds a list of Device objects to rows of the given layout for the device screen. Recycled rows
 * are reused through a view holder that caches the name and status text views. Each row shows the
 * device name and a status built from its blocked, notify and hide-controls flags.
 */
package com.zallezo.cloudcast.acts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zallezo.cloudcast.Device;
import com.zallezo.cloudcast.R;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<Device> {
	
    private final DeviceAct activity;
    private final LayoutInflater inflater;
    private final List<Device> devices;
    private final int layoutRes;
    
    public DeviceListAdapter(Context context, int id, List<Device> array) {
    	
    	super(context, id, array);
    	
    	// The context must be a DeviceAct, which supplies the inflater and the status strings.
    	activity = (DeviceAct) context;
    	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	layoutRes = id;
    	devices = array;
    	
    }
    
    static class DeviceViewHolder {
    	 
        TextView nameView;
        TextView messageView;
        
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 
        View rowView = convertView;
        
        // Only a new row is inflated and given a holder. A recycled row already carries its holder
        // in the tag, which saves the findViewById lookups.
        if (rowView == null) {
        	
            rowView = inflater.inflate(layoutRes, null);
            
            DeviceViewHolder viewHolder = new DeviceViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.dName);
            viewHolder.messageView = (TextView) rowView.findViewById(R.id.dMsg);
            
            rowView.setTag(viewHolder);
            
        }

        DeviceViewHolder holder = (DeviceViewHolder) rowView.getTag();
        
        // A null name shows as "-".
        holder.nameView.setText(devices.get(position).getName() == null ? "-" : devices.get(position).getName());
        
        // "+" binds tighter than "?:", so the hide_ctrls suffix is appended only when the device
        // is not blocked. Blocked rows show blocked alone.
        holder.messageView.setText(devices.get(position).isBlocked() ? activity.getString(R.string.blocked) :
        							(devices.get(position).isNotify() ? activity.getString(R.string.notify) : activity.getString(R.string.enabled)) +
        							(devices.get(position).isHideCtrls() ? activity.getString(R.string.hide_ctrls) : ""));
 
        return rowView;
        
    }
    
}
