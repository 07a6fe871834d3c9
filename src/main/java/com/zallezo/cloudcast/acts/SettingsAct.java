/*
 * Shows the app's preference screen and runs an in-app billing flow for one unlimited-version item
 * alongside it. onCreate binds the billing service. When the connection reports in-app billing
 * supported, mSetupDone is set and an inventory refresh runs on a background thread; its result is
 * posted back and sets or clears the connected field of the App instance. A purchase launches a
 * buy intent whose reply returns through onActivityResult, is checked with Security.verifyPurchase
 * and is followed by another refresh. mDisposed and mSetupDone guard the query, purchase and
 * result paths, and onDestroy unbinds the service and marks the helper disposed. The other
 * preferences update summaries, change web view settings or clear browsing data.
 */
package com.zallezo.cloudcast.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.cloudcast.App;
import com.zallezo.cloudcast.BillingUtils;
import com.zallezo.cloudcast.HistoryManager;
import com.zallezo.cloudcast.R;
import com.zallezo.cloudcast.acts.billing.IabException;
import com.zallezo.cloudcast.acts.billing.IabResult;
import com.zallezo.cloudcast.acts.billing.Inventory;
import com.zallezo.cloudcast.acts.billing.Purchase;
import com.zallezo.cloudcast.acts.billing.Security;
import com.zallezo.cloudcast.acts.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class SettingsAct extends PreferenceActivity {
    /**
     * Request code of the purchase in flight; handleActivityResult ignores any result carrying a
     * different code. It is 0 until a purchase launches.
     */
    private int mRequestCode;
    /**
     * Item type of the pending purchase, needed to build the Purchase when its result arrives.
     */
    private String mPurchasingItemType;
    private App m;
	private BillingUtils bm = new BillingUtils();
	/**
	 * Set only after the service reports in-app billing supported; isBillingSupported tests it and
	 * unbindBillingService clears it.
	 */
	boolean mSetupDone = false;
	/**
	 * Set on unbind; after that isBillingAvailable fails, and a late service connection or a late
	 * refresh result is dropped.
	 */
	boolean mDisposed = false;
	/**
	 * Non-null only between onServiceConnected and a disconnect or an unbind.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
    /**
     * Key passed to Security.verifyPurchase; it stays null until initBilling runs.
     */
    private String mSignatureBase64 = null;

    // List of standard responses.
    private static final int BILLING_RESPONSE_RESULT_OK                   =   0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE  =   3;

    // Items defined as part of the various purchase offerings.
    private static final String ITEM_UNLIMITED_VERSION = "unlimited_version";
	/**
	 * Pages through the owned items of itemType. Each call returns one page plus an optional
	 * continuation token, and the loop repeats until the token is null or empty. Verified
	 * purchases are added to inv. A failed signature does not stop paging, but it turns the final
	 * result into IABHELPER_VERIFICATION_FAILED. A non-OK response, or a bundle missing any of the
	 * three lists, returns at once and leaves the earlier pages in inv.
	 */
	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
	    String continueToken = null;
	    int r = 0;
	    boolean verificationFailed = false;
	    do {
	        Bundle ownedItems = mService.getPurchases(3, getApplicationContext()
	                .getPackageName(), itemType, continueToken);

	        r = bm.getResponseCode(ownedItems);
	        if (r != BILLING_RESPONSE_RESULT_OK)
	        	return r;
	        
	        if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
	                || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
	                || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
	        	return IABHELPER_BAD_RESPONSE;

	        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

	        // Entry i of the data list pairs with entry i of the signature list.
	        for (int i = 0; i < purchaseDataList.size(); ++i) {
	            String purchaseData = purchaseDataList.get(i);
	            String signature = signatureList.get(i);
	            if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
	                Purchase purchase = new Purchase(itemType, purchaseData, signature);
	                inv.addPurchase(purchase);
	            }
	            else {
	                verificationFailed = true;
	            }
	        }
	        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
	    } while (!TextUtils.isEmpty(continueToken));
	    return verificationFailed ? IABHELPER_VERIFICATION_FAILED : r;
	}
	
    /**
     * Builds the SKU list from the owned SKUs of itemType plus any extra SKUs not already present.
     * For example, owned [a] and extras [a, b] give [a, b]. An empty list returns OK without
     * calling the service. When the reply has no DETAILS_LIST, a non-OK response code is passed
     * through and an OK one becomes IABHELPER_BAD_RESPONSE.
     */
    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.addAll(inv.getAllOwnedSkus(itemType));
        
        if (moreSkus != null)
            for (String sku : moreSkus)
                if (!skuList.contains(sku))
                    skuList.add(sku);
        
        if (skuList.size() == 0)
            return BILLING_RESPONSE_RESULT_OK;
        
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(3, getApplicationContext()
                .getPackageName(), itemType, querySkus);
        
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            int response = bm.getResponseCode(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK)
            	return response;
            return IABHELPER_BAD_RESPONSE;
         }
        
        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        
        for (String thisResponse : responseList) {
            SkuDetails d = new SkuDetails(itemType, thisResponse);
            inv.addSkuDetails(d);
        }
        
        return BILLING_RESPONSE_RESULT_OK;
   }
   
   /**
    * Never returns null. The Inventory is empty when billing is unavailable or unsupported, and
    * partly filled when a query fails or throws, because failures are only logged. Only "inapp"
    * items are queried.
    */
   private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
           List<String> moreSubsSkus) {
	   Inventory inv = new Inventory();
       int r;
       
       if (!isBillingAvailable()) return inv;
       if (!isBillingSupported()) return inv;

       try {
           r = queryPurchases(inv, "inapp");
           if (r != BILLING_RESPONSE_RESULT_OK)
               return inv;
           
           if (querySkuDetails) {
               r = querySkuDetails("inapp", inv, moreItemSkus);
               if (r != BILLING_RESPONSE_RESULT_OK)
                   return inv;
           }
           return inv;
       }
       catch (Exception e) {
           Log.e("CLOUDCAST", "queryInventory ERROR: ", e);
       }
       return inv;
   }
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only results for REQUEST_UNLIMITED reach the billing handler; all other results are
		// dropped here.
		if (requestCode == REQUEST_UNLIMITED)
			handleActivityResult(requestCode, resultCode, data);
	}
	private void showClearDataDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
        View clearDataLayout = factory.inflate(R.layout.clear_data_lyt, null);
        final CheckBox chkCache = (CheckBox)clearDataLayout.findViewById(R.id.chkCache);
        final CheckBox chkHistory = (CheckBox)clearDataLayout.findViewById(R.id.chkHistory);
        final CheckBox chkCookies = (CheckBox)clearDataLayout.findViewById(R.id.chkCookies);
        final CheckBox chkFormData = (CheckBox)clearDataLayout.findViewById(R.id.chkFormData);
        final CheckBox chkPassword = (CheckBox)clearDataLayout.findViewById(R.id.chkPassword);
        final AlertDialog dialog = new AlertDialog.Builder(this)
        .setPositiveButton(R.string.clear_sel_data, null)
        .setNegativeButton(android.R.string.cancel, null)
        .setTitle(R.string.clear_data)
        .setView(clearDataLayout)
        .create();

        // The positive button's click handler is replaced once the dialog is showing, because a
        // listener passed to setPositiveButton would dismiss the dialog even with nothing checked.
        // This way the toast appears and the dialog stays open until at least one box is ticked.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(!chkCache.isChecked() &&
                                   !chkHistory.isChecked() &&
                                   !chkCookies.isChecked() &&
                                   !chkFormData.isChecked() &&
                                   !chkPassword.isChecked())
                                {
                                	Toast.makeText(SettingsAct.this, R.string.select_clear, Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                	clearBrowsingData(chkCache.isChecked(), chkHistory.isChecked(), chkCookies.isChecked(), chkFormData.isChecked(), chkPassword.isChecked());
                                	dialog.dismiss();
                                }
                            }
                        });
                }
            });
        dialog.show();
	}

    // Helper error codes reported through IabResult.
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private void launchPurchaseFlow(Activity act, String sku, int requestCode, String extraData) {
	    launchPurchaseIntent(act, sku, "inapp", requestCode, extraData);
	}
	
	/**
	 * Asks the service for a buy intent and starts it for a result. The request code and item type
	 * are stored before launching so that handleActivityResult can match and parse the reply. A
	 * non-OK response, a send failure or a remote exception is reported through
	 * handlePurchaseResult instead of launching, and that in turn starts an inventory refresh.
	 */
	private void launchPurchaseIntent(Activity act, String sku, String itemType, int requestCode,
            String extraData) {
	    if (!isBillingAvailable()) return;
        if (!isBillingSupported()) return;
	    
	    try {
	        Bundle buyIntentBundle = mService.getBuyIntent(3, getApplicationContext()
	                .getPackageName(), sku, itemType, extraData);
	        int response = bm.getResponseCode(buyIntentBundle);
	        
	        if (response != BILLING_RESPONSE_RESULT_OK) {
	        	handlePurchaseResult(new IabResult(response, null), null);
	            return;
	        }

	        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

	        mRequestCode = requestCode;
	        mPurchasingItemType = itemType;
	        act.startIntentSenderForResult(pendingIntent.getIntentSender(),
	                requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
	                Integer.valueOf(0));
	    } catch (IntentSender.SendIntentException e) {
	        Log.e("CLOUDCAST", "launchPurchaseFlow ERROR1: ", e);
	        handlePurchaseResult(new IabResult(IABHELPER_SEND_INTENT_FAILED, null), null);
	    } 
	    catch (RemoteException e) {
	        Log.e("CLOUDCAST", "launchPurchaseFlow ERROR2: ", e);
	        handlePurchaseResult(new IabResult(IABHELPER_REMOTE_EXCEPTION, null), null);
	    }
	}

    /**
     * Should be called in the Activity.onActivityResult callback to
     * handle IAP responses.
     *
     * @param requestCode - grabbed from the onActivityResult
     * @param resultCode - grabbed from the onActivityResult
     * @param data - grabbed from the onActivityResult
     * @return true if the request code belongs to the pending purchase
     */
    private boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false only for a foreign request code; every other path consumes the result,
        // even when billing is no longer available.
        if (requestCode != mRequestCode) return false;
        if (!isBillingAvailable()) return true;
        if (!isBillingSupported()) return true;

        if (data == null) {
            handlePurchaseResult(new IabResult(IABHELPER_BAD_RESPONSE, null), null);
            return true;
        }
        int responseCode = bm.getResponseCode(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Success needs both Activity.RESULT_OK and an OK billing response, plus non-null data and
        // signature that parse as JSON and pass Security.verifyPurchase. A failed signature check
        // still passes the parsed Purchase along with the error.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                handlePurchaseResult(new IabResult(-1008, null), null);
                return true;
            }
            Purchase purchase = null;
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                if (!Security.verifyPurchase(mSignatureBase64, purchaseData, signature))
                {
                	handlePurchaseResult(new IabResult(IABHELPER_VERIFICATION_FAILED, null), purchase);
                	return true;
                }
            }
            catch (JSONException e) {
                Log.e("CLOUDCAST", "IAP handleActivityResult ERROR: ", e);
                handlePurchaseResult(new IabResult(IABHELPER_BAD_RESPONSE, null), null);
                return true;
            }
            handlePurchaseResult(new IabResult(BILLING_RESPONSE_RESULT_OK, null), purchase);
        }
        else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            handlePurchaseResult(new IabResult(responseCode, null), null);
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            handlePurchaseResult(new IabResult(IABHELPER_USER_CANCELLED, null), null);
        }
        else {
            handlePurchaseResult(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, null), null);
        }
        return true;
    }
     
    private Inventory queryInventoryForSkus(boolean querySkuDetails, List<String> moreSkus) {
        return queryInventory(querySkuDetails, moreSkus, null);
    }

	/**
     * Sets the public key and binds the billing service.
     */
	private void initBilling() {
		// The key must be stored before binding, because a successful bind leads to a refresh
		// whose signature checks read it.
		setPublicKey(bm.getKeyString());
        bindBillingService();
	}

	private void setPublicKey(String signatureBase64) {
        mSignatureBase64 = signatureBase64;
    }
	
    /**
     * The Handler is tied to the calling thread's looper, so the inventory result is delivered
     * back on that thread. The service queries run on a new thread so they stay off the calling
     * thread.
     */
    private void runInventoryRefresh(final boolean querySkuDetails, final List<String> moreSkus) {
        final Handler handler = new Handler();
        if (!isBillingAvailable()) return;
        if (!isBillingSupported()) return;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The result starts as success and changes only if an IabException is caught.
                // Failures inside queryInventory therefore still arrive as success, carrying
                // whatever the inventory holds.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                       // keeps the catch below reachable
                       if (false) {
                           throw (IabException) null;
                       }
                       inv = queryInventoryForSkus(querySkuDetails, moreSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                // If the activity was disposed while the query ran, the result is dropped instead
                // of posted.
                if (!mDisposed) {
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleInventoryResult(result_f, inv_f);
                    }
                });
                }
            }
        })).start();
    }

    /** Called when the setup process is complete.
    *
    * @param result The result of the setup process.
    */
    private void handleSetupResult(IabResult result) {
        // A successful setup starts the first inventory refresh, which sets connected from what
        // the user owns.
        if (result.isSuccess()) {
            onPurchaseComplete();
        } else {
        	Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
        }
    }
   
    /**
    * Callback that notifies when a purchase is finished.
    *
    * @param result The result code of the completed purchase.
    * @param info The purchase information (null if purchase failed).
    */
    private void handlePurchaseResult(IabResult result, Purchase info) {
        
        // Whatever the result, a refresh follows, so connected is recomputed from the service
        // rather than from this single result.
        if (result.isSuccess()) {
            if (info != null && info.getSku().equals(ITEM_UNLIMITED_VERSION))
            	Toast.makeText(SettingsAct.this, R.string.purch_no_ads, Toast.LENGTH_LONG).show();
        }
        onPurchaseComplete();
    }
     
     /**
     * Handler that receives the result of an inventory refresh.
     *
     * @param result The return code of the refresh operation.
     * @param inv The resulting inventory, or null in case of an error.
     */
    private void handleInventoryResult(IabResult result, Inventory inv) {
        // Unlocking needs an owned unlimited-version purchase for this package, in purchase state
        // 0, whose developer payload equals BillingUtils.getSecondKey(), the same extra data sent
        // with the buy intent. If such a purchase exists but one of these checks fails, connected
        // keeps its previous value; any other outcome sets it to false.
        if (result.isSuccess() && inv != null && null != inv.getPurchase(ITEM_UNLIMITED_VERSION)) {
            Purchase p = inv.getPurchase(ITEM_UNLIMITED_VERSION);
            if (getPackageName().equals(p.getPackageName())
                    && ITEM_UNLIMITED_VERSION.equals(p.getSku())
                    && p.getPurchaseState() == 0
                    && BillingUtils.getSecondKey().equals(p.getDeveloperPayload()))
                m.connected = true;
        } 
        else {
        	m.connected = false;
        }
    }

    /**
     * Refreshes the inventory.
     */
    private void onPurchaseComplete() {
        refreshInventory();
    }

    private void purchaseUnlimited()
    {
    	// Relies on connected being current from the last refresh; when it is set, no purchase
    	// flow starts.
    	if (m.connected)
        {
    		Toast.makeText(SettingsAct.this, R.string.already_own, Toast.LENGTH_LONG).show();
        }
        else
        {
    		// getSecondKey() is sent as extra data so that handleInventoryResult can later match
    		// it against the purchase's developer payload.
    		launchPurchaseFlow(this, ITEM_UNLIMITED_VERSION, REQUEST_UNLIMITED, BillingUtils.getSecondKey());
        }
    }

    private static final int REQUEST_UNLIMITED = 15068;

    /**
     * Binds the In-app Billing service to handle queries and purchases.
     */
    private void bindBillingService() {
        // Binding is skipped after disposal or once setup has succeeded, so a repeated call does
        // not bind twice.
        if (!isBillingAvailable()) return;
        if (mSetupDone) return;
        
        /** Defines callbacks for service binding, passed to bindService() */
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after unbinding is ignored.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = getApplicationContext().getPackageName();
                int response;
				try {
					response = mService.isBillingSupported(3, packageName, "inapp");
					// Only in-app support is checked. mSetupDone stays false on any failure, so
					// later isBillingSupported checks fail and show the no-billing toast.
					if (response != BILLING_RESPONSE_RESULT_OK) {
	                    handleSetupResult(new IabResult(response, null));
	                    return;
	                }
	                mSetupDone = true;
				} catch (RemoteException e) {
					handleSetupResult(new IabResult(IABHELPER_REMOTE_EXCEPTION, null));
					Log.e("CLOUDCAST", "queryInventory ERROR: ", e);
					return;
				}
                
                handleSetupResult(new IabResult(BILLING_RESPONSE_RESULT_OK, null));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        // The intent is limited to the com.android.vending package. queryIntentServices checks
        // that the intent resolves before binding; otherwise setup fails at once with
        // BILLING_UNAVAILABLE.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = getApplicationContext().getPackageManager().queryIntentServices(serviceIntent, 0);
            if (!intentServices.isEmpty()) {
                // service available to handle that Intent
            	getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            }
        else {
            // no service available to handle that Intent
            mServiceConn = null;
            handleSetupResult(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null));
        }
    }

    /**
     * Unbinds service and releases appropriate resources.
     */
    private void unbindBillingService() {
    	// After this runs, isBillingAvailable fails and bindBillingService returns early, so
    	// billing cannot be restarted in this activity instance.
    	mSetupDone = false;
        if (mServiceConn != null) {
            getApplicationContext().unbindService(mServiceConn);
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
    }

    /**
     * Also runs on the refresh thread through queryInventory, so the toast is posted with
     * runOnUiThread.
     */
    private boolean isBillingAvailable() {
        boolean rtnVal = true;
    	if (mDisposed)
        {
    		runOnUiThread(new Runnable() { public void run() { Toast.makeText(SettingsAct.this, R.string.no_bill, Toast.LENGTH_LONG).show(); } });
    		rtnVal = false;
        }
        return rtnVal;
    }

    /**
     * Like isBillingAvailable, this shows its toast through runOnUiThread, whichever thread calls
     * it.
     */
    private boolean isBillingSupported() {
        if (!mSetupDone)
        {
            runOnUiThread(new Runnable() { public void run() { Toast.makeText(SettingsAct.this, R.string.no_bill, Toast.LENGTH_LONG).show(); } });
            return false;
        }
        else
            return true;
    }

    private void refreshInventory()
    {
		runInventoryRefresh(true, null);
    }

    /**
     * Each requested kind is cleared in its own try block, so one failure is logged without
     * stopping the others. History is cleared on the main web view, on every channel and in
     * HistoryManager.
     */
    private void clearBrowsingData(boolean cache, boolean history, boolean cookies, boolean formData, boolean password) {
        if (cache) {
            try {
                ((App)getApplication()).mainActivity.webView.clearCache(true);
            } catch (Exception e) {
                Log.e("CLOUDCAST", "SettingsAct.clearCache", e);
            }
        }
        if (history) {
            try {
                ((App)getApplication()).mainActivity.webView.clearHistory();
                for(CastWebView channel : ((App)getApplication()).channels)
                {
                    channel.clearHistory();
                }
                HistoryManager.getInstance().clear();
            } catch (Exception e) {
                Log.e("CLOUDCAST", "SettingsAct.clearHistory", e);
            }
        }
        if (cookies) {
            try {
                CookieManager.getInstance().removeAllCookie();
            } catch (Exception e) {
                Log.e("CLOUDCAST", "SettingsAct.clearCookies", e);
            }
        }
        if (formData) {
            try {
                WebViewDatabase.getInstance(this).clearFormData();
            } catch (Exception e) {
                Log.e("CLOUDCAST", "SettingsAct.clearFormData", e);
            }
        }
        if (password) {
            try {
                WebViewDatabase.getInstance(this).clearUsernamePassword();
            } catch (Exception e) {
                Log.e("CLOUDCAST", "SettingsAct.clearPassword", e);
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Assigned before billing starts, because refresh results write to its connected field.
        m = (App)getApplication();
		
        initBilling();
        
        addPreferencesFromResource(R.xml.settings);
        
        if (bm.isLegacyAndroid())
        {
            PreferenceGroup pg = (PreferenceGroup)findPreference("browse_settings");
            pg.removePreference(findPreference("ZOOM_BTNS"));
        }

        OnPreferenceChangeListener urlListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				String val = (String)newVal;
				pref.setSummary(val);
				if(!val.matches("^(https?|HTTPS?|file|FILE):///?.*"))
				{
					new AlertDialog.Builder(SettingsAct.this)
					.setPositiveButton(android.R.string.ok, null)
					.setTitle(R.string.missing_protocol)
					.setMessage(R.string.protocol_sure)
					.show();
				}
				return true;
			}
		 };

		findPreference("START_PG").setOnPreferenceChangeListener(urlListener);
		// Summaries change only through the listeners, so each one is seeded from the stored value
		// when the screen is created, with a default when nothing is stored.
		findPreference("START_PG").setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString("START_PG", "http://www.youtube.com"));
		findPreference("NEW_TAB_PG").setOnPreferenceChangeListener(urlListener);
		findPreference("NEW_TAB_PG").setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString("NEW_TAB_PG", "http://www.google.com"));

		findPreference("RESTORE_TABS").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				if((Boolean)newVal)
				{
					new AlertDialog.Builder(SettingsAct.this)
					.setPositiveButton(android.R.string.ok, null)
					.setTitle(R.string.warn_restore_title)
					.setMessage(R.string.warn_restore_msg)
					.show();
				}
				return true;
			}
		});
		
		findPreference("ZOOM_OUT_LEVEL").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				// zoomValues and zoomNames are parallel arrays, so the stored value at index i
				// shows the name at index i.
				String[] items = getResources().getStringArray(R.array.zoomValues);
				String val = (String)newVal;

				pref.setSummary(getResources().getStringArray(R.array.zoomNames)[Arrays.asList(items).indexOf(val)]);
				
				return true;
			}
		});
		// Same index lookup for the stored value, defaulting to MEDIUM when nothing is stored.
		findPreference("ZOOM_OUT_LEVEL").setSummary(
				getResources().getStringArray(R.array.zoomNames)[
							Arrays.asList(getResources().getStringArray(R.array.zoomValues)).
							indexOf(PreferenceManager.getDefaultSharedPreferences(this).getString("ZOOM_OUT_LEVEL", "MEDIUM"))]);

		findPreference("SAVE_FORM").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				Boolean isChecked = (Boolean)newVal;
				((App)getApplication()).mainActivity.webView.getSettings().setSaveFormData(isChecked);
				for(CastWebView channel : ((App)getApplication()).channels)
				{
					channel.getSettings().setSaveFormData(isChecked);
				}
				return true;
			}
		});

		findPreference("SAVE_PWD").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				Boolean isChecked = (Boolean)newVal;
				((App)getApplication()).mainActivity.webView.getSettings().setSavePassword(isChecked);
				for(CastWebView channel : ((App)getApplication()).channels)
				{
					channel.getSettings().setSavePassword(isChecked);
				}
				return true;
			}
		});
		
		findPreference("CLEAR_ALL").setOnPreferenceClickListener(new OnPreferenceClickListener() {
		
			@Override
			public boolean onPreferenceClick(Preference pref) {
				showClearDataDialog();
				return true;
			}
		});

		findPreference("EULA").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference pref) {
		        
				LayoutInflater factory = LayoutInflater.from(SettingsAct.this);
		        View eulaLayout = factory.inflate(R.layout.eula_dlg, null);
		        TextView txtEula = (TextView)eulaLayout.findViewById(R.id.txtEula);
		        txtEula.setText(Html.fromHtml(getString(R.string.eula_text)));
		        txtEula.setMovementMethod(LinkMovementMethod.getInstance());

		        // The dialog is not cancelable, so it closes only through accept or decline, and
		        // each button records the choice.
		        new AlertDialog.Builder(SettingsAct.this)
	            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						bm.setEulaAccepted(SettingsAct.this, true);
						
					}
				})
	            .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						bm.setEulaAccepted(SettingsAct.this, false);
						
					}
				})
	            .setView(eulaLayout)
	            .setCancelable(false)
	            .setTitle(getString(R.string.eula_title))
	            .show();

				return true;
			}
		});
		
		findPreference("ABOUT").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference pref) {
				Intent intent = new Intent(SettingsAct.this, AboutAct.class);
				startActivity(intent);
				return true;
			}
		});

		findPreference("UNLIMITED").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference pref) {
				purchaseUnlimited();
				return true;
			}
		});
	}

    @Override
    protected void onDestroy() {
        // Unbinding before super.onDestroy marks the helper disposed, so a refresh still running
        // drops its result.
        unbindBillingService();
        super.onDestroy();
    }
}
