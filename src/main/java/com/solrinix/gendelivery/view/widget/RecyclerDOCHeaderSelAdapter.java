/*
 * Lists document headers as selectable cards, each titled with the document number.
 * onBindViewHolder builds an HTML body in a StringBuilder and renders it with Html.fromHtml. The
 * details, reference and picker lines are added only when their fields are non-empty, while the
 * two totals are always shown. A tap on a card goes to the listener given to setOnClickListner,
 * along with the card's position, so that listener must be set first.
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
import com.solrinix.genesis_core.model.DOCHeader;

import java.util.List;

public class RecyclerDOCHeaderSelAdapter extends RecyclerView.Adapter<RecyclerDOCHeaderSelAdapter.CustomViewHolder> {
    private final List<DOCHeader> feedItemList;
    public interface ClickListener {
        void onItemClick(View v, int position);
    }
    private ClickListener clickListener;

    public RecyclerDOCHeaderSelAdapter(List<DOCHeader> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With no parent at inflation, the XML root's layout params are dropped, which is why
        // full-width, wrap-content params are set right after.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_card, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerDOCHeaderSelAdapter.CustomViewHolder holder, final int position) {
        // An exception while building the body, such as one from a null field, is caught and
        // dropped, and the card keeps its earlier text.
        try {
            final DOCHeader feedItem = feedItemList.get(position);
            String title = String.valueOf(feedItem.DOCNO);
            StringBuilder body = new StringBuilder();
            // Each optional line needs a non-empty field. With DETAILS "Urgent" and REFERENCE and
            // UFIELD1 both empty, the body is the details line followed by the two total lines.
            if(!feedItem.DETAILS.isEmpty())
            {
                body.append("Details. <b>");
                body.append(feedItem.DETAILS);
                body.append("</b><br>");
            }
            if(!feedItem.REFERENCE.isEmpty())
            {
                body.append("Doc Ref. <b>");
                body.append(feedItem.REFERENCE);
                body.append("</b><br>");
            }
            // The two totals are always present, whatever else is empty, and both are formatted by
            // Utils.formatDecimal.
            body.append("TOTAL Excl. <b>");
            body.append(Utils.formatDecimal(feedItem.TOTALEXCL));
            body.append("</b><br>");
            body.append("TOTAL Incl. <b>");
            body.append(Utils.formatDecimal(feedItem.TOTALINCL));
            body.append("</b><br>");
            if(!feedItem.UFIELD1.isEmpty())
            {
                // The leading break leaves a blank line between the totals and the picker name
                // taken from UFIELD1.
                body.append("<br>Picker. <b>");
                body.append(feedItem.UFIELD1);
                body.append("</b><br>");
            }

            holder.edtBody.setText(Html.fromHtml(body.toString()));
            holder.edtTitle.setText(Html.fromHtml("NO: <b>" + title + "<b>"));

            // Set again on every bind, so a reused card reports the position it now shows.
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
