/*
 * Lists fleet vehicles as selectable cards, each titled with its registration and description over
 * a body of make and model. onCreateViewHolder inflates the select_card layout and finds its two
 * text views, and onBindViewHolder fills them from feedItemList. A tap on a card reports its bound
 * position to the ClickListener given through setOnClickListner, which must be set before any tap.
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
import com.solrinix.genesis_core.model.FLTVEHICLES;

import java.util.List;

public class RecyclerTrucksAdapter extends RecyclerView.Adapter<RecyclerTrucksAdapter.CustomViewHolder> {

    /**
     * The caller's list is held, not copied. A null list gives zero rows.
     */
    private final List<FLTVEHICLES> feedItemList;
    private ClickListener clickListener;

    public RecyclerTrucksAdapter(List<FLTVEHICLES> feedItemList) {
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
        // A missing (null) make or model is left out. Any other exception while binding is
        // swallowed, leaving the recycled holder's previous content.
        try {
            final FLTVEHICLES item = feedItemList.get(i);

            // Make and Model each add a line only when they have text. For example, with only
            // Model "M", the body is "Model: M" with the value in bold.
            String val = "";
            if(item.Make != null && !item.Make.isEmpty())
                val = "Make: <b>"+item.Make + "</b><br>";
            if(item.Model != null && !item.Model.isEmpty())
                val += "Model: <b>"+item.Model + "</b><br>";

            customViewHolder.edtBody.setText(Html.fromHtml(val));
            // The title is the registration, a dash, and then the description marked bold.
            customViewHolder.edtTitle.setText(Html.fromHtml(item.RegisterNo + " - <b>" + item.Description + "<b>"));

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
