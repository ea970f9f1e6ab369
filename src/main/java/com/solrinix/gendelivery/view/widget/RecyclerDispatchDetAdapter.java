/*
 * Lists the detail lines of a dispatch in a RecyclerView, one three-line row per line.
 * onCreateViewHolder inflates select_item_3_lines at full width, and CustomViewHolder keeps
 * references to the title, body and bottom-line views. onBindViewHolder shows the code and
 * description in the title, a rounded quantity in the body and a formatted weight at the bottom. A
 * row tap goes to the listener given to setOnClickListner, along with the row's position, so that
 * listener must be set before rows are tapped.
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
import com.solrinix.genesis_core.model.DEBDISPDET;

import java.util.List;

public class RecyclerDispatchDetAdapter extends RecyclerView.Adapter<RecyclerDispatchDetAdapter.CustomViewHolder> {
    private final List<DEBDISPDET> feedItemList;
    public interface ClickListener {
        void onItemClick(View v, int position);
    }
    private ClickListener clickListener;

    public RecyclerDispatchDetAdapter(List<DEBDISPDET> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating without a parent discards the XML root's layout params, so full-width,
        // wrap-content params are applied below.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_item_3_lines, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerDispatchDetAdapter.CustomViewHolder holder, final int position) {
        // An exception while binding, such as one from a null field, is caught and dropped, and a
        // recycled row keeps its old text.
        try {
            final DEBDISPDET feedItem = feedItemList.get(position);
            String title = feedItem.STOCKCODE;
            // The link code takes precedence as the title when it is non-empty; otherwise the
            // stock code stays.
            if(!feedItem.LINKCODE.isEmpty())
                title = feedItem.LINKCODE;
            String bottomLine = "Weight: <b>" + Utils.formatDecimal(feedItem.WEIGHT) + "</b>";
            // Math.round turns a quantity of 7.5 into 8 and 7.49 into 7, so fractions never show.
            String body = "Quantity: <b>" + Math.round(feedItem.QUANTITY) + "</b><br>";

            holder.edtBottomLine.setText(Html.fromHtml(bottomLine));
            holder.edtBody.setText(Html.fromHtml(body));
            holder.edtTitle.setText(Html.fromHtml(title + " - " + "<b>" + feedItem.DESCRIPTION1 + "<b>"));

            // Re-registered on each bind so that a recycled row reports its current position.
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
