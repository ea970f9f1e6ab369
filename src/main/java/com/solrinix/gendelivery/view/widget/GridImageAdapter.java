/*
 * Shows a grid of in-memory bitmaps, where each cell has a one-based number, the picture and a
 * delete button. The grid asks getCount for the size and calls getView for each cell. getView
 * reuses a recycled cell when one is given, or inflates image_card_delete when none is, then posts
 * the title and the Glide image load to the main thread. A tap on delete goes to the listener
 * given to setOnManipulationListener, along with the cell's position, so that listener must be set
 * before any cell is tapped.
 */
package com.solrinix.gendelivery.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solrinix.gendelivery.R;

import java.util.List;

public class GridImageAdapter extends BaseAdapter {
    /**
     * Only the caller's list reference is stored, so changes the caller later makes to that list
     * show up in the next getCount and getView calls.
     */
    private final List<Bitmap> feedItemList;
    private final Context mContext;

    public interface ManipulationListener {
        public void onItemDelete(View v, int position);
    }
    private ManipulationListener manipulationListener;

    public GridImageAdapter(Context context, List<Bitmap> items) {
        feedItemList = items;
        mContext = context;
    }

    @Override
    public int getCount()
    {
        return feedItemList.size();
    }

    @Override
    public Bitmap getItem(int position)
    {
        return feedItemList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every position reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try
        {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled cell already has its views, so inflation only happens when the grid has
            // none to offer.
            if (v == null)  {
                v = mInflater.inflate(R.layout.image_card_delete, null);
            }
            TextView edtTitle = v.findViewById(R.id.title);
            ImageView imgIcon = v.findViewById(R.id.thumbnail);
            Button edtDelete = v.findViewById(R.id.btnDelete);

            // getting item data for the row
            final Bitmap item = getItem(position);
            // The click handler is replaced on every getView, so a reused cell reports the
            // position it now shows and not the one it was first built for.
            edtDelete.setOnClickListener(view -> manipulationListener.onItemDelete(view, position));
            new Handler(Looper.getMainLooper()).post(() -> {
                // The number is one-based: position 0 shows as #1 and position 4 as #5.
                edtTitle.setText(Html.fromHtml("#" + (position + 1)));
                try {
                    Glide.with(mContext)
                            .load(item)
                            .into(imgIcon);
                }
                catch (Exception e){e.fillInStackTrace();}
            });
        }
        catch(Exception ex){
            throw ex;
        }
        return v;
    }

    public void setOnManipulationListener(ManipulationListener listener) {
        this.manipulationListener = listener;
    }
}
