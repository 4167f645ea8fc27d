package com.solrinix.genempties.view.componets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.genempties.R;
import com.solrinix.genesis_core.model.SYSWH;

import java.util.List;

public class SpWHAdapter extends ArrayAdapter<SYSWH> {
    LayoutInflater flater;

    public SpWHAdapter(Activity context, int resouceId, int textviewId, List<SYSWH> list) {
        super(context, resouceId, textviewId, list);
        // Taken from the activity so its theme applies to inflated rows.
        flater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SYSWH rowItem = getItem(position);
        View view = flater.inflate(R.layout.combo_item, null, true);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtTitle.setText(rowItem.toString());

        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);
        return view;
    }
}
