/*
 * Runnable that starts an asynchronous inventory query on the manager's billing helper, with
 * results going to inventoryListener. It is passed to runWhenReady, so it runs once billing setup
 * has succeeded.
 */
package com.ixbeto.glideapp.managers;

import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.billing.IabHelper;

class PremiumManager$6 implements Runnable {
    final PremiumManager manager;

    PremiumManager$6(PremiumManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            // Details are requested only when the stored history count is -1, the value
            // updatePremiumTtl writes when premium ends.
            boolean queryDetails = SharedPrefsManager.getInstance().getNumHistoryPurchases() == -1;
            manager.iabHelper.queryInventoryAsync(false, null, null, queryDetails, manager.inventoryListener);
        } catch(IabHelper.IabAsyncInProgressException e) {
            Utils.log("PremiumManager", "onIabSetupFinished() called with IabAsyncInProgressException: e = [" + e + "]", 5);
        }

    }
}
