package com.solrinix.genesis_core.control;

import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;
import com.solrinix.genesis_core.model.TrolleyItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the ERP server's JSON objects (keys are the model field names) to the models and back.
 * A missing String reads "", a missing number 0.
 */
public class JSONObjectConvert {

    private static String s(JSONObject j, String key) {
        return j.optString(key, "");
    }

    private static float f(JSONObject j, String key) {
        return (float) j.optDouble(key, 0);
    }

    // A float written as its shortest decimal (0.1F goes as 0.1, not 0.10000000149011612).
    private static double d(float value) {
        return Double.parseDouble(Float.toString(value));
    }

    public static DEBMaster JSON2DEBTOR(JSONObject j) {
        DEBMaster r = new DEBMaster();
        r.Account = s(j, "Account");
        r.Name = s(j, "Name");
        r.Contact = s(j, "Contact");
        r.Email = s(j, "Email");
        r.CellPhone = s(j, "CellPhone");
        r.Telephone = s(j, "Telephone");
        r.Telephone2 = s(j, "Telephone2");
        r.BusAddress1 = s(j, "BusAddress1");
        r.BusAddress2 = s(j, "BusAddress2");
        r.BusAddress3 = s(j, "BusAddress3");
        r.BusAddress4 = s(j, "BusAddress4");
        r.BusPostCode = s(j, "BusPostCode");
        r.Status = s(j, "Status");
        r.VATIndicator = s(j, "VATIndicator");
        r.PriceCode = s(j, "PriceCode");
        r.DebGroupCode = s(j, "DebGroupCode");
        return r;
    }

    public static StkMaster JSON2STOCK(JSONObject j) {
        StkMaster r = new StkMaster();
        r.StockCode = s(j, "StockCode");
        r.LinkCode = s(j, "LinkCode");
        r.Barcode = s(j, "Barcode");
        r.Description1 = s(j, "Description1");
        r.StockType = s(j, "StockType");
        r.ScaleItem = s(j, "ScaleItem");
        r.Incl = f(j, "Incl");
        r.Excl = f(j, "Excl");
        r.CostIncl = f(j, "CostIncl");
        r.CostExcl = f(j, "CostExcl");
        r.VATRate = f(j, "VATRate");
        r.Units = f(j, "Units");
        r.MiscGP = f(j, "MiscGP");
        return r;
    }

    public static SysCompany JSON2COMPANY(JSONObject j) {
        SysCompany r = new SysCompany();
        r.CO = s(j, "CO");
        r.Name = s(j, "Name");
        r.VATNo = s(j, "VATNo");
        return r;
    }

    public static SysBranch JSON2BRANCH(JSONObject j) {
        SysBranch r = new SysBranch();
        r.CO = s(j, "CO");
        r.Branch = s(j, "Branch");
        r.Name = s(j, "Name");
        r.Address1 = s(j, "Address1");
        r.Address2 = s(j, "Address2");
        r.Telephone = s(j, "Telephone");
        return r;
    }

    public static SYSWH JSON2WH(JSONObject j) {
        SYSWH r = new SYSWH();
        r.WH = s(j, "WH");
        r.Description = s(j, "Description");
        return r;
    }

    public static SysSalesRep JSON2REP(JSONObject j) {
        SysSalesRep r = new SysSalesRep();
        r.RepCode = s(j, "RepCode");
        r.RepName = s(j, "RepName");
        return r;
    }

    public static POSTillMaster JSON2TILL(JSONObject j) {
        POSTillMaster r = new POSTillMaster();
        r.TILLNO = s(j, "TILLNO");
        r.TILLNAME = s(j, "TILLNAME");
        return r;
    }

    public static DOCHeader JSON2DOCUMENT(JSONObject j) {
        DOCHeader r = new DOCHeader();
        r.TXTP = s(j, "TXTP");
        r.DOCNO = s(j, "DOCNO");
        r.CO = s(j, "CO");
        r.BRANCH = s(j, "BRANCH");
        r.ACCOUNT = s(j, "ACCOUNT");
        r.NAME = s(j, "NAME");
        r.REFERENCE = s(j, "REFERENCE");
        r.TILLNO = s(j, "TILLNO");
        r.WH = s(j, "WH");
        r.REPCODE = s(j, "REPCODE");
        r.TRANDATE = s(j, "TRANDATE");
        r.TRANTIME = s(j, "TRANTIME");
        r.UFIELD4 = s(j, "UFIELD4");
        r.TOTALEXCL = f(j, "TOTALEXCL");
        r.TOTALVAT = f(j, "TOTALVAT");
        r.TOTALINCL = f(j, "TOTALINCL");
        return r;
    }

