package com.ralrario.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimCardUtils {

    /**
     * returns true of sim card is ready to provide information
     * @param context this is application or activity/service
     * @return true if simcard and receiving info from it is ready
     */
    public static Boolean simReady(Context context) {
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts. Absent, locked or unknown states give false.
        return tMgr.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Returns phone number set on sim card or empty string.
     * @param context this is application or activity/service
     * @return phone number from phone's sim card or empty string
     */
    public static String simPhoneNumber(Context context) {
        // The empty string comes only from a SIM that is not ready. getLine1Number itself may
        // still return null or empty when the number is not stored on the SIM.
        Boolean isSIMReady = simReady(context);
        if (isSIMReady) {
            TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
           return tMgr.getLine1Number();
        } else {
            return "";
        }
    }

}
