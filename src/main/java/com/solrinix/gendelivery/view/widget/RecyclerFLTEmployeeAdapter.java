/*
 * Lists fleet employees as selectable cards, each titled with the employee number.
 * onBindViewHolder joins first-name and surname lines into an HTML string, adding each only when
 * it is non-empty, and renders it with Html.fromHtml. A tap on a card goes to the listener given
 * to setOnClickListner, along with the card's position, so that listener must be set before cards
 * are tapped.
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
import com.solrinix.genesis_core.model.FLTEMPLOYEES;

import java.util.List;

public class RecyclerFLTEmployeeAdapter extends RecyclerView.Adapter<RecyclerFLTEmployeeAdapter.CustomViewHolder> {
    private final List<FLTEMPLOYEES> feedItemList;
    public interface ClickListener {
        void onItemClick(View v, int position);
    }
    private ClickListener clickListener;

    public RecyclerFLTEmployeeAdapter(List<FLTEMPLOYEES> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated without a parent, so its XML root layout params are lost; the
        // full-width, wrap-content params set below replace them.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_card, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        return new CustomViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerFLTEmployeeAdapter.CustomViewHolder holder, final int position) {
        // An exception while binding, such as one from a null name field, is caught and dropped,
        // and a recycled card keeps its old text.
        try {
            final FLTEMPLOYEES feedItem = feedItemList.get(position);
            String title = feedItem.EmplNo;
            String body = "";
            // With FirstName "Ann" and an empty SurName, the body is just "First Name:
            // <b>Ann</b><br>"; with both empty it stays "" and the card shows only the number.
            if(!feedItem.FirstName.isEmpty())
            {
                body += "First Name: <b>" + feedItem.FirstName + "</b><br>";
            }
            if(!feedItem.SurName.isEmpty())
            {
                body += "Surname: <b>" + feedItem.SurName + "</b><br>";
            }

            holder.edtBody.setText(Html.fromHtml(body));
            // The number goes through Html.fromHtml without bold tags, so it shows in the view's
            // plain style.
            holder.edtTitle.setText(Html.fromHtml(title));

            // Replaced on every bind so a recycled card passes its current position.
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

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
        }
    }

    public void setOnClickListner(ClickListener listener)
    {
        this.clickListener = listener;
    }
}
