/*
 * Lists dispatch headers as selectable cards, each titled with the dispatch number.
 * onBindViewHolder adds body lines for the document number, account, warehouse and notes, each
 * only when its field is non-empty, then renders the HTML with Html.fromHtml. A tap on a card goes
 * to the listener given to setOnClickListner, along with the card's position, so that listener
 * must be set before cards are tapped.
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
import com.solrinix.genesis_core.model.DEBDISPHDR;

import java.util.List;

public class RecyclerDispatchSelAdapter extends RecyclerView.Adapter<RecyclerDispatchSelAdapter.CustomViewHolder> {
    private final List<DEBDISPHDR> feedItemList;
    public interface ClickListener {
        void onItemClick(View v, int position);
    }
    private ClickListener clickListener;

    public RecyclerDispatchSelAdapter(List<DEBDISPHDR> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Without a parent at inflation the XML root's layout params are not kept, so the
        // full-width, wrap-content params below are needed.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_card, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerDispatchSelAdapter.CustomViewHolder holder, final int position) {
        // An exception while binding, such as one from a null field, is caught and dropped, and
        // the card keeps what it showed before.
        try {
            final DEBDISPHDR feedItem = feedItemList.get(position);
            String title = String.valueOf(feedItem.DISPATCHNO);
            StringBuilder body = new StringBuilder();
            // The lines appear in a fixed order: document number, account, warehouse, then notes.
            // Any empty field is skipped, so a header with only NOTES set shows a blank line
            // followed by the notes.
            if(!feedItem.DOCNO.isEmpty())
            {
                body.append("Document NO. <b>");
                body.append(feedItem.DOCNO);
                body.append("</b><br>");
            }
            if(!feedItem.ACCOUNT.isEmpty())
            {
                body.append("Account. <b>");
                body.append(feedItem.ACCOUNT);
                body.append("</b><br>");
            }
            if(!feedItem.WHNAME.isEmpty())
            {
                body.append("Warehouse. <b>");
                body.append(feedItem.WHNAME);
                body.append("</b><br>");
            }
            if(!feedItem.NOTES.isEmpty())
            {
                // The leading break puts a blank line between the other fields and the notes.
                body.append("<br>Notes. <b>");
                body.append(feedItem.NOTES);
                body.append("</b><br>");
            }

            holder.edtBody.setText(Html.fromHtml(body.toString()));
            holder.edtTitle.setText(Html.fromHtml("NO: <b>" + title + "<b>"));

            // Set again on each bind, so a reused card reports the position it is showing now.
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
