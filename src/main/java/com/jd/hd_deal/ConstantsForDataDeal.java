/*
 * Integer codes select processing modes, one pair per setting: 1 for the plain or low case, 2 for
 * the enabled or high case.
 */
package com.jd.hd_deal;

public class ConstantsForDataDeal {
    //  sMO2_DEAL_TYPE                                   1 代表不进行运动功能检测，2 代表进行运动功能检测
    public static int SMO2_DEAL_TYPE_NOT_RUN = 1;
    public static int SMO2_DEAL_TYPE_RUN = 2;
    public static int REGION_DEAL_TYPE_NOT_RESISTANCE = 1;
    public static int REGION_DEAL_TYPE_RESISTANCE = 2;
    public static int RESPONSE_TIME_SETTING_LEVEL_LOW = 1;
    public static int RESPONSE_TIME_SETTING_LEVEL_HIGH = 2;
    /**
     * Temperature breaks that pairing: the 515 type is 8, not 2.
     */
    public static int TEMPERATURE_TYPE_515 = 8;
    public static int TEMPERATURE_TYPE_NOT_515 = 1;
}
