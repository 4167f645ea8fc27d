/*
 * Supplies spinner rows for a list of SysSalesRep entries. Each row shows the entry's toString()
 * text in the combo_item layout with its image hidden. getView inflates a new row on every call
 * instead of reusing convertView. ArrayAdapter holds the items and builds drop-down views from the
 * ids given to the constructor.
 */
package com.solrinix.genempties.view.componets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.genempties.R;
import com.solrinix.genesis_core.model.SysSalesRep;

import java.util.List;

public class SpRepAdapter extends ArrayAdapter<SysSalesRep> {
    private LayoutInflater flater;

    public SpRepAdapter(Activity context, int resouceId, int textviewId, List<SysSalesRep> list) {
        super(context, resouceId, textviewId, list);
        // Taken from the activity, so rows are inflated with its theme.
        flater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SysSalesRep rowItem = getItem(position);
        View view = flater.inflate(R.layout.combo_item, null, true);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtTitle.setText(rowItem.toString());

        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);
        return view;
    }
}
