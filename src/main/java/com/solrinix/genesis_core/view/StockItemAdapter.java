/*
 * Lists stock items as rows. Each row reuses a recycled view or inflates the stock_item layout,
 * fills its title and body with HTML text, and connects its select button to a listener that can
 * be set after the adapter is made. The list is kept as given, not copied.
 */
package com.solrinix.genesis_core.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solrinix.genempties.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.StkMaster;

import java.util.List;

/**
 * The stock browser's rows: code, description, barcode and price, with a button that picks the
 * row. Positions given to the listener index the list.
 */
public class StockItemAdapter extends BaseAdapter {
    private final List<StkMaster> items;
    private final LayoutInflater inflater;
    private BtnClickListener btnClickListener;

    public StockItemAdapter(Context context, List<StkMaster> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnBtnClickListener(BtnClickListener btnClickListener) {
        this.btnClickListener = btnClickListener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are drawn. getItem and getView do not check for
        // null, and they are reached only for positions below this count.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every field below is set again on each call, so a recycled row keeps nothing from its
        // previous item.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.stock_item, parent, false);
        StkMaster item = items.get(position);
        // The link code is shown when it is not empty, else the stock code. For example, StockCode
        // CRT340 with LinkCode L24 shows L24, and an empty LinkCode shows CRT340.
        String code = item.LinkCode.isEmpty() ? item.StockCode : item.LinkCode;
        ((TextView) view.findViewById(R.id.txtTitle)).setText(Html.fromHtml("<b>" + code + "</b> - " + item.Description1));
        ((TextView) view.findViewById(R.id.txtBody)).setText(Html.fromHtml("Barcode <b>" + item.Barcode + "</b><br/>Price <b>" + Utils.formatDecimal(item.Incl) + "</b>"));
        Button btnSelect = view.findViewById(R.id.btnSelect);
        // Each call sets a new handler, so a recycled button reports this row's position. The
        // listener is read at click time, so a listener set after rows are drawn still gets
        // clicks.
        btnSelect.setOnClickListener(v -> {
            if (btnClickListener != null) {
                btnClickListener.onBtnClick(v, position);
            }
        });
        return view;
    }

    public interface BtnClickListener {
        void onBtnClick(View view, int position);
    }
}
