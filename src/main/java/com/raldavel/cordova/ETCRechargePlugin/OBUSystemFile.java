/*
 * Plain data holder for the values of an OBU system file, all kept as Strings with no parsing,
 * validation or length check. Every field starts null until its setter runs, and the class has no
 * logic beyond its getters and setters.
 */
package com.raldavel.cordova.ETCRechargePlugin;

// OBU系统文件（国标）
public class OBUSystemFile {
    private String contractProvider; //发行方名称(发行方标识)
    private String contractType; //合同类型
    private String contractVersion; //合同版本
    private String contractSN; //合同序列号
    private String contractSignedDate; //合同签署日期
    /**
     * No check ties this expiry to the signed date; both are opaque strings.
     */
    private String contractExpiredDate; //合同到期日期
    /**
     * Stored as supplied; no meaning is assigned to removal state values here.
     */
    private String removalState; //拆卸状态
    private String reserved; //保留域

    public String getContractProvider() {
        return contractProvider;
    }

    public void setContractProvider(String contractProvider) {
        this.contractProvider = contractProvider;
    }

    public String getContractType() {
        return contractType;
    }

    public void setContractType(String contractType) {
        this.contractType = contractType;
    }

    public String getContractVersion() {
        return contractVersion;
    }

    public void setContractVersion(String contractVersion) {
        this.contractVersion = contractVersion;
    }

    public String getContractSN() {
        return contractSN;
    }

    /**
     * Stored verbatim; nothing here compares it with a card's contract serial number.
     */
    public void setContractSN(String contractSN) {
        this.contractSN = contractSN;
    }

    public String getContractSignedDate() {
        return contractSignedDate;
    }

    public void setContractSignedDate(String contractSignedDate) {
        this.contractSignedDate = contractSignedDate;
    }

    public String getContractExpiredDate() {
        return contractExpiredDate;
    }

    public void setContractExpiredDate(String contractExpiredDate) {
        this.contractExpiredDate = contractExpiredDate;
    }

    public String getRemovalState() {
        return removalState;
    }

    public void setRemovalState(String removalState) {
        this.removalState = removalState;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }
}
