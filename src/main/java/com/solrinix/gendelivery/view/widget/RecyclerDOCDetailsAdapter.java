/*
 * Lists document detail lines in a RecyclerView, one three-line row per line item.
 * onCreateViewHolder inflates the row and sizes it to full width. CustomViewHolder looks up the
 * three text views once per row. onBindViewHolder fills them with a code and description, a
 * rounded quantity and a formatted weight. A tap on a row goes to the listener given to
 * setOnClickListner, along with the row's position, so that listener must be set before rows are
 * tapped.
 */
package com.solrinix.gendelivery.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;

import java.util.List;

public class RecyclerDOCDetailsAdapter extends RecyclerView.Adapter<RecyclerDOCDetailsAdapter.CustomViewHolder> {
    private final List<DOCDetails> feedItemList;
    public interface ClickListener {
        void onItemClick(View v, int position);
    }
    private ClickListener clickListener;

    public RecyclerDOCDetailsAdapter(List<DOCDetails> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with no parent, so layout params from the XML root are not used; the
        // full-width, wrap-content params set below take their place.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_item_3_lines, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerDOCDetailsAdapter.CustomViewHolder holder, final int position) {
        // An exception while binding, such as one from a null field, is caught and dropped, and a
        // recycled row then keeps the text it had before.
        try {
            final DOCDetails feedItem = feedItemList.get(position);
            String title = feedItem.STOCKCODE;
            // A non-empty LINKCODE replaces STOCKCODE as the title; an empty one leaves the stock
            // code in place.
            if(!feedItem.LINKCODE.isEmpty())
                title = feedItem.LINKCODE;
            String bottomLine = "Weight: <b>" + Utils.formatDecimal(feedItem.WEIGHT) + "</b>";
            // The quantity is rounded to a whole number for display: 2.5 shows as 3 and 2.4 as 2.
            String body = "Quantity: <b>" + Math.round(feedItem.QUANTITY) + "</b><br>";

            holder.edtBottomLine.setText(Html.fromHtml(bottomLine));
            holder.edtBody.setText(Html.fromHtml(body));
            holder.edtTitle.setText(Html.fromHtml(title + " - " + "<b>" + feedItem.DESCRIPTION1 + "<b>"));

            // The handler is set again on every bind, so a recycled row reports the position it
            // was last bound to.
            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, position));
        }
        catch (Exception e){e.fillInStackTrace();}
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;
        protected TextView edtBody;
        protected TextView edtBottomLine;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
            this.edtBottomLine = view.findViewById(R.id.txtBottomLine);

        }
    }

    public void setOnClickListner(ClickListener listener)
    {
        this.clickListener = listener;
    }
}
