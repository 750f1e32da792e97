/*
 * Filters phone calls by ending them through the telephony service, which is obtained by
 * reflection, according to filterMode: null blocks every call, true allows only numbers from the
 * contact lists, and false lets every call through. Allowed numbers come from updateNumbers, which
 * must run before a call arrives while filtering is on, because onCallStateChanged reads the list
 * directly. After an allowed call ends, the listener opens the home screen and logs an event
 * through the application.
 */
package lordavia.rndgroup.com.lordavia.services;

import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import lordavia.rndgroup.com.lordavia.ContactUnit;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class PhoneCallListener extends PhoneStateListener{

    private boolean isPhoneCalling = false;

    /**
     * Stays null if reflection fails; calls are then left as they are.
     */
    private ITelephony telephonyService;
    /**
     * Holds a Boolean as an Object so that null can serve as a third mode; any non-null value is
     * cast to boolean.
     */
    private final Object filterMode;
    /**
     * Null until updateNumbers runs with contacts enabled; numbers are compared with exact string
     * equality, so their format must match the incoming number.
     */
    private ArrayList<String> allowedNumbers;
    
    public AnalyticsApplication analyticsApplication;

    public PhoneCallListener(TelephonyManager tm, AnalyticsApplication analyticsApplication, Object filterMode) {

        this.analyticsApplication = analyticsApplication;
        this.filterMode = filterMode;

        // Hidden ITelephony is obtained by reflection to be able to end calls
        try {
            // Looks up the runtime class of the manager instance, which declares the private
            // getITelephony method.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            telephonyService = (ITelephony) m.invoke(tm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateNumbers(){

        // When contacts are disabled the list is not rebuilt, so any previous list stays in use.
        if (Utils.contacts.isEnabled()) {

            allowedNumbers = new ArrayList<>();
            for (ContactUnit c : Utils.contacts.getBasicContacts()) {
                allowedNumbers.add(c.getPhone().toString());
            }

            // SOS contacts are allowed only while SOS is enabled.
            if (Utils.contacts.isSosEnabled()) {
                for (ContactUnit c : Utils.contacts.getSosContacts()) {
                    allowedNumbers.add(c.getPhone().toString());
                }
            }

        }

    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Only an answered call that was allowed sets isPhoneCalling, so only its end
                // sends the user back to the home screen.
                if (isPhoneCalling) {
                    isPhoneCalling = false;
                    Intent backToApp = new Intent(Intent.ACTION_MAIN);
                    backToApp.addCategory(Intent.CATEGORY_HOME);
                    backToApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    analyticsApplication.startActivity(backToApp);
                    analyticsApplication.sendEvent("user_event", "end_call", "contact_is_permitted");
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                if (filterMode == null) {
                    if (telephonyService != null) telephonyService.endCall();
                } else if ((boolean) filterMode) {
                    // An incoming number not in the list is ended before it can be answered.
                    if (!allowedNumbers.contains(incomingNumber)) {
                        if (telephonyService != null) telephonyService.endCall();
                        analyticsApplication.sendEvent("app_event", "end_call", "contact_is_unallowed");
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (filterMode == null) {
                    if (telephonyService != null) telephonyService.endCall();
                    analyticsApplication.sendEvent("app_event", "end_call", "phone_is_unallowed");
                } else if ((boolean) filterMode) {
                    // An empty number is treated as allowed and counts as an ongoing call.
                    if (!incomingNumber.equals("")) {
                        if (!allowedNumbers.contains(incomingNumber)) {
                            if (telephonyService != null) telephonyService.endCall();
                            analyticsApplication.sendEvent("app_event", "end_call", "contact_is_unallowed");
                        } else {
                            isPhoneCalling = true;
                        }
                    } else {
                        isPhoneCalling = true;
                    }
                } else isPhoneCalling = true;
                break;
            default:
                break;
        }
    }
}
