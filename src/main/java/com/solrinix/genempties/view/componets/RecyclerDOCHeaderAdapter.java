/*
 * Shows a list of DOCHeader records as cards, one row per record. Each row has a title of document
 * number and name and an HTML body made of the reference, voucher, date and time lines that are
 * present, followed by the total. onCreateViewHolder inflates the select_doc row, onBindViewHolder
 * fills it from the list entry at the given position, and getItemCount reports the list size. The
 * print button on each row passes the tap and the row position to the ActionListener given to
 * setOnActionListener.
 */
package com.solrinix.genempties.view.componets;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genempties.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCHeader;

import java.util.List;

public class RecyclerDOCHeaderAdapter extends RecyclerView.Adapter<RecyclerDOCHeaderAdapter.CustomViewHolder> {
    /**
     * Holds the caller's list by reference, so later changes to it appear only once the adapter is
     * notified. A null list gives zero rows.
     */
    private final List<DOCHeader> feedItemList;

    public RecyclerDOCHeaderAdapter(List<DOCHeader> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Inflating with no parent drops the layout root's layout_ attributes, so width-filling,
        // content-high params are set in their place.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_doc, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        // Any exception during binding, such as a position past the list's end, is caught and
        // dropped, so the row can keep text from a record it showed before.
        try {
            // A click reports the position captured at bind time, even if the list changes
            // before the tap.
            final DOCHeader feedItem = feedItemList.get(i);

            // Each optional line is added only when its field is non-null and non-empty, and it
            // ends with a break. Example: REFERENCE "R1", empty UFIELD4 and null TRANDATE give
            // "Reference <b>R1</b><br>Total Incl. <b>…</b>".
            StringBuilder data = new StringBuilder();
            if (feedItem.REFERENCE != null && !feedItem.REFERENCE.isEmpty()) {
                data.append("Reference <b>");
                data.append(feedItem.REFERENCE);
                data.append("</b><br>");
            }

            if (feedItem.UFIELD4 != null && !feedItem.UFIELD4.isEmpty()) {
                data.append("Voucher <b>");
                data.append(feedItem.UFIELD4);
                data.append("</b><br>");
            }

            // Only TRANDATE is checked. A null TRANTIME is left out.
            if (feedItem.TRANDATE != null && !feedItem.TRANDATE.isEmpty()) {
                data.append("Time <b>");
                data.append(feedItem.TRANDATE);
                data.append(" ");
                data.append(feedItem.TRANTIME != null ? feedItem.TRANTIME : "");

                data.append("</b><br>");
            }

            // The total line is always added, last and with no trailing break.
            data.append("Total Incl. <b>");
            data.append(Utils.formatDecimal(feedItem.TOTALINCL));
            data.append("</b>");

            customViewHolder.edtBody.setText(Html.fromHtml(data.toString()));
            // String concatenation prints a null DOCNO or NAME as the text "null".
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.DOCNO + " - <b>" + feedItem.NAME + "<b>"));

            // A new listener is attached on every bind and replaces the one left by the row's
            // previous record.
            customViewHolder.btnPrint.setOnClickListener((view) -> {
                try {
                    // If no listener has been set, the resulting exception is caught here and the
                    // tap does nothing.
                    actionListener.onPrint(view, i);
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                }
            });
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    private ActionListener actionListener;

    public void setOnActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Looks up the title, body and print button once per inflated row, so binding does not search
     * the view tree again.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;
        protected TextView edtBody;
        protected Button btnPrint;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
            this.btnPrint = view.findViewById(R.id.btnPrint);
        }
    }

    /**
     * Each callback receives the tapped view and the position the row had when it was bound.
     */
    public interface ActionListener {
        void onItemView(View view, int position);

        void onPrint(View view, int position);
    }
}
