/*
 * Holds the OBU vehicle file's fields as hex strings for writeOBUVehicleFile. ETCRechargePlugin's
 * fill sets them by turning each JSON key into "set" plus the key with its first letter
 * upper-cased. Each setter's name therefore fixes the key the web app must send, and an unknown
 * key is rejected with a JSONException. The getters are not called by the plugin code shown.
 */
package com.raldavel.cordova.ETCRechargePlugin;

// OBU车辆信息文件（国标）
public class OBUVehicleFile {
    //车牌号码
    private String plateNo;
    //车牌颜色
    private String plateColor;
    //车型
    private String vehicleType;
    //车辆用户类型
    private String vehicleUserType;
    //车辆长
    private String vehicleLength;
    //车辆宽
    private String vehicleWidth;
    //车辆高
    private String vehicleHight;
    //车轮数
    private String wheelCount;
    //车轴数
    private String axleCount;
    //轴距
    private String wheelBase;
    //车辆载重/座位数
    private String seatCount;
    //车辆特征描述
    private String vehicleDesc;
    //车辆发动机号
    private String engineNo;

    public String getPlateNo() {
        return plateNo;
    }

    /**
     * The tests pass 24 hex digits here; the value is stored as given, with no length check.
     */
    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public String getPlateColor() {
        return plateColor;
    }

    public void setPlateColor(String plateColor) {
        this.plateColor = plateColor;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getVehicleUserType() {
        return vehicleUserType;
    }

    public void setVehicleUserType(String vehicleUserType) {
        this.vehicleUserType = vehicleUserType;
    }

    public String getVehicleLength() {
        return vehicleLength;
    }

    public void setVehicleLength(String vehicleLength) {
        this.vehicleLength = vehicleLength;
    }

    public String getVehicleWidth() {
        return vehicleWidth;
    }

    public void setVehicleWidth(String vehicleWidth) {
        this.vehicleWidth = vehicleWidth;
    }

    public String getVehicleHight() {
        return vehicleHight;
    }

    /**
     * The key the web app sends is "vehicleHight", spelled as this setter is. Renaming the setter
     * changes the key accepted.
     */
    public void setVehicleHight(String vehicleHight) {
        this.vehicleHight = vehicleHight;
    }

    public String getWheelCount() {
        return wheelCount;
    }

    public void setWheelCount(String wheelCount) {
        this.wheelCount = wheelCount;
    }

    public String getAxleCount() {
        return axleCount;
    }

    public void setAxleCount(String axleCount) {
        this.axleCount = axleCount;
    }

    public String getWheelBase() {
        return wheelBase;
    }

    public void setWheelBase(String wheelBase) {
        this.wheelBase = wheelBase;
    }

    public String getSeatCount() {
        return seatCount;
    }

    /**
     * The tests send six hex digits ("000005") for this field.
     */
    public void setSeatCount(String seatCount) {
        this.seatCount = seatCount;
    }

    public String getVehicleDesc() {
        return vehicleDesc;
    }

    public void setVehicleDesc(String vehicleDesc) {
        this.vehicleDesc = vehicleDesc;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }
}
