/*
 * Shows delivery trip log entries as cards with an action label, a value label, an HTML body and
 * an images button. onCreateViewHolder inflates a card and finds its views once, and
 * onBindViewHolder fills them from feedItemList at a position. Tapping the images button reports
 * the bound position to the ManipulationListener given through setOnManipulationListener, which
 * must be set before any tap.
 */
package com.solrinix.gendelivery.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.R;
import com.solrinix.genesis_core.model.DeliveryTripLog;

import java.util.List;

public class RecyclerTripLogsAdapter extends RecyclerView.Adapter<RecyclerTripLogsAdapter.CustomViewHolder> {

    /**
     * The caller's list is held, not copied. A null list gives zero rows.
     */
    private final List<DeliveryTripLog> feedItemList;
    private ManipulationListener manipulationListener;

    public RecyclerTripLogsAdapter(List<DeliveryTripLog> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated with no parent, so the next line gives it full width and content
        // height.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.triplog_card, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        // Any exception while binding is swallowed, and views not yet set keep the recycled
        // holder's previous content.
        try {
            final DeliveryTripLog item = feedItemList.get(i);

            // The body is built in a fixed order: comment, transaction, number, then log time.
            // Only COMMENT is checked for null; TXTP, DOCNO and LOGDATE must be non-null, and so
            // must TXTP_DESC when TXTP has text, or the bind stops in the catch.
            String val = "";
            if(item.COMMENT != null && !item.COMMENT.isEmpty())
                val += item.COMMENT + "<br/><br/>";
            // The transaction name is TXTP_DESC when that has text, otherwise TXTP, upper-cased
            // either way. For example, TXTP "inv" with an empty TXTP_DESC shows "INV".
            if(!item.TXTP.isEmpty())
                val += "Transaction <b>" + (item.TXTP_DESC.isEmpty() ? item.TXTP : item.TXTP_DESC).toUpperCase() + "</b><br/>";
            if(!item.DOCNO.isEmpty())
                val += "Number <b>" + item.DOCNO + "</b><br/><br/>";
            if(!item.LOGDATE.isEmpty())
                val += "Log Time <b>" + item.LOGDATE + " " + item.LOGTIME + "</b><br/>";

            customViewHolder.edtBody.setText(Html.fromHtml(val));
            // A null ACTIONVALUE shows as empty text.
            customViewHolder.lblValue.setText(Html.fromHtml(item.ACTIONVALUE == null ? "" : item.ACTIONVALUE));
            customViewHolder.lblAction.setText(Html.fromHtml(item.ACTION));
            // Visibility is set both ways because a recycled holder may keep it from an earlier
            // entry. The button shows only when IMAGES is above zero.
            if(item.IMAGES > 0)
                customViewHolder.btnImages.setVisibility(View.VISIBLE);
            else customViewHolder.btnImages.setVisibility(View.GONE);

            // The lambda captures i at bind time and passes that index when tapped.
            customViewHolder.btnImages.setOnClickListener(view -> manipulationListener.onItemView(view, i));
        } catch (Exception ignored) { ignored.fillInStackTrace(); }
    }

    @Override
    public int getItemCount() { return (null != feedItemList ? feedItemList.size() : 0); }

    public void setOnManipulationListener(ManipulationListener listener) {
        this.manipulationListener = listener;
    }

    public interface ManipulationListener {
        void onItemView(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView lblAction;
        protected TextView lblValue;
        protected TextView edtBody;
        protected Button btnImages;

        public CustomViewHolder(View view) {
            super(view);
            this.btnImages = view.findViewById(R.id.btnImages);
            this.lblValue = view.findViewById(R.id.lblValue);
            this.lblAction = view.findViewById(R.id.lblAction);
            this.edtBody = view.findViewById(R.id.description);
        }
    }
}
