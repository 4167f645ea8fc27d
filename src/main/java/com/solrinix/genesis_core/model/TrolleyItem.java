/*
 * Holds one trolley line as plain private fields behind getters and setters, with no logic of its
 * own. Utils.TrolleyLine fills the stock, price, cost and decimal fields from a stock record.
 * JSONObjectConvert.TOJSON sends every instance field, private ones too, under its exact field
 * name, so renaming a field renames its server key. Numbers start at 0 until set.
 */
package com.solrinix.genesis_core.model;

/**
 * One line of the local trolley (the app's SQLliteDB keeps one row per line). Every String field
 * starts empty, so callers may call isEmpty on it.
 */
public class TrolleyItem {
    /**
     * 0 until setRecID is called; TrolleyLine never sets it.
     */
    private int RecID;
    private String StockCode = "";
    private String LinkCode = "";
    private String Barcode = "";
    private String Description1 = "";
    /**
     * TrolleyLine sets neither WH nor PriceCode, so a fresh line carries "" for both until setWH
     * and setPriceCode are called.
     */
    private String WH = "";
    private String PriceCode = "";
    private String StockType = "";
    private String ScaleItem = "";
    /**
     * TileItem through PromotionType, apart from Editable, have getters only, so they hold ""
     * unless written by reflection. Editable is "Y" on every line TrolleyLine builds.
     */
    private String TileItem = "";
    private String TILESIZE = "";
    private String Editable = "";
    private String Pin = "";
    private String ChangeSelling = "";
    private String FreeDescription01 = "";
    private String Promotion = "";
    private String PromotionNo = "";
    private String PromotionType = "";
    private float Quantity;
    /**
     * TrolleyLine sets Price to Excl when the VAT indicator is "E" in any case, and to Incl
     * otherwise: with Incl 11.50 and Excl 10.00, "e" gives 10.00, while "I" or "" gives 11.50.
     */
    private float Price;
    /**
     * Incl and Excl hold the stock item's selling prices when GetTrolleyItem builds the line, or
     * its cost prices when GetTrolleyItemCost does.
     */
    private float Incl;
    private float Excl;
    /**
     * Incl01, Excl01, OldIncl and OldExcl have setters only; TOJSON still reads and sends them by
     * reflection.
     */
    private float Incl01;
    private float Excl01;
    private float OldIncl;
    private float OldExcl;
    private float Units;
    /**
     * The stock item's rate when it is above 0, otherwise the default parsed by String2Float: a
     * stock rate of 0 with default "15" gives 15, and with default "" gives 0.
     */
    private float VATRate;
    private float CostExcl;
    private float CostIncl;
    /**
     * TrolleyLine copies CostIncl and CostExcl into the average-cost pair, so on a fresh line both
     * pairs match.
     */
    private float AvgCostExcl;
    private float AvgCostIncl;
    /**
     * Getter only, so it stays 0 unless written by reflection.
     */
    private float LineDiscount;
    /**
     * The line totals, LineVAT and Profit start at 0, and TrolleyLine sets none of them, so they
     * hold only what callers write. LineTotalIncl and LineTotalCostIncl have setters only.
     */
    private float LineTotal;
    private float LineTotalIncl;
    private float LineTotalExcl;
    private float LineTotalCostIncl;
    private float LineTotalCostExcl;
    private float LineVAT;
    private float LinkQty;
    private float Profit;
    private float MiscGP;
    /**
     * SQMBOX, FreePerQty, FreeStockQty and NOOFBOX have getters only and stay 0 unless written by
     * reflection.
     */
    private float SQMBOX;
    private float FreePerQty;
    private float FreeStockQty;
    /**
     * TrolleyLine sets SellDecimal and CostDecimal to 2 and QtyDecimal to 3, matching
     * formatDecimal's two places and formatWeight's up to three.
     */
    private int SellDecimal;
    private int CostDecimal;
    private int QtyDecimal;
    private int NOOFBOX;

    public int getRecID() {
        return RecID;
    }

    public void setRecID(int RecID) {
        this.RecID = RecID;
    }

    public String getStockCode() {
        return StockCode;
    }

    public void setStockCode(String StockCode) {
        this.StockCode = StockCode;
    }

    public String getLinkCode() {
        return LinkCode;
    }

    public void setLinkCode(String LinkCode) {
        this.LinkCode = LinkCode;
    }

    public String getBarcode() {
        return Barcode;
    }

    public void setBarcode(String Barcode) {
        this.Barcode = Barcode;
    }

    public String getDescription1() {
        return Description1;
    }

    public void setDescription1(String Description1) {
        this.Description1 = Description1;
    }

    public String getWH() {
        return WH;
    }

    public void setWH(String WH) {
        this.WH = WH;
    }

    public String getPriceCode() {
        return PriceCode;
    }

    public void setPriceCode(String PriceCode) {
        this.PriceCode = PriceCode;
    }

    public String getStockType() {
        return StockType;
    }

    public void setStockType(String StockType) {
        this.StockType = StockType;
    }

