package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.genempties.R;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.view.BoldDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Helpers the screens share: reading result slots, number formats and rounding, dialogs, the
 * device's state, and mapping a stock record to a trolley line.
 */
public class Utils {
    private static final DecimalFormatSymbols DOT = DecimalFormatSymbols.getInstance(Locale.US);

    /** The slot's text, "" when the slot or the array is missing. */
    public static String Number_Map_String(SparseArray<String> map, int key) {
        String value = map == null ? null : map.get(key);
        return value == null ? "" : value;
    }

    /** The key's text, "" when the key or the map is missing. */
    public static String Map_String(Map<String, String> map, String key) {
        String value = map == null ? null : map.get(key);
        return value == null ? "" : value;
    }

    public static String formatDecimal(float value) {
        return new DecimalFormat("0.00", DOT).format(value);
    }

    /** A quantity or weight: up to three decimals, none shown when whole. */
    public static String formatWeight(float value) {
        return new DecimalFormat("0.###", DOT).format(value);
    }

    /**
     * Rounds half up to the given number of decimals. A negative count means the same number of
     * decimals, as in Delphi's RoundTo.
     */
    public static float sg_RoundTo(float value, int decimals) {
        return new java.math.BigDecimal(Float.toString(value)).setScale(Math.abs(decimals), java.math.RoundingMode.HALF_UP).floatValue();
    }

    /** A typed number ("," or "." as decimal mark); empty or not a number gives 0. */
    public static float String2Float(String text) {
        try {
            return Float.parseFloat(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0.00F;
        }
    }

    /** A message dialog with one [OK] button; the caller shows it. */
    public static BoldDialog MessageDialog(Context context, String title, String message, int buttons) {
        BoldDialog dialog = new BoldDialog(context, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_button1);
        ((TextView) dialog.findViewById(R.id.title)).setText(Html.fromHtml(title));
        ((TextView) dialog.findViewById(R.id.message)).setText(Html.fromHtml(message == null ? "" : message));
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        Button btnYes = dialog.findViewById(R.id.btnYes);
        btnYes.setText("[OK]");
        btnYes.setOnClickListener(v -> dialog.dismiss());
        btnClose.setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getMyVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Loads the picture off the main thread and shows it; an empty address or a failure leaves the view as it is. */
    public static void DisplayImage(Context context, String url, ImageView view) {
        if (url == null || url.isEmpty() || view == null) {
            return;
        }
        Observable.fromCallable(() -> {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);
                    try (InputStream in = con.getInputStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap == null) {
                            throw new IllegalStateException("Not a picture: " + url);
                        }
                        return bitmap;
                    } finally {
                        con.disconnect();
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::setImageBitmap, Throwable::fillInStackTrace);
    }

    /** A trolley line priced at the item's selling prices (excl when the VAT indicator is "E"). */
    public static TrolleyItem GetTrolleyItem(StkMaster stock, String defaultVATRate, String vatIndicator, String txtp, float quantity) {
        return TrolleyLine(stock, defaultVATRate, vatIndicator, quantity, stock.Incl, stock.Excl);
    }

    /** A trolley line priced at the item's cost prices (excl when the VAT indicator is "E"). */
    public static TrolleyItem GetTrolleyItemCost(StkMaster stock, String defaultVATRate, String vatIndicator, String txtp, float quantity) {
        return TrolleyLine(stock, defaultVATRate, vatIndicator, quantity, stock.CostIncl, stock.CostExcl);
    }

    private static TrolleyItem TrolleyLine(StkMaster stock, String defaultVATRate, String vatIndicator, float quantity, float incl, float excl) {
        TrolleyItem item = new TrolleyItem();
        item.setStockCode(stock.StockCode);
        item.setLinkCode(stock.LinkCode);
        item.setBarcode(stock.Barcode);
        item.setDescription1(stock.Description1);
        item.setStockType(stock.StockType);
        item.setScaleItem(stock.ScaleItem);
        item.setUnits(stock.Units);
        item.setMiscGP(stock.MiscGP);
        item.setVATRate(stock.VATRate > 0.00F ? stock.VATRate : String2Float(defaultVATRate));
        item.setIncl(incl);
        item.setExcl(excl);
        item.setPrice("E".equalsIgnoreCase(vatIndicator) ? excl : incl);
        item.setCostIncl(stock.CostIncl);
        item.setCostExcl(stock.CostExcl);
        item.setAvgCostIncl(stock.CostIncl);
        item.setAvgCostExcl(stock.CostExcl);
        item.setQuantity(quantity);
        item.setSellDecimal(2);
        item.setCostDecimal(2);
        item.setQtyDecimal(3);
        item.setEditable("Y");
        return item;
    }
}
