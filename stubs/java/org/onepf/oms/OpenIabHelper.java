// Stand-in for the in-app billing helper. No store is reached: setup succeeds, the inventory
// holds no purchase and every purchase flow fails, so the app stays unpaid.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;

public class OpenIabHelper {
	public OpenIabHelper(Context context, Map<String, String> storeKeys) {
	}

	public static void mapSku(String sku, String storeName, String storeSku) {
	}

	public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful"));
	}

	public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory"), new Inventory());
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
		listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store"), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