    public String getScaleItem() {
        return ScaleItem;
    }

    public void setScaleItem(String ScaleItem) {
        this.ScaleItem = ScaleItem;
    }

    public String getTileItem() {
        return TileItem;
    }

    public String getTILESIZE() {
        return TILESIZE;
    }

    public String getEditable() {
        return Editable;
    }

    public void setEditable(String Editable) {
        this.Editable = Editable;
    }

    public String getPin() {
        return Pin;
    }

    public String getChangeSelling() {
        return ChangeSelling;
    }

    public String getFreeDescription01() {
        return FreeDescription01;
    }

    public String getPromotion() {
        return Promotion;
    }

    public String getPromotionNo() {
        return PromotionNo;
    }

    public String getPromotionType() {
        return PromotionType;
    }

    public float getQuantity() {
        return Quantity;
    }

    /**
     * The quantity is stored as given; TrolleyLine does not round it to QtyDecimal.
     */
    public void setQuantity(float Quantity) {
        this.Quantity = Quantity;
    }

    public float getPrice() {
        return Price;
    }

    public void setPrice(float Price) {
        this.Price = Price;
    }

    public float getIncl() {
        return Incl;
    }

    public void setIncl(float Incl) {
        this.Incl = Incl;
    }

    public float getExcl() {
        return Excl;
    }

    public void setExcl(float Excl) {
        this.Excl = Excl;
    }

    public void setIncl01(float Incl01) {
        this.Incl01 = Incl01;
    }

    public void setExcl01(float Excl01) {
        this.Excl01 = Excl01;
    }

    public void setOldIncl(float OldIncl) {
        this.OldIncl = OldIncl;
    }

    public void setOldExcl(float OldExcl) {
        this.OldExcl = OldExcl;
    }

    public float getUnits() {
        return Units;
    }

    public void setUnits(float Units) {
        this.Units = Units;
    }

    public float getVATRate() {
        return VATRate;
    }

    public void setVATRate(float VATRate) {
        this.VATRate = VATRate;
    }

    public float getCostExcl() {
        return CostExcl;
    }

    public void setCostExcl(float CostExcl) {
        this.CostExcl = CostExcl;
    }

    public float getCostIncl() {
        return CostIncl;
    }

    public void setCostIncl(float CostIncl) {
        this.CostIncl = CostIncl;
    }

    public float getAvgCostExcl() {
        return AvgCostExcl;
    }

    public void setAvgCostExcl(float AvgCostExcl) {
        this.AvgCostExcl = AvgCostExcl;
    }

    public float getAvgCostIncl() {
        return AvgCostIncl;
    }

    public void setAvgCostIncl(float AvgCostIncl) {
        this.AvgCostIncl = AvgCostIncl;
    }

    public float getLineDiscount() {
        return LineDiscount;
    }

    public float getLineTotal() {
        return LineTotal;
    }

    public void setLineTotal(float LineTotal) {
        this.LineTotal = LineTotal;
    }

    public void setLineTotalIncl(float LineTotalIncl) {
        this.LineTotalIncl = LineTotalIncl;
    }

    public float getLineTotalExcl() {
        return LineTotalExcl;
    }

    public void setLineTotalExcl(float LineTotalExcl) {
        this.LineTotalExcl = LineTotalExcl;
    }

    public void setLineTotalCostIncl(float LineTotalCostIncl) {
        this.LineTotalCostIncl = LineTotalCostIncl;
    }

    public float getLineTotalCostExcl() {
        return LineTotalCostExcl;
    }

    public void setLineTotalCostExcl(float LineTotalCostExcl) {
        this.LineTotalCostExcl = LineTotalCostExcl;
    }

    public float getLineVAT() {
        return LineVAT;
    }

    public void setLineVAT(float LineVAT) {
        this.LineVAT = LineVAT;
    }

    public float getLinkQty() {
        return LinkQty;
    }

    public void setLinkQty(float LinkQty) {
        this.LinkQty = LinkQty;
    }

    public float getProfit() {
        return Profit;
    }

    public void setProfit(float Profit) {
        this.Profit = Profit;
    }

    public float getMiscGP() {
        return MiscGP;
    }

    public void setMiscGP(float MiscGP) {
        this.MiscGP = MiscGP;
    }

    public float getSQMBOX() {
        return SQMBOX;
    }

    public float getFreePerQty() {
        return FreePerQty;
    }

    public float getFreeStockQty() {
        return FreeStockQty;
    }

    public int getSellDecimal() {
        return SellDecimal;
    }

    public void setSellDecimal(int SellDecimal) {
        this.SellDecimal = SellDecimal;
    }

    public int getCostDecimal() {
        return CostDecimal;
    }

    public void setCostDecimal(int CostDecimal) {
        this.CostDecimal = CostDecimal;
    }

    public int getQtyDecimal() {
        return QtyDecimal;
    }

    public void setQtyDecimal(int QtyDecimal) {
        this.QtyDecimal = QtyDecimal;
    }

    public int getNOOFBOX() {
        return NOOFBOX;
    }
}
