/*
 * Runs in-app purchases through one shared IabHelper and reports each outcome to the native game
 * through RuneMasterPuzzle callbacks, with a millisecond timestamp string. init must run first: it
 * creates the helper and starts setup. The setup callback sets canSupport and, on success, queries
 * inventory so that any owned rune packs from the fixed list are consumed. requestPurchase starts
 * the purchase flow only after setup has succeeded. A successful purchase is consumed next, and
 * the consume result decides whether completion or cancellation is reported.
 */
package com.ValteVik.RMNetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.util.billing.IabHelper;
import app.util.billing.IabResult;
import app.util.billing.Inventory;
import app.util.billing.Purchase;

import com.ValteVik.billing.Consts;

public class BillingManager implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnIabSetupFinishedListener {
	
	static BillingManager instance = null;
	/**
	 * This is the item id reported on failure. It is overwritten by each purchase request and by
	 * each owned pack found in inventory, so when several consumes are pending it holds the last
	 * one.
	 */
	String currentItemId;
	IabHelper helper;
	boolean canSupport = false;
	
	public static BillingManager getInstance() {
		if (instance == null) {
			instance = new BillingManager();
		}
		
		return instance;
	}
	
	public void init(Context context) {
		// This stays false until setup reports success, so a purchase requested before then is
		// reported as canceled at once.
		canSupport = false;
		helper = new IabHelper(context, Consts.base64EncodedPublicKey);
		helper.enableDebugLogging(true);
		helper.startSetup(this);
	}
	
	public void close() {
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}
	
	public void requestPurchase(Activity activity, String itemId, int reqCode) {
		if (!canSupport) {
			RuneMasterPuzzle.nativePurchaseCanceledOrRefunded(itemId, "" + System.currentTimeMillis());
		}
		else {
			currentItemId = itemId;
			helper.launchPurchaseFlow(activity, itemId, reqCode, this);
		}
	}
	
	public boolean handleOnActivityResult(int request, int response, Intent data) {
		return helper.handleActivityResult(request, response, data);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		
		if (result.isFailure()) {
			canSupport = false;
		}
		else {
			canSupport = true;
			helper.queryInventoryAsync(this);
		}
	}
	
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
    	String skus[] = new String[] {
	        "rm_300000runes",
	        "rm_140000runes",
	        "rm_65000runes",
	        "rm_23000runes",
	        "rm_10000runes"
	    };
    	
    	for (int i = 0; i < skus.length; ++i) {
    		String sku = skus[i];
    		Purchase purchase = inv.getPurchase(sku);
    		if (purchase != null) {
    			currentItemId = purchase.getSku();
    			helper.consumeAsync(purchase, this);
    		}
    	}
    }

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {

		if (result.isSuccess()) {
			helper.consumeAsync(info, this);
		}
		else {
			RuneMasterPuzzle.nativePurchaseCanceledOrRefunded(currentItemId, "" + System.currentTimeMillis());
		}
	}

    @Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		if (result.isSuccess()) {
			RuneMasterPuzzle.nativePurchaseCompleted(purchase.getOrderId(), "" + System.currentTimeMillis());
		}
		else {
			RuneMasterPuzzle.nativePurchaseCanceledOrRefunded(currentItemId, "" + System.currentTimeMillis());
		}
	}
}
