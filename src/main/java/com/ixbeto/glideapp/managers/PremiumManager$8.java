/*
 * Error callback for the server verification request made by PremiumManager.verifyPurchase. It
 * writes the failure into the parameter map that verifyPurchase built and reports it with logs and
 * as a client event. It can then tell status listeners that premium state was updated.
 */
package com.ixbeto.glideapp.managers;

import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;

class PremiumManager$8 extends GlideErrorListener {
    final PremiumManager premiumManager;
    final ArrayMap verificationParams;
    final boolean notifyListeners;

    PremiumManager$8(PremiumManager premiumManager, ArrayMap verificationParams, boolean notifyListeners) {
        super();
        this.premiumManager = premiumManager;
        this.verificationParams = verificationParams;
        this.notifyListeners = notifyListeners;
    }

    @Override
    public void onGlideErrorResponse2(VolleyError volleyError) {
        Utils.log("PremiumManager", "onGlideErrorResponse() called with: error = [" + volleyError.getMessage() + "] - " + volleyError.toString(), 1);
        // The code -1 goes under the same key where the success path writes 0, so both outcomes
        // log the same event shape.
        verificationParams.put("verificationErrorCode", -1);
        verificationParams.put("verificationResponse", volleyError.getMessage());
        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "In-App purchase Validation Response Error!", true, null, verificationParams.toString());
        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_701002_SERVER_VERIFICATION_RESPONSE, -1, verificationParams);
        // The flag is true only for purchases from the purchase flow, not for inventory re-checks.
        if(notifyListeners) {
            PremiumManager.notifyPremiumUpdated(premiumManager);
        }

    }
}
