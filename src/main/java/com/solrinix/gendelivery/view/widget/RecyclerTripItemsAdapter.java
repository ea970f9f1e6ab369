/*
 * Shows each delivery trip item as a card with a document number, a type label, an HTML body and
 * three action buttons. The RecyclerView calls onCreateViewHolder to inflate a card and find its
 * views once in CustomViewHolder, then onBindViewHolder to fill that holder from feedItemList at a
 * position. Button taps go to the ManipulationListener given through setOnManipulationListener.
 * The click lambdas call it with no check, so it must be set before any tap.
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
import com.solrinix.genesis_core.model.DeliveryTripDetl;

import java.util.List;

public class RecyclerTripItemsAdapter extends RecyclerView.Adapter<RecyclerTripItemsAdapter.CustomViewHolder> {

    /**
     * The caller's list is held, not copied, so later changes to it show when rows are next bound.
     * getItemCount reads its size on each call, and a null list gives zero rows.
     */
    private final List<DeliveryTripDetl> feedItemList;
    private ManipulationListener manipulationListener;

    public RecyclerTripItemsAdapter(List<DeliveryTripDetl> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated with no parent, so the layout's own root size is not applied. The
        // next line sets full width and content height instead.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tripitem_card, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        // A null text field is left out. Any exception while binding, such as a bad index, is
        // swallowed. The row then keeps whatever the recycled holder last showed.
        try {
            final DeliveryTripDetl item = feedItemList.get(i);

            // Joins the non-empty address parts and the postcode with ", " in a fixed order. A
            // separator goes in only once val already has text, so ADDRESS1 null, ADDRESS2 "A",
            // ADDRESS3 "" and POSTCODE "P" give "A, P".
            String val = "";
            if(item.ADDRESS1 != null)
            if(!item.ADDRESS1.isEmpty())
                val += (item.ADDRESS1);
            if(item.ADDRESS2 != null)
                if(!item.ADDRESS2.isEmpty()) {
                    if(!val.isEmpty()) val += ", ";
                    val += (item.ADDRESS2);
                }
            if(item.ADDRESS3 != null)
                if(!item.ADDRESS3.isEmpty()) {
                    if(!val.isEmpty()) val += ", ";
                    val += (item.ADDRESS3);
                }
            if(item.ADDRESS4 != null)
                if(!item.ADDRESS4.isEmpty()) {
                    if(!val.isEmpty()) val += ", ";
                    val += (item.ADDRESS4);
                }
            if(item.POSTCODE != null)
                if(!item.POSTCODE.isEmpty()) {
                    if(!val.isEmpty()) val += ", ";
                    val += (item.POSTCODE);
                }

            // Every part opens with <br/>, so the body starts on a line break. A dispatch number
            // of zero or less is left out.
            String txt = "";
            if(item.DISPATCHNO > 0)
                txt+= "<br/>Dispatch No: <b>#"+item.DISPATCHNO+"</b>";
            if(item.ACCOUNT != null && !item.ACCOUNT.isEmpty())
                txt+= "<br/>Account: <b>"+item.ACCOUNT+"</b>";
            if(item.NAME != null && !item.NAME.isEmpty())
                txt+= "<br/>Name: <b>"+item.NAME+"</b>";
            if(!val.isEmpty())
                txt+= "<br/>Address: <b>"+val+"</b>";
            if(item.COMMENT != null)
            if(!item.COMMENT.isEmpty())
                txt += "<br/>Last Comment: <b>" + item.COMMENT+"</b>";

            // The delivered line is added only when RecipientDate has text. The time and name are
            // then appended as they are.
            if(item.RecipientDate != null)
            if(!item.RecipientDate.isEmpty())
                txt += "<br/><br/><b>Delivered @ </b>" + item.RecipientDate+ " "+item.RecipientTime + " <b>" + item.RecipientName + "</b>";

            customViewHolder.edtBody.setText(Html.fromHtml(txt));
            customViewHolder.lblDocNo.setText(Html.fromHtml("#" + item.DOCNO));
            // Uses TXTP_DESC in upper case when it has text, and otherwise TXTP unchanged. For
            // example, TXTP_DESC "invoice" shows "INVOICE".
            customViewHolder.lblType.setText(Html.fromHtml(item.TXTP_DESC == null || item.TXTP_DESC.isEmpty() ? item.TXTP : item.TXTP_DESC.toUpperCase()));

            // Each lambda captures i, the position at bind time, and passes that index to the
            // listener when the button is tapped.
            customViewHolder.btnLogs.setOnClickListener(view -> manipulationListener.onItemView(view, i));
            customViewHolder.btnTransition.setOnClickListener(view -> manipulationListener.onItemTransition(view, i));
            customViewHolder.btnDetails.setOnClickListener(view -> manipulationListener.onItemLines(view, i));
            // Visibility is set in both branches because a recycled holder may have hidden the
            // button for an earlier item. Status "9", compared ignoring case, hides the transition
            // button.
            if("9".equalsIgnoreCase(item.STATUS))
                customViewHolder.btnTransition.setVisibility(View.GONE);
            else customViewHolder.btnTransition.setVisibility(View.VISIBLE);
        } catch (Exception ignored) { ignored.fillInStackTrace(); }
    }

    @Override
    public int getItemCount() { return (null != feedItemList ? feedItemList.size() : 0); }

    public void setOnManipulationListener(ManipulationListener listener) {
        this.manipulationListener = listener;
    }

    /**
     * The logs button calls onItemView, the transition button calls onItemTransition and the
     * details button calls onItemLines.
     */
    public interface ManipulationListener {
        void onItemComplete(View view, int position);
        void onItemView(View view, int position);
        void onItemTransition(View view, int position);
        void onItemLines(View view, int position);
    }

    /**
     * Holds the card's views, found once per inflated card so binding does not search the view
     * tree again. The description view is stored as edtBody.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView lblDocNo;
        protected TextView lblType;
        protected TextView edtBody;
        protected Button btnLogs;
        protected Button btnDetails;
        protected Button btnTransition;

        public CustomViewHolder(View view) {
            super(view);
            this.btnLogs = view.findViewById(R.id.btnLogs);
            this.btnTransition = view.findViewById(R.id.btnTransition);
            this.btnDetails = view.findViewById(R.id.btnDetails);
            this.lblDocNo = view.findViewById(R.id.lblDocNo);
            this.lblType = view.findViewById(R.id.lblType);
            this.edtBody = view.findViewById(R.id.description);
        }
    }
}
