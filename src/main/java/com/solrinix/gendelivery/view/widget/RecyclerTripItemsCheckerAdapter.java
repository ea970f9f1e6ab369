/*
 * Shows delivery trip items as cards whose toggle marks an item as checked, and passes each change
 * to a ManipulationListener. onCreateViewHolder inflates a card and finds its views once, and
 * onBindViewHolder fills the text from feedItemList and sets the toggle from the item's Checked
 * flag. The adapter only reads Checked and never writes it. If the listener set through
 * setOnManipulationListener does not update the flag, a later rebind shows the old tick. The
 * listener must be set before any toggle is used.
 */
package com.solrinix.gendelivery.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.R;
import com.solrinix.genesis_core.model.DeliveryTripDetl;

import java.util.List;

public class RecyclerTripItemsCheckerAdapter extends RecyclerView.Adapter<RecyclerTripItemsCheckerAdapter.CustomViewHolder> {

    /**
     * The caller's list is held, not copied, so changes to it show on the next bind. A null list
     * gives zero rows.
     */
    private final List<DeliveryTripDetl> feedItemList;
    private ManipulationListener manipulationListener;

    public RecyclerTripItemsCheckerAdapter(List<DeliveryTripDetl> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated with no parent, so the next line gives it full width and content
        // height.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tripitem_checker, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        // Any exception while binding is swallowed. Views set before it keep their new values, and
        // the rest keep the recycled holder's previous content.
        try {
            final DeliveryTripDetl item = feedItemList.get(i);

            // Address parts and the postcode are joined with ", " only between non-empty values.
            // For example, ADDRESS1 "A" and ADDRESS4 "D" alone give "A, D".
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

            String txt = "";
            if(item.DISPATCHNO > 0)
                txt+= "<br/>Dispatch No: <b>#"+item.DISPATCHNO+"</b>";
            // Unlike COMMENT, ACCOUNT and NAME are read with no null check here, so each must be
            // non-null. A null one throws into the catch, which skips the rest of the bind.
            if(!item.ACCOUNT.isEmpty())
                txt+= "<br/>Account: <b>"+item.ACCOUNT+"</b>";
            if(!item.NAME.isEmpty())
                txt+= "<br/>Name: <b>"+item.NAME+"</b>";
            if(!val.isEmpty())
                txt+= "<br/>Address: <b>"+val+"</b>";
            if(item.COMMENT != null)
            if(!item.COMMENT.isEmpty())
                txt += "<br/>Last Comment: <b>" + item.COMMENT+"</b>";

            // The delivered line is added only when RecipientDate has text.
            if(item.RecipientDate != null)
            if(!item.RecipientDate.isEmpty())
                txt += "<br/><br/><b>Delivered @ </b>" + item.RecipientDate+ " "+item.RecipientTime + " <b>" + item.RecipientName + "</b>";

            customViewHolder.edtBody.setText(Html.fromHtml(txt));
            customViewHolder.lblDocNo.setText(Html.fromHtml("#" + item.DOCNO));
            // TXTP_DESC must be non-null here. When it is empty, TXTP is shown unchanged;
            // otherwise TXTP_DESC is shown in upper case.
            customViewHolder.lblType.setText(Html.fromHtml(item.TXTP_DESC.isEmpty() ? item.TXTP : item.TXTP_DESC.toUpperCase()));

            // The toggle shows the item's tick with no listener attached, so setting it reports
            // nothing. The listener is then replaced, so a recycled toggle reports the position it
            // was last bound to.
            customViewHolder.btnCheck.setOnCheckedChangeListener(null);
            customViewHolder.btnCheck.setChecked(item.Checked);
            // i is captured at bind time, so the callback gets the index of the item this toggle
            // showed, together with the new checked state.
            customViewHolder.btnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    manipulationListener.onItemCheck(buttonView, isChecked, i);
                }
            });

        } catch (Exception ignored) { ignored.fillInStackTrace(); }
    }

    @Override
    public int getItemCount() { return (null != feedItemList ? feedItemList.size() : 0); }

    public void setOnManipulationListener(ManipulationListener listener) {
        this.manipulationListener = listener;
    }

    public interface ManipulationListener {
        void onItemCheck(CompoundButton btn, boolean chk, int position);
    }

    /**
     * Holds the card's views, found once per inflated card.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView lblDocNo;
        protected TextView lblType;
        protected TextView edtBody;
        protected ToggleButton btnCheck;

        public CustomViewHolder(View view) {
            super(view);
            btnCheck = view.findViewById(R.id.btnCheck);
            this.lblDocNo = view.findViewById(R.id.lblDocNo);
            this.lblType = view.findViewById(R.id.lblType);
            this.edtBody = view.findViewById(R.id.description);
        }
    }
}
