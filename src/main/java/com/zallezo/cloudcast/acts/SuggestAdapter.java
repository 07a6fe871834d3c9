/*
 * Supplies address-bar suggestions drawn from the activity's bookmarks and the browsing history,
 * through a custom Filter that matches on titles and URLs. Filter results refill the same list the
 * adapter was built with, so the rows follow the latest non-empty match set. Each row shows an
 * item's title, URL and icon. Clicking its drop area loads the item, and a long click opens the
 * bookmark menu.
 */
package com.zallezo.cloudcast.acts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallezo.cloudcast.HistoryEntry;
import com.zallezo.cloudcast.HistoryManager;
import com.zallezo.cloudcast.MediaItem;
import com.zallezo.cloudcast.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SuggestAdapter extends ArrayAdapter<MediaItem> {
	
	private final MainAct activity;
	private final LayoutInflater inflater;
	/**
	 * This is the list given to the constructor and shared with ArrayAdapter, and publishResults
	 * edits it in place.
	 */
	private List<MediaItem> items;
	private final int layoutRes;
	private Filter filter = new Filter() {
		
		// Choosing a suggestion puts the item's URL into the text field instead of its toString.
		// Null data keeps the superclass result.
		public CharSequence convertResultToString(Object data) {
			
			CharSequence str = super.convertResultToString(data);
			
			if(data != null) str = ((MediaItem) data).getUrl();
			
			return str;
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			// Runs on the filter's worker thread, and a null constraint yields an empty result.
			List<Object> matches = new ArrayList<Object>();
				String querySt = constraint != null ? constraint.toString().toLowerCase(Locale.US) : null;
				if(querySt != null) {
				
					// Query without scheme and "www." prefix, compared against stripped URLs
					String strippedQuery = querySt.replaceAll("(https?://|file:///)?(www\\.)?", "");
				
					for (MediaItem bookmark : activity.getBookmarks()) {
						
						if(querySt.equalsIgnoreCase(bookmark.getUrl())) { matches.clear(); break; }
						
						else if(!matches.contains(bookmark) && bookmark.getTitle() != null &&
							(bookmark.getTitle().toLowerCase(Locale.US).startsWith(querySt) ||
							 bookmark.getTitle().toLowerCase(Locale.US).contains(" " + querySt))) matches.add(bookmark);
						
						else if(!matches.contains(bookmark) && strippedQuery.length() > 2 && bookmark.getUrl() != null &&
								bookmark.getUrl().toLowerCase(Locale.US).replaceAll("(https?://|file:///)?(www\\.)?", "").startsWith(strippedQuery)) matches.add(bookmark);
						
					}
					
					// The loop runs over a copy, so changes to the history list during filtering
					// cannot disturb it. The same rules apply here, and an exact URL match in
					// history also discards any bookmark matches.
					for (HistoryEntry entry : new ArrayList<HistoryEntry>(HistoryManager.getInstance().getEntries())) {
						
						if(querySt.equalsIgnoreCase(entry.getUrl())) { matches.clear(); break; }
						
						else if(!matches.contains(entry) && entry.getTitle() != null &&
								(entry.getTitle().toLowerCase(Locale.US).startsWith(querySt) ||
								 entry.getTitle().toLowerCase(Locale.US).contains(" " + querySt))) matches.add(entry);
						
						else if(!matches.contains(entry) && strippedQuery.length() > 2 && entry.getUrl() != null &&
								entry.getUrl().toLowerCase(Locale.US).replaceAll("(https?://|file:///)?(www\\.)?", "").startsWith(strippedQuery)) matches.add(entry);
						
					}
					
				}
			
			FilterResults fr = new FilterResults();
			fr.count = matches.size();
			fr.values = matches;
			
			return fr;
			
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults fr) {
			
			// An empty result leaves the current suggestions as they are. Otherwise the shared
			// list is refilled and the view refreshed.
			if (fr != null && fr.count > 0) {
				items.clear();
				items.addAll((ArrayList<? extends MediaItem>) fr.values);
				notifyDataSetChanged();
			}
			
		}
		
	};
	
    public SuggestAdapter(Context context, int resource, List<MediaItem> objects) {
    	
        super(context, resource, objects);
        
        // The context must be a MainAct, because the filter reads its bookmarks and the rows call
        // back into it.
        activity = (MainAct) context;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	layoutRes = resource;
    	items = objects;
    	
    }
    
    static class SuggestViewHolder {
    	 
        TextView nameView;
        TextView addressView;
        ImageView iconView;
        View dropView;
        
    }

    @Override
    public Filter getFilter() { return filter; }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 
        View rowView = convertView;
        
        if (rowView == null) {
        	
            rowView = inflater.inflate(layoutRes, null);
            
            SuggestViewHolder viewHolder = new SuggestViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.dName);
            viewHolder.addressView = (TextView) rowView.findViewById(R.id.dAdrs);
            viewHolder.iconView = (ImageView) rowView.findViewById(R.id.favIcon);
            viewHolder.dropView = rowView.findViewById(R.id.lytDrop);
            
            // Registration happens once per inflated row, since recycled rows keep it.
            activity.registerForContextMenu(viewHolder.dropView);
            rowView.setTag(viewHolder);
            
        }

        SuggestViewHolder holder = (SuggestViewHolder) rowView.getTag();
        
        holder.nameView.setText(items.get(position).getTitle() == null ? "-" : items.get(position).getTitle());
        holder.addressView.setText(items.get(position).getUrl() == null ? "-" : items.get(position).getUrl());
        // Listeners are rebound each time but read the item from the view's tag when clicked. The
        // tag is set below to the current item, so a recycled row acts on the item it now shows.
        holder.dropView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) { activity.loadBookmark((MediaItem) view.getTag()); }
        	
        });
        
        holder.dropView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				activity.showBookmarkMenu((MediaItem) view.getTag());
				return true;
			}
        	
        });
        
        holder.dropView.setTag(items.get(position));
        if(items.get(position).getIcon() == null) holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.favicon));
        else holder.iconView.setImageBitmap(items.get(position).getIcon());
 
        return rowView;
    }
    
}
