/*
 * Holds per-phone tuning values for beacon scanning and distance classification in static fields,
 * with defaults set when the class loads. The constructor overwrites those statics when
 * Build.BRAND contains a known brand substring, so every instance shares the same values. Any
 * getter returns the defaults until some PhoneInfo has been constructed on a matching phone. Brand
 * matching is case-sensitive, so a brand reported as "Samsung" keeps the defaults.
 */
package tw.soltatra.spotbeaconlibrary;

import android.os.Build;

/**
 * TODO ：手機相關資訊，拿來判斷極近、近、遠距離
 * 但是目前只會算簡單的判定（極近、中、遠）
 * 但手機吃的資訊都太多，
 * 所以如果要做好，
 * 算法必須加強
 *
 */
class PhoneInfo {
    public static final String brand = Build.BRAND;
    public static final String device = Build.DEVICE;

    // 採樣資料累計訊號強度
    private static int addLivingWeight = 30;
    // 採樣資料遞減訊號強度
    private static int subtractLivingWeight = 5;

    private static int scanPeriod = 1100; //beacons掃描時間長度，單位毫秒
    private static int stopPeriod = 100; // 停止掃描時間長度，單位毫秒

    /**
     * Distance thresholds in metres stay ascending in every branch, for example 0.5 < 1.5 < 30 on
     * samsung phones.
     */
    private static double immediate = 0.5;//單位m
    private static double near = 2.0; //單位m
    private static double far = 30;//單位m

    /**
     * Step sizes for the distance signal; the InFocus branch raises both to 30.
     */
    private static int addDistanceSignal = 20; //距離訊號累加值
    private static int subtractDistanceSignal = 20; //距離訊號遞減值

    private static int minimumDistanceSignal = 0; //最強訊號
    private static int maximumDistanceSignal = 50; //最弱訊號


    // 依手機品牌調整參數，其他品牌使用默認值
    public PhoneInfo() {
        // Branches are checked in order and only the first matching brand applies; a null or
        // unlisted brand leaves every static at its current value.
        if (brand != null && brand.contains("InFocus")) {
            PhoneInfo.addLivingWeight = 20;
            PhoneInfo.subtractLivingWeight = 10;
            PhoneInfo.scanPeriod = 500;
            PhoneInfo.stopPeriod = 50;
            PhoneInfo.immediate = 0.5;
            PhoneInfo.near = 2;
            PhoneInfo.far = 30;

            PhoneInfo.addDistanceSignal = 30;
            PhoneInfo.subtractDistanceSignal = 30;

            PhoneInfo.minimumDistanceSignal = 0;
            PhoneInfo.maximumDistanceSignal = 50;
        } else if (brand != null && brand.contains("samsung")) { //TODO 加強過濾機制，避免誤判
            PhoneInfo.addLivingWeight = 30;
            PhoneInfo.subtractLivingWeight = 5;
            PhoneInfo.scanPeriod = 1100;
            PhoneInfo.stopPeriod = 50;
            PhoneInfo.immediate = 0.5;
            PhoneInfo.near = 1.5;
            PhoneInfo.far = 30;

            PhoneInfo.addDistanceSignal = 20;
            PhoneInfo.subtractDistanceSignal = 20;

            PhoneInfo.minimumDistanceSignal = 0;
            PhoneInfo.maximumDistanceSignal = 50;
        } else if (brand != null && brand.contains("Xiaomi")) { //TODO 加強過濾機制，避免誤判
            PhoneInfo.addLivingWeight = 30;
            PhoneInfo.subtractLivingWeight = 10;
            // 100000 ms is 100 seconds of scanning per cycle, against the 1100 ms default.
            PhoneInfo.scanPeriod = 100000;
            PhoneInfo.stopPeriod = 1000;
            PhoneInfo.immediate = 0.5;
            PhoneInfo.near = 2;
            PhoneInfo.far = 30;

            PhoneInfo.addDistanceSignal = 20;
            PhoneInfo.subtractDistanceSignal = 20;

            PhoneInfo.minimumDistanceSignal = 0;
            PhoneInfo.maximumDistanceSignal = 50;
        }
    }

    /**
     * Each getter reads the shared static, so it reflects the last constructor run rather than
     * this particular instance.
     */
    protected int getSubtractDistanceSignal() {
        return subtractDistanceSignal;
    }

    protected int getAddDistanceSignal() {
        return addDistanceSignal;
    }

    protected int getAddLivingWeight() {
        return addLivingWeight;
    }

    protected int getSubtractLivingWeight() {
        return subtractLivingWeight;
    }

    protected int getScanPeriod() {
        return scanPeriod;
    }

    protected int getStopPeriod() {
        return stopPeriod;
    }

    protected double getImmediate() {
        return immediate;
    }

    protected double getNear() {
        return near;
    }

    protected double getFar() {
        return far;
    }

}
