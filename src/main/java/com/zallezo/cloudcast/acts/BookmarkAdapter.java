/*
 * Binds a list of MediaItem bookmarks to rows inflated from the layout resource given as the
 * constructor's second argument, filling a title, an address and an icon for each row. Recycled
 * rows keep their child views in a ViewHolder tag, so the views are looked up only when a row is
 * first inflated. A null title or URL shows as "-", and a missing icon falls back to the bundled
 * favicon drawable.
 */
package com.zallezo.cloudcast.acts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallezo.cloudcast.MediaItem;
import com.zallezo.cloudcast.R;

import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<MediaItem> {

    private final MainAct activity;
    private final List<MediaItem> items;
    private final LayoutInflater inflater;
    private final int layoutRes;

    public BookmarkAdapter(Context context, int textViewResourceId,
    		List<MediaItem> bookmarkList) {
        super(context, textViewResourceId, bookmarkList);
        // The context must be a MainAct or this cast throws ClassCastException; the activity is
        // kept to reach the resources for the fallback icon.
        this.activity = (MainAct) context;
        this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = textViewResourceId;
        this.items = bookmarkList;
    }

    //OVERRIDE
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means there is no row to recycle: inflate one, look up its three children
        // once and store them in the tag; otherwise reuse the holder from the tag.
        if (view == null) {
            view = inflater.inflate(layoutRes, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.bName);
            holder.address = (TextView) view.findViewById(R.id.bAdrs);
            holder.icon = (ImageView)view.findViewById(R.id.favIcon);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        holder.title.setText(items.get(position).getTitle() == null ? "-" : items.get(position).getTitle());
        holder.address.setText(items.get(position).getUrl() == null ? "-" : items.get(position).getUrl());
        if (items.get(position).getIcon() == null)
        {
        	holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.favicon));
        }
        else
        {
        	holder.icon.setImageBitmap(items.get(position).getIcon());
        }
    return view;
    }

    //var holder
    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView address;
    }
}
