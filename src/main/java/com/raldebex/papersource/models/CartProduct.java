/*
 * Holds one shopping-cart line as plain strings: product id, chosen unit and piece weight, amount,
 * remark, totals, price, full name, price-weight list, and the order-item and cart ids. It can be
 * built through the twelve-argument constructor or left empty and filled through setters. Nothing
 * is parsed or checked, so numeric values such as price and lineTotal stay as text.
 */
package com.raldebex.papersource.models;

public class CartProduct {
    String branchProductID;//商品id
    String choosePieceWeight;//自定义克重信息
    String chooseUnit;//自定义单位
    String chooseUnitID;//自定义单位id
    String lineAmount;//数量
    String lineRemark;//订单商品备注
    String lineTotal;//总计
    String orderItemID;//购物车订单商品信息id
    String price;//订单商品价格
    String productFullName;//订单商品全名
    /**
     * Stored as a single string rather than a list; its layout is whatever the caller puts in.
     */
    String priceWeightList;//价格信息
    String cartID;//购物车id

    @Override
    public String toString() {
        // Only the amount and the remark are printed, so two lines for different products can
        // print the same text.
        return "--- cp tostring ---- " + lineAmount + "---"+lineRemark;
    }

    /**
     * All twelve parameters are String and positional, so swapped arguments still compile; they
     * must be passed in the same order as the fields above.
     */
    public CartProduct(String branchProductID, String choosePieceWeight, String chooseUnit, String chooseUnitID, String lineAmount, String lineRemark, String lineTotal, String orderItemID, String price, String productFullName, String priceWeightList, String cartID) {
        this.branchProductID = branchProductID;
        this.choosePieceWeight = choosePieceWeight;
        this.chooseUnit = chooseUnit;
        this.chooseUnitID = chooseUnitID;
        this.lineAmount = lineAmount;
        this.lineRemark = lineRemark;
        this.lineTotal = lineTotal;
        this.orderItemID = orderItemID;
        this.price = price;
        this.productFullName = productFullName;
        this.priceWeightList = priceWeightList;
        this.cartID = cartID;
    }
    /**
     * Leaves every field null until a setter is called.
     */
    public CartProduct() {
    }

    public String getBranchProductID() {
        return branchProductID;
    }

    public void setBranchProductID(String branchProductID) {
        this.branchProductID = branchProductID;
    }

    public String getChoosePieceWeight() {
        return choosePieceWeight;
    }

    public void setChoosePieceWeight(String choosePieceWeight) {
        this.choosePieceWeight = choosePieceWeight;
    }

    public String getChooseUnit() {
        return chooseUnit;
    }

    public void setChooseUnit(String chooseUnit) {
        this.chooseUnit = chooseUnit;
    }

    public String getChooseUnitID() {
        return chooseUnitID;
    }

    public void setChooseUnitID(String chooseUnitID) {
        this.chooseUnitID = chooseUnitID;
    }

    public String getLineAmount() {
        return lineAmount;
    }

    public void setLineAmount(String lineAmount) {
        this.lineAmount = lineAmount;
    }

    public String getLineRemark() {
        return lineRemark;
    }

    public void setLineRemark(String lineRemark) {
        this.lineRemark = lineRemark;
    }

    public String getLineTotal() {
        return lineTotal;
    }

    public void setLineTotal(String lineTotal) {
        this.lineTotal = lineTotal;
    }

    public String getOrderItemID() {
        return orderItemID;
    }

    public void setOrderItemID(String orderItemID) {
        this.orderItemID = orderItemID;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public String getPriceWeightList() {
        return priceWeightList;
    }

    public void setPriceWeightList(String priceWeightList) {
        this.priceWeightList = priceWeightList;
    }

    public String getCartID() {
        return cartID;
    }

    public void setCartID(String cartID) {
        this.cartID = cartID;
    }
}
