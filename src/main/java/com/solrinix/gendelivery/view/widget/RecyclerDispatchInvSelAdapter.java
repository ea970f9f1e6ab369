/*
 * Lists dispatch invoices as selectable cards, each titled with the document number.
 * onBindViewHolder builds the body from account and name lines, each added only when its field is
 * non-empty, and renders it with Html.fromHtml. A tap on a card goes to the listener given to
 * setOnClickListner, along with the card's position, so that listener must be set before cards are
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
import com.solrinix.genesis_core.model.DEBDISPINV;

import java.util.List;

public class RecyclerDispatchInvSelAdapter extends RecyclerView.Adapter<RecyclerDispatchInvSelAdapter.CustomViewHolder> {
    private final List<DEBDISPINV> feedItemList;
    public interface ClickListener {
        void onItemClick(View v, int position);
    }
    private ClickListener clickListener;

    public RecyclerDispatchInvSelAdapter(List<DEBDISPINV> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A parentless inflate drops the XML root's layout params, so full-width, wrap-content
        // params are set in their place.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_card, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerDispatchInvSelAdapter.CustomViewHolder holder, final int position) {
        // An exception while binding, such as one from a null field, is caught and dropped, and a
        // reused card keeps its earlier text.
        try {
            final DEBDISPINV feedItem = feedItemList.get(position);
            String title = String.valueOf(feedItem.DOCNO);
            StringBuilder body = new StringBuilder();
            // When ACCOUNT and NAME are both empty, the body is an empty string and the card shows
            // only its title.
            if(!feedItem.ACCOUNT.isEmpty())
            {
                body.append("Account. <b>");
                body.append(feedItem.ACCOUNT);
                body.append("</b><br>");
            }
            if(!feedItem.NAME.isEmpty())
            {
                body.append("NAME. <b>");
                body.append(feedItem.NAME);
                body.append("</b><br>");
            }

            holder.edtBody.setText(Html.fromHtml(body.toString()));
            holder.edtTitle.setText(Html.fromHtml("NO: <b>" + title + "<b>"));

            // Set on every bind, so a recycled card passes the position it currently shows.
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
