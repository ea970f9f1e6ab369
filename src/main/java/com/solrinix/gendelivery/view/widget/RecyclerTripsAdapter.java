/*
 * Lists delivery trips as selectable cards, each with a trip-number title over an HTML body of
 * crew and status fields. onCreateViewHolder inflates the select_card layout and finds its two
 * text views, and onBindViewHolder fills them from feedItemList. A tap anywhere on a card reports
 * its bound position to the ClickListener set through setOnClickListner, which must be set before
 * any tap.
 */
package com.solrinix.gendelivery.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.R;
import com.solrinix.genesis_core.model.DeliveryTrip;

import java.util.List;

public class RecyclerTripsAdapter extends RecyclerView.Adapter<RecyclerTripsAdapter.CustomViewHolder> {

    /**
     * The caller's list is held, not copied. A null list gives zero rows.
     */
    private final List<DeliveryTrip> feedItemList;
    private ClickListener clickListener;

    public RecyclerTripsAdapter(List<DeliveryTrip> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated with no parent, so the next line gives it full width and content
        // height.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_card, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        // Missing (null) fields are left out. Any other exception while binding is swallowed, so a
        // failing row keeps the recycled holder's previous content.
        try {
            final DeliveryTrip item = feedItemList.get(i);

            // Each field that has text becomes a "Label: <b>value</b><br>" line, in a fixed order:
            // truck, driver, two assistants, last comment, then time. For example, with only
            // DRIVER set, the body is that single driver line.
            String val = "";
            if(item.REGNO != null && !item.REGNO.isEmpty())
                val = "Truck: <b>"+item.REGNO + "</b><br>";
            if(item.DRIVER != null && !item.DRIVER.isEmpty())
                val += "Driver: <b>"+item.DRIVER + "</b><br>";
            if(item.ASSISTANT1 != null && !item.ASSISTANT1.isEmpty())
                val += "Assistant #1: <b>"+item.ASSISTANT1+"</b><br>";
            if(item.ASSISTANT2 != null && !item.ASSISTANT2.isEmpty())
                val += "Assistant #2: <b>"+item.ASSISTANT2+"</b><br>";
            if(item.COMMENTS != null && !item.COMMENTS.isEmpty())
                val += "Last Comment: <b>"+item.COMMENTS+"</b><br>";
            // TRANSTIME is appended after the date only when TRANSDATE has text.
            if(item.TRANSDATE != null && !item.TRANSDATE.isEmpty())
                val += "Time: <b>" + item.TRANSDATE+ " "+item.TRANSTIME + "</b><br>";

            customViewHolder.edtBody.setText(Html.fromHtml(val));
            // The title always shows SHEETNO, prefixed with "Trip: #".
            customViewHolder.edtTitle.setText(Html.fromHtml("Trip: <b>#"+item.SHEETNO + "</b>"));

            // The whole card is clickable. The lambda captures i, the position at bind time.
            customViewHolder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));
        } catch (Exception ignored) { ignored.fillInStackTrace(); }
    }

    @Override
    public int getItemCount() { return (null != feedItemList ? feedItemList.size() : 0); }

    public void setOnClickListner(ClickListener listener) {
        this.clickListener = listener;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;
        protected TextView edtBody;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
        }
    }
}
