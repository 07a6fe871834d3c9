/*
 * Binds the open CastWebView tabs to rows of the tab list, each showing the tab's title and
 * favicon. Tapping a row selects that tab and tapping its close view closes it, both through
 * MainAct by position. Each row's layout is also registered for the activity's context menu.
 */
package com.zallezo.cloudcast.acts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallezo.cloudcast.R;

import java.util.List;

public class TabAdapter extends ArrayAdapter<CastWebView> {
	
	private final MainAct activity;
	private final LayoutInflater inflater;
	private final List<CastWebView> tabs;
	private final int layoutRes;
	
	public TabAdapter(Context context, int id, List<CastWebView> array) {
		
		super(context, id, array);
		
		// The context must be a MainAct, since selecting, closing and the context menu all go
		// through it.
		activity = (MainAct) context;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	layoutRes = id;
    	tabs = array;
    	
	}
	
	static class TabViewHolder {
   	 
        TextView titleView;
        ImageView iconView;
        View tabLayout;
        View closeView;
        
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 
        View rowView = convertView;
        
        if (rowView == null) {
        	
            rowView = inflater.inflate(layoutRes, null);
            
            TabViewHolder viewHolder = new TabViewHolder();
            viewHolder.titleView = (TextView) rowView.findViewById(R.id.tName);
            viewHolder.iconView = (ImageView) rowView.findViewById(R.id.favIcon);
            viewHolder.tabLayout = rowView.findViewById(R.id.lytTab);
            viewHolder.closeView = rowView.findViewById(R.id.tabClose);
            
            activity.registerForContextMenu(viewHolder.tabLayout);
            rowView.setTag(viewHolder);
            
        }

        TabViewHolder holder = (TabViewHolder) rowView.getTag();
        
        // Listeners capture this call's position and are replaced on every bind, so a recycled row
        // acts on the tab it now shows. The tag holds the same position as an Integer.
        holder.tabLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) { activity.selectTab(position); }
        	
        });
        
        holder.tabLayout.setTag(position);
        holder.closeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) { activity.closeTab(position); }
			
		});
        
        // CastWebView.getTitle returns the new_tab string while a page has no title, so this never
        // shows null.
        holder.titleView.setText(tabs.get(position).getTitle());
        
        // A tab without a favicon gets the bundled default, so a recycled row drops the previous
        // tab's icon.
        if(tabs.get(position).getFavicon() == null) holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.favicon));
        else holder.iconView.setImageBitmap(tabs.get(position).getFavicon());
 
        return rowView;
        
    }

}