    public static DOCDetails JSON2DETAILS(JSONObject j) {
        DOCDetails r = new DOCDetails();
        r.STOCKCODE = s(j, "STOCKCODE");
        r.LINKCODE = s(j, "LINKCODE");
        r.BARCODE = s(j, "BARCODE");
        r.DESCRIPTION1 = s(j, "DESCRIPTION1");
        r.QTY = f(j, "QTY");
        r.PRICE = f(j, "PRICE");
        r.VATRATE = f(j, "VATRATE");
        r.LINEVAT = f(j, "LINEVAT");
        r.LINETOTALEXCL = f(j, "LINETOTALEXCL");
        r.LINETOTALINCL = f(j, "LINETOTALINCL");
        return r;
    }

    public static POSVoucher JSON2POSVOUCHER(JSONObject j) {
        POSVoucher r = new POSVoucher();
        r.VOUCHERNO = s(j, "VOUCHERNO");
        r.DOCNO = s(j, "DOCNO");
        r.ACCOUNT = s(j, "ACCOUNT");
        r.ISSUEDATE = s(j, "ISSUEDATE");
        r.AMOUNT = f(j, "AMOUNT");
        return r;
    }

    /** One trolley line as the server's SaveDocument takes it (keys are the TrolleyItem field names). */
    public static JSONObject TROLLEY2JSON(TrolleyItem t) throws JSONException {
        return new JSONObject()
                .put("RecID", t.getRecID()).put("StockCode", t.getStockCode()).put("LinkCode", t.getLinkCode())
                .put("Barcode", t.getBarcode()).put("Description1", t.getDescription1()).put("WH", t.getWH())
                .put("PriceCode", t.getPriceCode()).put("StockType", t.getStockType()).put("ScaleItem", t.getScaleItem())
                .put("TileItem", t.getTileItem()).put("TILESIZE", t.getTILESIZE()).put("Editable", t.getEditable())
                .put("Pin", t.getPin()).put("ChangeSelling", t.getChangeSelling())
                .put("FreeDescription01", t.getFreeDescription01()).put("Promotion", t.getPromotion())
                .put("PromotionNo", t.getPromotionNo()).put("PromotionType", t.getPromotionType())
                .put("Quantity", d(t.getQuantity())).put("Price", d(t.getPrice()))
                .put("Incl", d(t.getIncl())).put("Excl", d(t.getExcl()))
                .put("Incl01", d(t.getIncl01())).put("Excl01", d(t.getExcl01()))
                .put("OldIncl", d(t.getOldIncl())).put("OldExcl", d(t.getOldExcl()))
                .put("Units", d(t.getUnits())).put("VATRate", d(t.getVATRate()))
                .put("CostExcl", d(t.getCostExcl())).put("CostIncl", d(t.getCostIncl()))
                .put("AvgCostExcl", d(t.getAvgCostExcl())).put("AvgCostIncl", d(t.getAvgCostIncl()))
                .put("LineDiscount", d(t.getLineDiscount())).put("LineTotal", d(t.getLineTotal()))
                .put("LineTotalIncl", d(t.getLineTotalIncl())).put("LineTotalExcl", d(t.getLineTotalExcl()))
                .put("LineTotalCostIncl", d(t.getLineTotalCostIncl())).put("LineTotalCostExcl", d(t.getLineTotalCostExcl()))
                .put("LineVAT", d(t.getLineVAT())).put("LinkQty", d(t.getLinkQty()))
                .put("Profit", d(t.getProfit())).put("MiscGP", d(t.getMiscGP()))
                .put("SQMBOX", d(t.getSQMBOX())).put("FreePerQty", d(t.getFreePerQty()))
                .put("FreeStockQty", d(t.getFreeStockQty())).put("SellDecimal", t.getSellDecimal())
                .put("CostDecimal", t.getCostDecimal()).put("QtyDecimal", t.getQtyDecimal()).put("NOOFBOX", t.getNOOFBOX());
    }

    public static JSONObject PAYMENT2JSON(TempPayments p) throws JSONException {
        return new JSONObject().put("PayType", p.PayType).put("Amount", d(p.Amount));
    }

    public static JSONObject SERIAL2JSON(TempSerials s) throws JSONException {
        return new JSONObject().put("StockCode", s.StockCode).put("SerialNo", s.SerialNo);
    }
}
