/*
 * Shows DEBMaster debtor accounts as rows the user can pick from. Each row is titled with the
 * account and name and has an HTML body of contact details followed by the business address.
 * onCreateViewHolder inflates the select_item row, and onBindViewHolder builds both HTML strings
 * from the record at the given position. A tap anywhere on a row is passed with its position to
 * the ClickListener given to setOnClickListner.
 */
package com.solrinix.genempties.view.componets;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genempties.R;
import com.solrinix.genesis_core.model.DEBMaster;

import java.util.List;

public class RecyclerDebtorSelAdapter extends RecyclerView.Adapter<RecyclerDebtorSelAdapter.CustomViewHolder> {
    /**
     * Held by reference, so changes to it appear only after the adapter is notified. A null list
     * gives zero rows.
     */
    private final List<DEBMaster> feedItemList;

    public RecyclerDebtorSelAdapter(List<DEBMaster> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // With no parent, the root's layout_ attributes are lost, so width-filling, content-high
        // params are set here instead.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        // An exception while binding is caught and dropped, which can leave the row showing an
        // earlier record's text.
        try {
            final DEBMaster feedItem = feedItemList.get(i);

            // A null field counts as empty, so every row is bound in full.
            String address = "";
            // Every address line ends in a break, but the postcode, added last, does not. Example:
            // BusAddress1 "1 Main St" and BusPostCode "P1" give "1 Main St<br>P1".
            if (!TextUtils.isEmpty(feedItem.BusAddress1)) {
                address += feedItem.BusAddress1 + "<br>";
            }
            if (!TextUtils.isEmpty(feedItem.BusAddress2)) {
                address += feedItem.BusAddress2 + "<br>";
            }
            if (!TextUtils.isEmpty(feedItem.BusAddress3)) {
                address += feedItem.BusAddress3 + "<br>";
            }
            if (!TextUtils.isEmpty(feedItem.BusAddress4)) {
                address += feedItem.BusAddress4 + "<br>";
            }
            if (!TextUtils.isEmpty(feedItem.BusPostCode)) {
                address += feedItem.BusPostCode;
            }

            // Every contact line except Tel2 ends in a break. When Telephone2 is empty, the extra
            // break added when joining leaves a blank line before the address.
            String data = "";

            if (!TextUtils.isEmpty(feedItem.Contact)) {
                data += "Person: " + "<b>" + feedItem.Contact + "</b>" + "<br>";
            }
            if (!TextUtils.isEmpty(feedItem.Email)) {
                data += "Email: " + "<b>" + feedItem.Email + "</b>" + "<br>";
            }
            if (!TextUtils.isEmpty(feedItem.CellPhone)) {
                data += "Cell: " + "<b>" + feedItem.CellPhone + "</b>" + "<br>";
            }
            if (!TextUtils.isEmpty(feedItem.Telephone)) {
                data += "Tel: " + "<b>" + feedItem.Telephone + "</b>" + "<br>";
            }
            if (!TextUtils.isEmpty(feedItem.Telephone2)) {
                data += "Tel2: " + "<b>" + feedItem.Telephone2 + "</b>";
            }

            // The contact block and the address are always joined by a break, so a record with
            // every field empty shows a single blank line.
            customViewHolder.edtBody.setText(Html.fromHtml(data + "<br>" + address));
            // String concatenation shows a null Account or Name as the text "null".
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.Account + " - <b>" + feedItem.Name + "<b>"));

            // The listener must be set before any row is tapped, because this lambda has no guard
            // and the surrounding try covers only binding, not the later tap.
            customViewHolder.itemView.setOnClickListener((view) -> clickListener.onItemClick(view, i));
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    private ClickListener clickListener;

    public void setOnClickListner(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Finds the title and body views once per inflated row.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;
        protected TextView edtBody;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
        }
    }

    /**
     * Receives the tapped row view and the position captured when the row was bound.
     */
    public interface ClickListener {
        void onItemClick(View view, int position);
    }
}
