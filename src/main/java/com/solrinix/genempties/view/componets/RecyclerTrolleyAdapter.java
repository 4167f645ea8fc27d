/*
 * Lists trolley line items. Each row shows a quantity and unit price line, an HTML description
 * block and the line total, and has delete, edit and info buttons. onBindViewHolder first hides
 * delete and edit, then posts the actual binding to the main looper, where the texts, button
 * visibility and listeners are set from the TrolleyItem at that position. Combo promotion lines
 * show only the info button. Other lines show delete, plus edit when the item is flagged editable.
 * Each button reports its view and the bound position through its own listener interface, set with
 * the matching setOn…Listner method, which must be called before that button is tapped.
 */
package com.solrinix.genempties.view.componets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genempties.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.TrolleyItem;

import java.util.List;

public class RecyclerTrolleyAdapter extends RecyclerView.Adapter<RecyclerTrolleyAdapter.CustomViewHolder> {
    /**
     * Held by reference, so changes appear only after notification. A null list yields zero rows.
     */
    private final List<TrolleyItem> feedItemList;
    /**
     * Used for color resources and the error toast, so it must be able to reach resources and show
     * a toast.
     */
    private final Context mContext;

    public RecyclerTrolleyAdapter(Context context, List<TrolleyItem> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // With no parent, the root's layout_ attributes are dropped, so full-width, content-high
        // params replace them.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trolley_item_till, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        try {
            // Both buttons start hidden on every bind, including for a recycled row, until the
            // posted block decides which ones to show.
            customViewHolder.btnDelete.setVisibility(View.GONE);
            customViewHolder.btnEdit.setVisibility(View.GONE);

            // The binding runs in a later message, not during this call. Exceptions thrown inside
            // it are not caught by this try, and the row shows its previous content until the
            // message runs. The position i is captured now and read from the list only when the
            // message runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                final TrolleyItem feedItem = feedItemList.get(i);
                String descriptionQtyPrice;

                // The unit price is shown after "@".
                float price = feedItem.getPrice();
                // This line total is what the cost column shows.
                float amount = feedItem.getLineTotal();

                // The quantity text is chosen in layers: unit or plain quantity first, then a
                // scale item replaces it with quantity and price only, and a tile item replaces it
                // again and adds the box count. Example: units 6 on an item that is neither scale
                // nor tile gives "Unit 6 - Qty. <quantity> @ <price>", with the numbers passed
                // through Utils.formatWeight, sg_RoundTo and formatDecimal.
                if (feedItem.getUnits() > 0) { //Unit Pricing
                    descriptionQtyPrice = "Unit " + Utils.formatWeight(feedItem.getUnits()) + " - " +
                            "Qty. <font size=2 ><big><b>" +
                            Utils.formatWeight(Utils.sg_RoundTo(feedItem.getQuantity(),
                                    feedItem.getQtyDecimal())) + " @ " +
                            Utils.formatDecimal(price) + "<b></big></font>";
                } else {
                    descriptionQtyPrice = "Qty. <font size=2 ><big><b>" +
                            Utils.formatWeight(Utils.sg_RoundTo(feedItem.getQuantity(),
                                    feedItem.getQtyDecimal())) + " @ " +
                            Utils.formatDecimal(price) + "<b></big></font>";
                }

                // Scale is checked before tile, so an item flagged as both gets the scale text.
                if (feedItem.getScaleItem().equalsIgnoreCase("Y")) {
                    descriptionQtyPrice = " <font size=2 ><big><b>" +
                            Utils.formatWeight(Utils.sg_RoundTo(feedItem.getQuantity(),
                                    feedItem.getQtyDecimal())) + " @ " +
                            Utils.formatDecimal(price) + "<b></big></font>";
                } else if (feedItem.getTileItem().equalsIgnoreCase("Y")) { //Tile Item

                    if (feedItem.getUnits() > 0) { //Unit Pricing
                        descriptionQtyPrice = "Unit " + Utils.formatWeight(feedItem.getUnits()) + " - " +
                                "Qty. <font size=2 ><big><b>" +
                                Utils.formatWeight(Utils.sg_RoundTo(feedItem.getQuantity(),
                                        feedItem.getQtyDecimal())) + "(BOX: " +
                                feedItem.getNOOFBOX() + ")" + " @ " +
                                Utils.formatDecimal(price) + "<b></big></font>";
                    } else {
                        descriptionQtyPrice = "Qty. <font size=2 ><big><b>" +
                                Utils.formatWeight(Utils.sg_RoundTo(feedItem.getQuantity(),
                                        feedItem.getQtyDecimal())) + "(BOX: " +
                                feedItem.getNOOFBOX() + ")" + " @ " +
                                Utils.formatDecimal(price) + "<b></big></font>";
                    }
                }

                // A non-empty link code is shown in place of the stock code.
                String stockcode = feedItem.getStockCode();

                if (!feedItem.getLinkCode().isEmpty()) {
                    stockcode = feedItem.getLinkCode();
                }

                customViewHolder.edtQty.setText(Html.fromHtml(descriptionQtyPrice));

                StringBuilder description = new StringBuilder();
                // When there is a code, only the code is bold. Without one, the description itself
                // is bold.
                if (!stockcode.isEmpty()) {
                    description.append("<b>");
                    description.append(stockcode);
                    description.append("</b>");
                    description.append(" - ");
                    description.append(feedItem.getDescription1().trim());
                } else {
                    description.append("<b>");
                    description.append(feedItem.getDescription1().trim());
                    description.append("</b>");
                }

                if (!feedItem.getBarcode().isEmpty()) {
                    description.append("<br>");
                    description.append("BARCODE: <b>");
                    description.append(feedItem.getBarcode());
                    description.append("</b>");
                }

                // Tile items always get a square meters per box line, but the size line only when
                // TILESIZE is non-empty.
                if (feedItem.getTileItem().equalsIgnoreCase("Y")) {
                    if (!feedItem.getTILESIZE().isEmpty()) {
                        description.append("<br>");
                        description.append("Size: <b>");
                        description.append(feedItem.getTILESIZE());
                        description.append("</b>");
                    }
                    description.append("<br>");
                    description.append("Square Meters per Box: <b>");
                    description.append(feedItem.getSQMBOX());
                    description.append("</b>");
                }

                String boxSignElected = "";
                if (!boxSignElected.isEmpty()) {
                    description.append("<br>");
                }

                //Free Issue
                int multiples = (int) Math.floor(feedItem.getQuantity() / feedItem.getFreePerQty());
                float freeQty = feedItem.getFreeStockQty() * multiples;

                // The free line appears only when there is a free description and the computed
                // free quantity is above zero.
                if (!feedItem.getFreeDescription01().isEmpty() && freeQty > 0) {
                    description.append("<br>");
                    description.append("<br><small><small><font color=#00fc00 size=2>** [");
                    description.append(Utils.formatWeight(freeQty));
                    description.append("] FREE **</font> ");
                    description.append(feedItem.getFreeDescription01());
                    description.append("</small></small>");
                }

                if (!feedItem.getPriceCode().isEmpty()) {
                    description.append("<br>Price Code: <b>").append(feedItem.getPriceCode()).append("</b>");
                }

                // Types C and D get their own labels. Any other type, COMBO included, is labelled
                // plain Promotion, because the switch matches exact strings only.
                if (feedItem.getPromotion().equalsIgnoreCase("Y")) {
                    switch (feedItem.getPromotionType()) {
                        case "C":
                            description.append("<br>Promotion: <b>Contract [").append(feedItem.getPromotionNo()).append("]</b>");
                            break;
                        case "D":
                            description.append("<br>Promotion: <b>Deal [").append(feedItem.getPromotionNo()).append("]</b>");
                            break;
                        default:
                            description.append("<br>Promotion: <b>Promotion [").append(feedItem.getPromotionNo()).append("]</b>");
                            break;
                    }
                }

                // A trailing break always ends the description.
                description.append("<br>");

                customViewHolder.edtDesc.setText(Html.fromHtml(description.toString()));

                customViewHolder.edtCost.setText(Html.fromHtml(Utils.formatDecimal(amount)));

                // The delete listener is attached even on combo lines, where the button stays
                // hidden.
                customViewHolder.btnDelete.setOnClickListener((view) -> deleteClickListener.onItemClick(view, i));

                // COMBO is compared ignoring case here.
                if (!feedItem.getPromotionType().equalsIgnoreCase("COMBO")) {
                    customViewHolder.btnDelete.setVisibility(View.VISIBLE);
                    customViewHolder.btnInfo.setVisibility(View.GONE);

                    if (feedItem.getEditable().equalsIgnoreCase("Y"))
                        customViewHolder.btnEdit.setVisibility(View.VISIBLE);
                    else
                        customViewHolder.btnEdit.setVisibility(View.GONE);

                } else {
                    customViewHolder.btnInfo.setVisibility(View.VISIBLE);
                    customViewHolder.btnDelete.setVisibility(View.GONE);
                    customViewHolder.btnEdit.setVisibility(View.GONE);
                }

                // Both listeners are attached regardless of visibility, so a tap only reaches a
                // button that the branch above has made visible.
                customViewHolder.btnEdit.setOnClickListener((view) -> editClickListener.onItemClick(view, i));
                customViewHolder.btnInfo.setOnClickListener((view) -> infoClickListener.onItemClick(view, i));

                // The text colors are fetched through the stored context on each bind.
                customViewHolder.edtDesc.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                customViewHolder.edtCost.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                customViewHolder.edtQty.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
            });
        } catch (Exception ex) {
            // Only failures before or while posting reach this point, and their message is shown
            // as a long toast.
            ex.fillInStackTrace();

            Toast.makeText(mContext, "Error:" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Returns true for stock type M or X, ignoring case. Every other case gives false. A non-empty
     * ChangeSelling returns its own isEmpty() check, which is false, an empty one falls through,
     * and any exception, for example a null field, is swallowed.
     */
    boolean IsItemEditable(TrolleyItem item) {
        try {
            if (item.getStockType().equalsIgnoreCase("M") || item.getStockType().equalsIgnoreCase("X")) {
                return true;
            } else if (!item.getChangeSelling().isEmpty()) {
                return item.getChangeSelling().isEmpty();
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        return false;
    }

    /**
     * Called for edit taps. It is set by setOnEditClickListner and must be present before the edit
     * button is tapped.
     */
    private EditClickListener editClickListener;

    public void setOnEditClickListner(EditClickListener editClickListener) {
        this.editClickListener = editClickListener;
    }

    /**
     * Called for delete taps, and must be set before a visible delete button is tapped.
     */
    private DeleteClickListener deleteClickListener;

    public void setOnDeleteClickListner(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    /**
     * Called for info taps on combo lines, and must be set before they can be tapped.
     */
    private InfoClickListener infoClickListener;

    public void setOnInfoClickListner(InfoClickListener infoClickListener) {
        this.infoClickListener = infoClickListener;
    }

    /**
     * Finds the three text views and three buttons once per inflated row.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        final TextView edtCost;
        final TextView edtDesc;
        final TextView edtQty;
        final ImageButton btnDelete;
        final ImageButton btnEdit;
        final ImageButton btnInfo;

        CustomViewHolder(View view) {
            super(view);

            this.edtCost = view.findViewById(R.id.txtCost);
            this.edtDesc = view.findViewById(R.id.txtDesc);
            this.edtQty = view.findViewById(R.id.txtQty);
            this.btnDelete = view.findViewById(R.id.btnDelete);
            this.btnEdit = view.findViewById(R.id.btnEdit);
            this.btnInfo = view.findViewById(R.id.btnInfo);
        }
    }

    /**
     * Each of the three listener types receives the tapped button and the position captured when
     * the row was bound.
     */
    public interface DeleteClickListener {
        void onItemClick(View view, int position);
    }

    public interface EditClickListener {
        void onItemClick(View view, int position);
    }

    public interface InfoClickListener {
        void onItemClick(View view, int position);
    }
}
