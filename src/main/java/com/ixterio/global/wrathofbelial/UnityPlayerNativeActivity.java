/*
 * Hosts a Unity player inside a native activity and bridges it to Android services: lifecycle, key
 * and touch events are forwarded into the player, while public methods called from the game return
 * device, locale and package details, register for push, report analytics events and run in-app
 * billing. Results travel back to the game through UnityPlayer.UnitySendMessage to named game
 * objects such as AdFrescaHandler and InAppBillingHandler_IAB. Billing starts with InitIabHelper,
 * which sets up mHelper, caches prices for a fixed product list and consumes owned purchases;
 * RequestPurchase relies on that helper. Push registration needs SendRegisterPush so the GCM
 * client and hub exist before the background registration runs. The tracker created by InitMAT
 * during onCreate is shared by the session, login, level, tutorial and purchase reports.
 */
package com.ixterio.global.wrathofbelial;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.adfresca.sdk.AdFresca;
import com.adfresca.sdk.iap.AFPurchase;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.mobileapptracker.MobileAppTracker;
import com.unity3d.player.UnityPlayer;

import it.partytrack.sdk.Track;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UnityPlayerNativeActivity extends NativeActivity {

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Used both when wiring the notification handler and when asking GCM for a token, so both
     * calls target the same sender.
     */
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Key of the push token in the private "PushToken" preferences, stored together with the app
     * version under PROPERTY_APP_VERSION.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Both gcm and hub stay null until SendRegisterPush runs on the UI thread; the background
     * registration reads them afterwards.
     */
    private GoogleCloudMessaging gcm;
    private NotificationHub hub;
    /**
     * Application context captured in onCreate; the registration task uses it to reach the token
     * preferences.
     */
    Context context;



    protected UnityPlayer mUnityPlayer; 

    /**
     * Acquired in onResume and released in onPause, so the screen stays dim-on only while the game
     * is in the foreground.
     */
    PowerManager.WakeLock wl;

    @Override protected void onCreate (Bundle savedInstanceState)
    {
        ShortcutIcon();
        // Window features must be requested before any content is added, which is why this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Passing null stops the native activity from claiming the window surface, so the Unity
        // player's view can render into it.
        getWindow().takeSurface(null);

        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        // The 16-bit pixel format matches the false trueColor8888 flag passed to init below.
        getWindow().setFormat(PixelFormat.RGB_565);
        
        mUnityPlayer = new UnityPlayer(this);
        // Hides the status bar unless the player settings turn "hide_status_bar" off; an absent
        // setting counts as true.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
            getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;
        mUnityPlayer.init(glesMode, trueColor8888);
        
        View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        // Focus on the player view lets key events reach the game.
        playerView.requestFocus();
        
        context = this.getApplicationContext();
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
    	
    	// Shows the Play services error dialog when they are unavailable; cancelling that dialog
    	// finishes the activity.
    	CheckPlayService();
    	    	
    	// Creates mobileAppTracker, which onResume uses right after onCreate.
    	InitMAT();

        
        // Launched from an AdFresca push or promotion carrying a custom URL
        String frescaURL = getIntent().getStringExtra("fresca_uri");
        if (frescaURL != null) {
            Log.d("AdFrescaUnity", "MainActivity.onCreate() with uri");
            // The game object AdFrescaHandler receives the raw URI string through OnCustomURL.
            UnityPlayer.UnitySendMessage("AdFrescaHandler", "OnCustomURL", frescaURL);
        }
        
        Track.start(context, 0, "YOUR_PARTYTRACK_APP_KEY");        
        
        
        
    }
    
	void CheckPlayService()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			
			GooglePlayServicesUtil.getErrorDialog(resultCode, 
				  this, 0, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							UnityPlayerNativeActivity.this.finish();				
						}
			        	}).show();
		}
	}




    // Links with the game's own "wob" scheme are handed to Unity instead of starting an activity
    @Override
    public void startActivity(Intent intent) {
        // Intents without data, or with a scheme other than wob, start normally; only a data URI
        // with scheme wob is diverted to the game.
        boolean isStartActivity = true;
        Uri uri = intent.getData();
        if(uri != null) {
            if(uri.getScheme().equals("wob")) {
                isStartActivity = false;
            }
        }

        if(isStartActivity)
            super.startActivity(intent);
        else {
            Log.v("AdFrescaUnity", "MainActivity.startActivity() : uri = " + uri.toString());
            UnityPlayer.UnitySendMessage("AdFrescaHandler", "OnCustomURL", uri.toString());
        }
    }
    


    @Override protected void onDestroy ()
    {
    	// Unity is shut down before the activity itself is torn down.
    	mUnityPlayer.quit();
        super.onDestroy();

    }
 
    @Override protected void onPause()
    {
        super.onPause();
        // Releases the lock taken in onResume; the pairing keeps the wake lock count balanced.
        wl.release();
        mUnityPlayer.pause();
        
    }
    

    @Override protected void onResume()
    {
        super.onResume();
        // Each resume records the referral source and counts one tracker session.
        mobileAppTracker.setReferralSources(this);
        mobileAppTracker.measureSession();
        wl.acquire();
        mUnityPlayer.resume();
        
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged (newConfig);
    }

    @Override public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged (hasFocus);
        mUnityPlayer.windowFocusChanged (hasFocus);
    }

    @Override public boolean dispatchKeyEvent (KeyEvent event)
    {
        // ACTION_MULTIPLE events carry repeated keys or character strings and go straight to the
        // player; other key events take normal dispatch, which ends in onKeyDown or onKeyUp.
        if (event.getAction () == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent (event);
        return super.dispatchKeyEvent (event);
    }

    @Override public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent (event);
    }

    @Override public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent (event);
    }

    @Override public boolean onTouchEvent (MotionEvent event)
    {
        return mUnityPlayer.injectEvent (event);
    }
    
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
    	return mUnityPlayer.injectEvent(event);
    }
    



	 
	/**
	 * Passes the device id to the tracker when one exists, ignoring any failure such as a missing
	 * permission, then returns the SIM operator code, or an empty string when none is reported.
	 */
	public String GetUsimInfo()
	{
		TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		try{
            if(null != mobileAppTracker)
                mobileAppTracker.setDeviceId(tel.getDeviceId());
        }catch (Exception e)
        {

        }
		String networkOperator = tel.getSimOperator();
		if(networkOperator == null)
			networkOperator = "";
			
		return networkOperator;
	}
	
	public String GetLocaleInfo()
	{
		// Builds "language_COUNTRY" and keeps its last two characters; for English and US, "en_US"
		// gives "US", while with no country, "en" has length 2 and is returned unchanged.
		String LocaleInfo = new Locale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()).toString() ;
		int len = LocaleInfo.length();
		if( len > 2 )
			LocaleInfo = LocaleInfo.substring( len - 2, len );
	    
	    Log.d("Unity", "Locale Info: "+LocaleInfo+"");
	    return LocaleInfo;
	}

	public void PrintLog( String msg ) {
		Log.v("Unity", msg);
	}

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, leaving pi
     * null so the result is false.
     */
    public boolean IsExistPackage ( String packageName )
    {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(packageName, 0);
        } catch ( NameNotFoundException e ) {
            e.printStackTrace();
        }

        return pi != null ;
    }

    public String GetBundleIdentifier ()
    {
        return getPackageName();
    }

    /**
     * Returns the versionName of this app, or null when the lookup fails.
     */
    public String GetBundleVersion ()
    {
        String version = null;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        }  catch ( NameNotFoundException e ) {
            e.printStackTrace();
        }
        return version;
    }
    
    
    private void ShortcutIcon()
    {
    }
    
	/**
	 * Reports whether an su binary can be launched, through IsValid.
	 */
	public boolean IsRoot() {
		return IsValid();
	}

	public void OnLog(String msg) {
	}

	public int SendPacket(byte[] buffer) {
		return 0;
	}

	public String GetCookie() {
		return "";
	}
    
	// True when an "su" binary can be executed
	public boolean IsValid() {
		boolean isVal = true;
		
		try {
			// exec throws when no su binary can be started; a process that does start is destroyed
			// at once, so only the launch is tested.
			Runtime.getRuntime().exec("su").destroy();
		}catch (Exception e) {
			isVal = false;
		}
		
		return isVal;
	}
	
	
	/**
	 * Blocking warning whose OK button dismisses it and ends the whole process with
	 * System.exit(0).
	 */
	private void AlertXCode(){
		
		new AlertDialog.Builder(this).setTitle("Warning").setMessage("This illegal program has been detected.") 
		        .setPositiveButton("OK",new DialogInterface.OnClickListener(){ 
		      
		            public void onClick(DialogInterface dialog, int which) { 
	                   dialog.dismiss();
		               System.exit(0);
		            } 
		        }).show(); 
	}
	
	public void OnHackDetected(int code, String info) {
		
		// Dialogs must be built on the UI thread, and this method may be called from the game's
		// thread.
		runOnUiThread (new Runnable () {
			
			@Override
			public void run() {
				
				AlertXCode();
		    } 
		});
	}
	
	
	
	private SharedPreferences getGCMPreferences(Context context) {
	    // All push token data lives in the private preferences file "PushToken".
	    return getSharedPreferences("PushToken", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns versionCode and turns a failed lookup of this app's own package into a
	 * RuntimeException.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}	
	
	// Stored token is only reused while the app version is unchanged
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    Log.v("gcm", "Get registrationID: " + registrationId);
	    if(TextUtils.isEmpty(registrationId)) {
	    	Log.v("gcm", "get will new token");
	        return "";
	    }
		// Integer.MIN_VALUE is the default, so a token saved without a version is treated as
		// stale; for example, a stored version 12 against a current 13 returns "" and forces a new
		// registration.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	    	Log.v("gcm", "App version changed.");
	    	return "";
	    }
	    return registrationId;
	} 	

	
	/**
	 * Runs on the UI thread, wiring the notification handler, GCM client and hub before starting
	 * the background registration; any exception stops registration without telling the game.
	 */
	public void SendRegisterPush(final String HubName, final String ConnectionString, final String Tag)
	{
		runOnUiThread (new Runnable ()
		{
			@Override
			public void run() { 
				try{
					// GlobalPushHandler becomes the class that receives notifications for
					// SENDER_ID.
					NotificationsManager.handleNotifications(UnityPlayerNativeActivity.this, SENDER_ID, GlobalPushHandler.class);
					gcm = GoogleCloudMessaging.getInstance(UnityPlayerNativeActivity.this);
					hub = new NotificationHub(HubName, ConnectionString, UnityPlayerNativeActivity.this);
					registerWithNotificationHubs(Tag);
				}catch (Exception e)
				{

				}
			 } 
		});
	}
	private void registerWithNotificationHubs(final String Tag){
 	   // gcm.register and hub.register are network calls, so they run in a background task rather
 	   // than on the UI thread.
 	   new AsyncTask() {
		    @Override
		    protected Object doInBackground(Object... params) {
		        try {
		        	String[] tags = {Tag};
		        	String regid = getRegistrationId(context);

		            // A cached token is reused; an empty one, whether missing or from an older app
		            // version, triggers a fresh GCM registration.
		            if(TextUtils.isEmpty(regid))
			        {
		        		regid = gcm.register(SENDER_ID);
			        }
		          	// Stores the token again on every run with the current app version, refreshing
		          	// the version check used by getRegistrationId.
		          	storeRegistrationId(context, regid);

		          	// AdFresca receives the same token so its own pushes reach this device.
		          	AdFresca.handlePushRegistration(regid);
		          	
		            // The device is registered with the hub under the single tag supplied by the
		            // game.
		            hub.register(regid, tags);
		        }
		        catch(Exception e) {
		            // Any failure is returned as the task result instead of being thrown.
		            return e;
		        }
		        return null;
		    }
	}.execute(null, null, null);
	}
	
	
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit writes synchronously, which is acceptable because this runs on the background
	    // thread.
	    editor.commit();
	} 		
	
	
	
	/**
	 * Shared tracker instance, replaced by getInstance() in the MAT methods and read from the UI
	 * thread, the advertising id thread and the purchase listener.
	 */
	public MobileAppTracker mobileAppTracker = null;
	
     void InitMAT() {
        
    	try{
	         MobileAppTracker.init(getApplicationContext(), "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
	         mobileAppTracker = MobileAppTracker.getInstance();
    	}catch (Exception e)
		{

		}
	     
	     // Advertising id lookup blocks, so it runs off the UI thread; falls back to the Android id
	     new Thread(new Runnable() {
				
	    	 @Override
	    	 public void run() {
	    		 try {
	    			 // getAdvertisingIdInfo blocks, and any failure falls back to the Android id
	    			 // in the catch block.
	    			 AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
	    			 mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
	    		 }
	    		 catch(Exception e)
	    		 {
	    			 mobileAppTracker.setAndroidId(
	    					 Secure.getString(getContentResolver(), Secure.ANDROID_ID));
	    		 }
	    	 }
	     }).start();      
     }

     /**
      * Runs on the UI thread; a non-empty bExistInstall marks the user as existing before the
      * login event is measured.
      */
     public void MATLogin(final String userId, final String userName, final String facebookUserId, final String bExistInstall) {
    
     Runnable action = new Runnable() {
    	 public void run() {
    		try{
	 	    	if( !TextUtils.isEmpty(bExistInstall) )
	 	    	{
	 	    		mobileAppTracker.setExistingUser(true);
	 	    	}
	 	    	
		        // Re-fetches the singleton, so the field always points at the library's current
		        // instance.
		        mobileAppTracker = MobileAppTracker.getInstance();
		        mobileAppTracker.setUserName(userName);
		        mobileAppTracker.setUserId(userId);
		        
		        if( !TextUtils.isEmpty(facebookUserId) )
		        	mobileAppTracker.setFacebookUserId(facebookUserId);
		        
		        mobileAppTracker.measureAction("login");
    		}catch (Exception e)
    		{

    		}
         }
     };
     this.runOnUiThread(action);
 }
     
     public void MATEventAttribute(final String userId, final String facebookUserId, final String eventName, final String level)
     {

    	Runnable action = new Runnable() {
			public void run() {
				try{
					// level must be a decimal integer such as "12"; a non-numeric value throws
					// here, is caught, and no level event is sent.
					int iLevel = Integer.parseInt(level);
					mobileAppTracker = MobileAppTracker.getInstance();
					mobileAppTracker.setUserId(userId);
					
					if( !TextUtils.isEmpty(facebookUserId) )
			        	mobileAppTracker.setFacebookUserId(facebookUserId);
					
					mobileAppTracker.setEventLevel(iLevel);
				    

			        mobileAppTracker.measureAction("level_achieved");
				}catch (Exception e)
				{
				    	 
				}
		}
	};
	this.runOnUiThread(action);    
    	 
     }
     
     public void MATCompleteTutorial(final String userId, final String facebookUserId)
     {

    	Runnable action = new Runnable() {
			public void run() {
				try{
					mobileAppTracker = MobileAppTracker.getInstance();
					mobileAppTracker.setUserId(userId);
					
					if( !TextUtils.isEmpty(facebookUserId) )
			        	mobileAppTracker.setFacebookUserId(facebookUserId);
					
				    mobileAppTracker.measureAction("tutorial_complete");
				}catch (Exception e)
				{
				    	 
				}
			}
		};
		this.runOnUiThread(action);    
    	 
     }

        
     public void SetEvent_PartyTrack(final String EventID)
     {
    	 // EventID must be a decimal integer string, otherwise NumberFormatException reaches the
    	 // caller.
    	 Track.event(Integer.parseInt(EventID));
     }

        
     public void SetOptionalParam_PartyTrack(final String param, final String value)
     {
    	 Track.setOptionalparam(param, value);
     }

     
    /**
     * Null until InitIabHelper runs, and every billing call goes through it.
     */
    IabHelper mHelper;
    
    /**
     * Filled with product ids during billing setup and cleared once their prices are cached.
     */
    List<String> SkuList = new ArrayList<String>();
 	/**
 	 * Store price and currency code keyed by product id, read when a purchase is reported.
 	 */
 	Map<String, Float> PriceMap = new HashMap<String, Float>();
 	Map<String, String> CurrencyMap = new HashMap<String, String>();

	// Caches store prices and currencies, then consumes any owned purchases
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		    
	
			if (result.isFailure()) {
	        	Log.v("UnityIAB", "Failed mGotInventoryListener");

			} else {
			
				if (SkuList.size() > 0) {
					for (int index = 0; index < SkuList.size(); ++index) {
						String packName = SkuList.get(index);
						SkuDetails infoSku = inv.getSkuDetails(packName);
						
						if (infoSku != null) {
				        	// Turns the store's formatted price into a number, for example "$4.99"
				        	// into 4.99, via the locale search in getCurrencyLocale.
				        	Number nPrice = parsePrice(infoSku.getPrice());
				        	
				        	PriceMap.put(packName, nPrice.floatValue());

				        	CurrencyMap.put(packName, infoSku.getCurrency());
				        }				
					}
		
					SkuList.clear();
				}
			
			
				
				// Kept in the purchases field so TryConsumeAsync can report these purchases to the
				// game later.
				purchases = inv.getAllPurchases();
				if(purchases.size() > 0){
					// Consuming every owned item lets the same products be bought again.
					mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
				}
				else{
					Log.v("Unity", "Empty Purchases");
				}
			}
		}	
	};
	
	List<Purchase> purchases;
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = 
			new IabHelper.OnConsumeMultiFinishedListener() {
		// Reports nothing; the game learns of these purchases through TryConsumeAsync, which reads
		// the saved list.
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
		}
	};
	
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {


			// On failure the game receives the error text through OnFailedPurchase, and any
			// pending AdFresca promotion purchase is cancelled.
			if (result.isFailure()) {
				FailedPurchase(result.mMessage);
				
				AdFresca.getInstance(UnityPlayerNativeActivity.this).cancelPromotionPurchase();

				
			} else {
				// Consumes first so the item can be bought again; the game is told through
				// mConsumeFinishedListener once that finishes.
				mHelper.consumeAsync(info, mConsumeFinishedListener);
				Log.v("UnityIAB", "onIabPurchaseFinished()");
				
				
				// Prefer the store's price; fall back to the built-in USD price table
				String itemId = info.getSku();
		        String currency = "USD";
		        float price = 0.0f;
				// Example: if "crystal_03" was not cached from the store, the report uses USD and
				// 15.99 from getLocalPurchasePrice.
				if(PriceMap.containsKey(itemId) && CurrencyMap.containsKey(itemId)) {
		        	currency = CurrencyMap.get(itemId);
		        	price = PriceMap.get(itemId);
		        }
		        else {
		        	price = getLocalPurchasePrice(itemId);
		        }
		        
				// The iOS product id is sent as the item id, giving AdFresca the same id the iOS
				// build reports.
				String IOSItemID = getIOSPurchaseID(itemId);

		        // getPurchaseTime is in milliseconds since the epoch, which Date takes directly.
		        Date purchaseDate = new Date(info.getPurchaseTime());		           
		        
		        String orderId = info.getOrderId();
		        String receiptData = info.getOriginalJson();
		        String signature = info.getSignature();
		        AFPurchase hardPurchase = new AFPurchase.Builder(AFPurchase.Type.HARD_ITEM)
		        		.setItemName(itemId).setItemId(IOSItemID).setCurrencyCode(currency)
		        		.setPrice(price).setPurchaseDate(purchaseDate)
		        		.setReceipt(orderId, receiptData, signature)
		        		.build();
		        
		        AdFresca.getInstance(UnityPlayerNativeActivity.this).logPurchase(hardPurchase);
		        if (mobileAppTracker != null) {
		            // Reports the same price, currency and receipt to the tracker when it exists.
		            mobileAppTracker.measureAction("purchase", null, price, currency, orderId, receiptData, signature);
		        }
		        
		        // PartyTrack records each purchase as a quantity of 1.
		        Track.payment(itemId, price, currency, 1);
			}						
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override 
        public void onConsumeFinished(Purchase purchase,  
IabResult result) {
			 // Only a successful consume notifies the game; a failed one sends nothing.
			 if (result.isSuccess()) {  
				 CompletedConsume(purchase);
			}  
		  }
		};
		
		/**
		 * Runs on the UI thread, builds the helper with the given key, and on setup completion
		 * queries store details for the fixed product list.
		 */
		public void InitIabHelper (String secretKey) {

			final String secretKey2 = secretKey;
			
			runOnUiThread (new Runnable () {
				
				@Override
				public void run() {
					try {
						mHelper = new IabHelper(UnityPlayerNativeActivity.this, secretKey2);
							
						mHelper.enableDebugLogging(true);

						mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						   public void onIabSetupFinished(IabResult result) {
							   if (!result.isSuccess()) {
									Log.v("UnityIAB", "Failed onIabSetupFinished");

								}
							   
							   // Clearing first keeps repeated setups from adding duplicate ids.
							   SkuList.clear();
							   SkuList.add("crystal_01");
							       SkuList.add("crystal_02");
							       SkuList.add("crystal_03");
							       SkuList.add("crystal_04");
							       SkuList.add("crystal_05");
							       SkuList.add("crystal_06");
							   
							       SkuList.add("package_01");
							       SkuList.add("package_02");
							       SkuList.add("package_03");
							   
							       SkuList.add("monthly");

							   
								// Requests the product details for every id in SkuList;
								// mGotInventoryListener caches their prices and consumes owned
								// items.
								mHelper.queryInventoryAsync(true, SkuList, mGotInventoryListener);
								Log.v("UnityIAB", "Success onIabSetupFinished");
						   	}
						});
					}
					catch(Exception e) {
						Log.v("UnityIAB", "Failed onIabSetupFinished Exception");
					}
					
				}
			});
		}
		
		/**
		 * Consumes nothing itself: it sends OnConsumeFinished once for each saved purchase, for
		 * example twice for two, or once with an empty string when none are saved.
		 */
		public void TryConsumeAsync () {
			Log.v("Unity", "TryConsumeAsync");
			if (purchases != null && purchases.size() > 0) {
				for (int i = 0; i < purchases.size(); ++i) {
					CompletedConsume(purchases.get(i));
				}
			}
			else {
				CompletedConsume(null);
			}
		}
		
		 /**
		  * Uses the first locale able to parse the string, and returns null when parsing fails.
		  */
		 private Number parsePrice(String priceFromGoogle) { 
			 Locale currencyLocale = getCurrencyLocale(priceFromGoogle); 
			 NumberFormat numberFormat = NumberFormat.getCurrencyInstance(currencyLocale); 
			 try { 
				 return numberFormat.parse(priceFromGoogle); 
			 } catch (Exception e) {
			 }
			 return null; 
		 } 
		  
		 // First available locale whose currency format can parse the price string
		 private Locale getCurrencyLocale(String price) { 
			 Locale[] locales = Locale.getAvailableLocales(); 
			 // Tries every installed locale in order, so its cost grows with the locale count.
			 for (Locale locale : locales) { 
				 NumberFormat format = 
NumberFormat.getCurrencyInstance(locale); 
				 try { 
					 format.parse(price); 
					 return locale; 
				 } catch (Exception e) { } 
			 } 
			 return null; 

		 } 
		 
	/**
	 * RequestCode is parsed to an int and comes back in onActivityResult, where the helper matches
	 * it; DeveloperPayload is passed through unchanged.
	 */
	public void RequestPurchase(String ProductID, String RequestCode, String DeveloperPayload) {		
		
		mHelper.launchPurchaseFlow(this, ProductID, Integer.parseInt(RequestCode), mPurchaseFinishedListener,
				DeveloperPayload);
	}
	
	
	/**
	 * USD fallback prices by product id, with 0.0 for unknown ids; package_04 and package_05
	 * appear here but not in the queried list, so their prices come only from this table.
	 */
	float getLocalPurchasePrice(String AOS) {
		float fCashChargePrice = 0.0f;
		if( TextUtils.equals(AOS, "crystal_01") )
			fCashChargePrice = 0.99f;
		else if( TextUtils.equals(AOS, "crystal_02") )
			fCashChargePrice = 4.99f;
		else if( TextUtils.equals(AOS, "crystal_03") )
			fCashChargePrice = 15.99f;							
		else if( TextUtils.equals(AOS, "crystal_04") )
			fCashChargePrice = 31.99f;
		else if( TextUtils.equals(AOS, "crystal_05") )
			fCashChargePrice = 49.99f;
		else if( TextUtils.equals(AOS, "crystal_06") )
			fCashChargePrice = 94.99f;
		else if( TextUtils.equals(AOS, "package_01") )
			fCashChargePrice = 0.99f;
		else if( TextUtils.equals(AOS, "package_02") )
			fCashChargePrice = 9.99f;
		else if( TextUtils.equals(AOS, "package_03") )
			fCashChargePrice = 15.99f;							
		else if( TextUtils.equals(AOS, "package_04") )
			fCashChargePrice = 31.99f;
		else if( TextUtils.equals(AOS, "package_05") )
			fCashChargePrice = 99.99f;
		else if( TextUtils.equals(AOS, "monthly") )
			fCashChargePrice = 2.99f;
		else
			fCashChargePrice = 0.0f;
		
		return fCashChargePrice;		
	}
	
	/**
	 * Maps a product id to its iOS counterpart, with "monthly" mapped to the gem bonus pack and ""
	 * for unknown ids.
	 */
	String getIOSPurchaseID(String AOS) {
		if( TextUtils.equals(AOS, "crystal_01") )
			return "com.ixterio.global.wrathofbelial.crystal01";
		else if( TextUtils.equals(AOS, "crystal_02") )
			return "com.ixterio.global.wrathofbelial.crystal02";
		else if( TextUtils.equals(AOS, "crystal_03") )
			return "com.ixterio.global.wrathofbelial.crystal03";							
		else if( TextUtils.equals(AOS, "crystal_04") )
			return "com.ixterio.global.wrathofbelial.crystal04";
		else if( TextUtils.equals(AOS, "crystal_05") )
			return "com.ixterio.global.wrathofbelial.crystal05";
		else if( TextUtils.equals(AOS, "crystal_06") )
			return "com.ixterio.global.wrathofbelial.crystal06";
		else if( TextUtils.equals(AOS, "package_01") )
			return "com.ixterio.global.wrathofbelial.package_01";
		else if( TextUtils.equals(AOS, "package_02") )
			return "com.ixterio.global.wrathofbelial.package_02";
		else if( TextUtils.equals(AOS, "package_03") )
			return "com.ixterio.global.wrathofbelial.package_03";
		else if( TextUtils.equals(AOS, "package_04") )
			return "com.ixterio.global.wrathofbelial.package_04";
		else if( TextUtils.equals(AOS, "package_05") )
			return "com.ixterio.global.wrathofbelial.package_05";
		else if( TextUtils.equals(AOS, "monthly") )
			return "com.ixterio.global.wrathofbelial.gembonuspack";
		else
			return "";			
	}
	
	void FailedPurchase(String errMsg) {
		// The game object InAppBillingHandler_IAB receives the message through OnFailedPurchase.
		UnityPlayer.UnitySendMessage("InAppBillingHandler_IAB", "OnFailedPurchase", errMsg);
	}
	
	void CompletedConsume(Purchase info) {
		// An empty string tells the game no purchase was attached, as when TryConsumeAsync finds
		// none.
		String jsonLabel = "";
		if(info != null) {
			jsonLabel = info.mOriginalJson;
		}
		
		UnityPlayer.UnitySendMessage("InAppBillingHandler_IAB", "OnConsumeFinished", jsonLabel);
	}	 
		 

		 @Override
		 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 	Log.d("UnityIAB", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		     // The billing helper sees the result first; only results it does not handle, or any
		     // result before InitIabHelper has run, go to the default handling.
		     if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) 
		     {
		 		Log.d("UnityIAB", "onActivityResult handled by IABUtil." );
		     } else {
		     	super.onActivityResult (requestCode, resultCode, data);
		     }
		 }
}
