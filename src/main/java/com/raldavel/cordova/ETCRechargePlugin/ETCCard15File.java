/*
 * Plain data holder for the values read from a card's 15 file, covering contract identity, card
 * type and version, validity period, vehicle and plate data, and reserved areas. Every value is
 * kept as a String with no parsing, validation or length check, so whatever format the caller
 * supplies passes through unchanged. Fields start as null and stay null until their setter runs.
 * The class has no logic beyond its getters and setters.
 */
package com.raldavel.cordova.ETCRechargePlugin;

// 15文件（国标）
public class ETCCard15File {
    //合同序列号(Contract Serial Number)
    private String contractSN;
    //卡类型(Card Type)
    private String cardType;
    //卡版本(Card Version)
    private String cardVersion;
    //卡片网络编号(Card Net NO)
    private String cardNetNo;
    //卡片内部编号(Card Internal Number)
    private String cardInternalNo;
    //卡片有效启用日期
    private String startUseDate;
    //卡片有效期
    private String expireDate;
    //车牌号码
    private String plateNo;
    //User Type
    private String userType;
    //车牌颜色PlateColor
    private String plateColor;
    //车辆类型VehicleType: 车型代码
    private String vehicleType;
    //保留域(Reserved Fild)
    private String reservedFild;
    //保留域(Reserved Fild Province)
    private String reservedFildProvince;

    public String getContractSN() {
        return contractSN;
    }

    /**
     * Stored exactly as given; no format or length is enforced on the serial number.
     */
    public void setContractSN(String contractSN) {
        this.contractSN = contractSN;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardVersion() {
        return cardVersion;
    }

    public void setCardVersion(String cardVersion) {
        this.cardVersion = cardVersion;
    }

    public String getCardNetNo() {
        return cardNetNo;
    }

    public void setCardNetNo(String cardNetNo) {
        this.cardNetNo = cardNetNo;
    }

    public String getCardInternalNo() {
        return cardInternalNo;
    }

    public void setCardInternalNo(String cardInternalNo) {
        this.cardInternalNo = cardInternalNo;
    }

    public String getStartUseDate() {
        return startUseDate;
    }

    /**
     * Dates are opaque strings, so no check ties the start date to the expiry date.
     */
    public void setStartUseDate(String startUseDate) {
        this.startUseDate = startUseDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getPlateNo() {
        return plateNo;
    }

    /**
     * The plate text is stored as supplied, including any non-ASCII characters.
     */
    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getPlateColor() {
        return plateColor;
    }

    /**
     * Kept as supplied; no mapping between colour codes and names happens here.
     */
    public void setPlateColor(String plateColor) {
        this.plateColor = plateColor;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    /**
     * The vehicle type code is stored verbatim with no range check.
     */
    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getReservedFild() {
        return reservedFild;
    }

    public void setReservedFild(String reservedFild) {
        this.reservedFild = reservedFild;
    }

    public String getReservedFildProvince() {
        return reservedFildProvince;
    }

    /**
     * Kept apart from the reserved field, with no relation between the two enforced.
     */
    public void setReservedFildProvince(String reservedFildProvince) {
        this.reservedFildProvince = reservedFildProvince;
    }
}
