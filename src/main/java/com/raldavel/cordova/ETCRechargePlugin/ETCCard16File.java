/*
 * Holds the fields of the card's 16 file as hex strings. writeCard16File fills it through fill in
 * ETCRechargePlugin, which turns each JSON key into the setter of the same name, so the keys the
 * web app sends must match these setter names exactly. readCard16File's reply uses the same five
 * names.
 */
package com.raldavel.cordova.ETCRechargePlugin;

// 16文件（国标）
public class ETCCard16File {
    //持卡人身份标识
    private String cardholderID;
    //本系统职工标识
    private String staffID;
    //持卡人姓名
    private String customerName;
    //持卡人证件号码
    private String customerIDNo;
    //持卡人证件类型
    private String customerIDType;

    public String getCardholderID() {
        return cardholderID;
    }

    public void setCardholderID(String cardholderID) {
        this.cardholderID = cardholderID;
    }

    public String getStaffID() {
        return staffID;
    }

    public void setStaffID(String staffID) {
        this.staffID = staffID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerIDNo() {
        return customerIDNo;
    }

    public void setCustomerIDNo(String customerIDNo) {
        this.customerIDNo = customerIDNo;
    }

    public String getCustomerIDType() {
        return customerIDType;
    }

    public void setCustomerIDType(String customerIDType) {
        this.customerIDType = customerIDType;
    }
}
