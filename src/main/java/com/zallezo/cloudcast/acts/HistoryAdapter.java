/*
 * Binds HistoryEntry objects to rows for the history screen, filling in title, address, visit time
 * and favicon. Each new row is inflated once and caches its views in a holder kept in the row's
 * tag. Recycled rows only rebind their data.
 */
package com.zallezo.cloudcast.acts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallezo.cloudcast.HistoryEntry;
import com.zallezo.cloudcast.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends ArrayAdapter<HistoryEntry> {
	
	private final HistoryAct activity;
	private final LayoutInflater inflater;
	private final List<HistoryEntry> entries;
	private final int layoutRes;
	
    public HistoryAdapter(Context context, int id, List<HistoryEntry> array) {
    	
        super(context, id, array);
        
        // The context must be a HistoryAct, since any other context fails this cast.
        activity = (HistoryAct) context;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	layoutRes = id;
        entries = array;
        
    }
    
    static class HistoryViewHolder {
    	 
        TextView nameView;
        TextView addressView;
        TextView visitView;
        ImageView iconView;
        
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 
        View rowView = convertView;
        
        if (rowView == null) {
        	
            rowView = inflater.inflate(layoutRes, null);
            
            HistoryViewHolder viewHolder = new HistoryViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.bName);
            viewHolder.addressView = (TextView) rowView.findViewById(R.id.bAdrs);
            viewHolder.visitView = (TextView) rowView.findViewById(R.id.bVisit);
            viewHolder.iconView = (ImageView) rowView.findViewById(R.id.favIcon);
            
            rowView.setTag(viewHolder);
            
        }

        HistoryViewHolder holder = (HistoryViewHolder) rowView.getTag();
        
        // A missing title or URL shows as "-".
        holder.nameView.setText(entries.get(position).getTitle() == null ? "-" : entries.get(position).getTitle());
        holder.addressView.setText(entries.get(position).getUrl() == null ? "-" : entries.get(position).getUrl());
        // A timestamp of 0 shows "-". Any other value is read as milliseconds since the epoch and
        // formatted with a US-locale pattern: abbreviated month, day, year, the word at, then
        // 12-hour time with AM or PM.
        holder.visitView.setText(entries.get(position).getTimestamp() == 0L ? "-" : new SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.US).format(new Date(entries.get(position).getTimestamp())));
        
        // Entries without an icon get the bundled favicon drawable, so a recycled row never keeps
        // the previous entry's image.
        if(entries.get(position).getIcon() == null) holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.favicon));
        else holder.iconView.setImageBitmap(entries.get(position).getIcon());
 
        return rowView;
    }
    
}
