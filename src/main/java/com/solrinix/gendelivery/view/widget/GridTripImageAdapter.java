/*
 * Shows a grid of trip images, picking each cell's picture from the image's type and where its
 * bytes are held. getView reuses or inflates an image_card cell, then posts the image work to the
 * main thread. That task shows a loader drawable, then replaces it with one of three pictures: a
 * bitmap decoded from bytes held on the item, a server image fetched by URL, or a generic file
 * icon. The server URL is built from values in GLOBAL_SESSION, so the session must be filled in
 * before the grid is shown.
 */
package com.solrinix.gendelivery.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solrinix.gendelivery.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTripImage;

import java.util.List;

public class GridTripImageAdapter extends BaseAdapter {
    /**
     * Only the caller's list reference is stored, so later changes to that list show up in the
     * next getCount and getView calls.
     */
    private final List<DeliveryTripImage> feedItemList;
    private final Context mContext;

    public GridTripImageAdapter(Context context, List<DeliveryTripImage> items) {
        feedItemList = items;
        mContext = context;
    }

    @Override
    public int getCount()
    {
        return feedItemList.size();
    }

    @Override
    public DeliveryTripImage getItem(int position)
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
            if (v == null)  {
                v = mInflater.inflate(R.layout.image_card, null);
            }
            ImageView imgIcon = v.findViewById(R.id.thumbnail);

            // getting item data for the row
            final DeliveryTripImage item = getItem(position);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // Showing the loader first replaces whatever a recycled cell showed last, so
                    // an old picture is not left in place while the new one decodes or downloads.
                    imgIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.loader1));
                    // Only "png" and ".png" pass, in any letter case, so "PNG" passes too; every
                    // other type falls through to the file icon.
                    if(item.ImageType.equalsIgnoreCase(".png") || item.ImageType.equalsIgnoreCase("png"))
                    {
                        // Bytes stored on the item are decoded in place; a null or zero-length
                        // array means the picture must come from the server.
                        if(item.ImageData != null && item.ImageData.length > 0)
                        {
                            Bitmap bmp = BitmapFactory.decodeByteArray(item.ImageData, 0,item.ImageData.length);
                            imgIcon.setImageBitmap(bmp);
                        }
                        else
                        {
                            // The path is built from the session server, the upper-cased app id
                            // and the image's record id, with a height of 300. The client, company and
                            // branch query values follow.
                            String URL = GLOBAL_SESSION.connection.ServerURL +"V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() +"/TRIP/" + item.recID + "?h=300";
                            // With app id "del" and recID 12, the URL so far ends in
                            // "LOCAL-IMAGE/DEL/TRIP/12?h=300", and this line and the next two add
                            // "&client=", "&co=" and "&branch=" with their session values.
                            URL += "&client=" + GLOBAL_SESSION.SERVER_CODE;
                            URL += "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY;
                            URL += "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH;
                            Utils.DisplayImage(mContext,URL,imgIcon);
                        }
                    }
                    else{
                        // Any non-PNG type, such as a JPEG, gets this generic file icon instead of
                        // a preview.
                        imgIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icons8_binary_file_96px));
                    }

                }
                catch (Exception e){e.fillInStackTrace();}
            });
        }
        catch(Exception ex){
            throw ex;
        }
        return v;
    }

}
