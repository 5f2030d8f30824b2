/*
 * Shows an upgrade screen and runs an in-app purchase of a premium SKU through OpenIAB. onCreate
 * reads a direct-purchase flag; without it, hookUI draws the screen in one of two color schemes
 * picked from Defines.m_lite_protection, and with it no layout is shown. For market builds whose
 * package ends in ".lite", onCreate then sets up billing and queries inventory to refresh the
 * stored lite flag. In direct mode it also launches the purchase flow at once. Purchase results
 * come back through onActivityResult to the helper, and the listeners write the outcome both to
 * shared preferences and to Defines.m_lite_protection.
 */
package com.jaldeno.ut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Calendar;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class UpdateApp extends Activity
{
	static final String TAG = UpdateApp.class.getSimpleName();

	// SKU for the premium upgrade
	static final String SKU_PREMIUM = "premium_version";
	// request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	/**
	 * Stays null unless onCreate reaches billing setup, and onDestroy disposes it and sets it back
	 * to null.
	 */
	private OpenIabHelper mHelper = null;
	
	/**
	 * Holds resource IDs, not resolved colors: color1 styles the background and first buttons, and
	 * color2 the purchase buttons. m_app_title is a format string resource that takes the language
	 * count. hookUI resolves them with getColor and getString.
	 */
	private static class ColorScheme
	{
		public final int m_color1_start;
		public final int m_color1_end;
		public final int m_color1_font;
		public final int m_color2_start;
		public final int m_color2_end;
		public final int m_color2_font;
		public final int m_app_title;
		
		ColorScheme(int color1_start, 
				    int color1_end,
				    int color1_font, 
				    int color2_start, 
				    int color2_end, 
				    int color2_font,
				    int app_title)
		{
			m_color1_start = color1_start;
			m_color1_end = color1_end;
			m_color1_font = color1_font;
			m_color2_start = color2_start;
			m_color2_end = color2_end;
			m_color2_font = color2_font;
			m_app_title = app_title;
		}
	}
	
	/**
	 * Indexed by hookUI: entry 0 when lite protection is off, entry 1 when it is on.
	 */
	private final static ColorScheme[] m_schemes = 
	{
		new ColorScheme(
				R.color.bkg_purple_start,
				R.color.bkg_purple_end,
				R.color.bkg_purple_font,

				R.color.bkg_yellow_start, 
				R.color.bkg_yellow_end, 
				R.color.bkg_yellow_font,
				R.string.StartMLVoice
		),
		
		new ColorScheme(
				R.color.bkg_pink_start,
				R.color.bkg_pink_end,
				R.color.bkg_pink_font,

				R.color.bkg_purple_start, 
				R.color.bkg_purple_end, 
				R.color.bkg_purple_font,
				R.string.StartMLLite
		)
	};	
	
	/**
	 * Days added to the current date by getNextTime.
	 */
	public static final int DELAY_DAYS = 45;
    
    public static final String NEXT_SHOW_DATE = "NEXT_SHOW_DATE";
       
    /**
     * Runs once when the class loads, so the SKU mapping for the Google Play store exists before
     * onCreate builds any OpenIabHelper.
     */
    static
    {
    	OpenIabHelper.mapSku(SKU_PREMIUM, "com.google.play", "premium_version");
    }
    
    /**
     * Set only in onCreate, from the intent extra named by paramDirectPurchase. When true, the
     * activity shows no layout and skips hookUI on configuration changes. It also buys as soon as
     * inventory is known and closes after any purchase result.
     */
    private boolean m_bDirectPurchase = false;
    public final static String paramDirectPurchase = "direct_purchase";
	
	/**
	 * With no billing helper the method returns at once; otherwise the helper gets first claim on
	 * the result, and only unclaimed results reach the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mHelper == null) 
			return;
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// not handled by the billing helper
			super.onActivityResult(requestCode, resultCode, data);			
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			// The wait screen is removed first, whatever the outcome.
			setWaitScreen(false);
			
			boolean bSuccess = false;
			
			// The failure check comes first, so purchase is only read on a successful result. Only
			// the premium SKU clears the lite flag.
			if (!result.isFailure() && purchase.getSku().equals(SKU_PREMIUM))
			{
				Log.d(TAG, "Purchase successfull.");				
				saveLiteState(false);
				bSuccess = true;
			}
			
			// In direct mode the activity closes on success or failure, since it has no screen of
			// its own. From the normal screen it closes only after a successful purchase.
			if (m_bDirectPurchase || bSuccess)
				finish();
		}
	};
	
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
        	setWaitScreen(false);
			
			// A failed query leaves the stored lite flag as it was, and in direct mode no purchase
			// flow starts.
			if (result.isFailure()) 
			{
				complain("Failed to query inventory: " + result);
		        return;
		    }
			else
	        {
				Log.d(TAG, "Query inventory was successful.");
				Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
				// The lite flag becomes true exactly when the inventory holds no premium purchase,
				// so an earlier purchase found here also clears it.
				saveLiteState(premiumPurchase == null); 

				// The purchase starts only after the inventory result arrives, which means setup
				// has already succeeded.
				if (m_bDirectPurchase)
					goToUpgrade();
	        }       
        }
    };
    
    private ProgressDialog progressDialog = null;
    
    /**
     * True shows a "Loading..." progress dialog and keeps it in progressDialog; false dismisses it
     * if present. Exceptions from dismiss are swallowed, and the field is then left set.
     */
    void setWaitScreen(boolean set)
    {
        if (set) 
        {
        	progressDialog = ProgressDialog.show(this, null, "Loading...", true);
        }
        else 
        {
            if (progressDialog != null) 
            {
            	try
            	{
            		progressDialog.dismiss(); 
            		progressDialog = null;
            	} 
            	catch (Exception e)
            	{
            	}
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Extras are optional: a missing bundle, a missing key or a read that throws all leave
        // direct mode off.
        Bundle params = getIntent().getExtras();
        if (params != null)
        {
        	try
        	{
	        	if (params.containsKey(paramDirectPurchase))
	        	{
	        		if (params.getBoolean(paramDirectPurchase, false))
	        			m_bDirectPurchase = true;
	        	}
        	}
        	catch(Exception e)
        	{	        			
        		e.printStackTrace();
        	}
        }            
    	
    	// Normal mode builds the screen; direct mode skips the layout entirely and goes straight
    	// to the billing check below.
    	if (!m_bDirectPurchase)
    	{
			Window w = getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
			
	        setContentView(R.layout.update_app);	        
	        
			// With lite protection off there is nothing to buy, so the screen is drawn and billing
			// is never set up.
			if (!Defines.m_lite_protection)
			{
				hookUI();
				return;
			}
	        // The stored flag is loaded before hookUI because the color scheme and the in-app
	        // button's visibility depend on it.
	        loadLiteState();
	        hookUI();
    	}

        // Billing runs only for market-protected builds whose package name ends with .lite;
        // otherwise onCreate ends here.
        if (Defines.m_protection != Defines.ProtectionType.MARKET || !getApplicationContext().getPackageName().endsWith(".lite")) 
        	return;

        try
        {
	        mHelper = new OpenIabHelper(this, License.storeKeys);
			Log.d(TAG, "Starting setup.");
			// The wait screen stays up through setup and the inventory query, and each listener
			// dismisses it.
			setWaitScreen(true);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					// On setup failure the error is only logged and the dialog removed; inventory
					// is not queried.
					if (!result.isSuccess()) 
					{
						complain("Problem setting up in-app billing: " + result);
						setWaitScreen(false);
						return;
					}
					Log.d(TAG, "Setup successful. Querying inventory.");
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
        } 
        catch (IllegalStateException e)
        {
        	// If setup throws IllegalStateException, the wait screen is dropped, and direct mode
        	// closes since nothing further would happen.
        	setWaitScreen(false);
	        if(m_bDirectPurchase)
	        	finish();
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Once mHelper is null, onActivityResult ignores any later result.
        if (mHelper != null) 
        {
        	mHelper.dispose();
        	mHelper = null;
        }
    }    

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	// Colors and texts are reapplied after a configuration change, except in direct mode where
    	// no layout exists.
    	if (!m_bDirectPurchase)
    		hookUI();
    }
    
	private void goToUpgrade()
	{
		// The dialog is dismissed by mPurchaseFinishedListener, or by the catch below if launching
		// throws.
		setWaitScreen(true);
		try
		{
			Log.d(TAG, "Launching purchase flow.");
			String payload = "";
			// RC_REQUEST lets the helper recognise and claim the matching onActivityResult call.
			mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
				mPurchaseFinishedListener, payload);
		}
		catch (Exception e)
		{
	        Log.e(TAG, "Failed to launch purchase flow because: " + e.getMessage()); 
	        setWaitScreen(false);
		}
	}    

	@SuppressLint("CutPasteId")
	private void hookUI()
    {
        Resources res = getResources();
        // Scheme 1 when lite protection is on, scheme 0 when it is off.
        int scheme_id = Defines.m_lite_protection ? 1 : 0; 

        eLang lng = eLang.fromInt(Defines.m_def_lng1);
        String srcStr = lng.abbr3;
        // The language count stands in the label where a target language would go.
        String trgStr = Integer.toString(Defines.m_num_langs);
        
        GradientDrawable gd1;
        GradientDrawable gd2;
        GradientDrawable gd3;
        
        // The background is a top-to-bottom gradient of the scheme's first colors, with square
        // corners.
        gd1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                                  new int[] 
                                  {
                                		  res.getColor(m_schemes[scheme_id].m_color1_start),
                                		  res.getColor(m_schemes[scheme_id].m_color1_end)
                                  });
        gd1.setCornerRadius(0f);
        
        View layout = this.findViewById(R.id.screen_main);
        layout.setBackgroundDrawable(gd1);
        
        // The same two colors as the background in reverse order, with rounded corners, so the
        // first buttons stand out from the background.
        gd2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                new int[] 
                {
              		  res.getColor(m_schemes[scheme_id].m_color1_end),
              		  res.getColor(m_schemes[scheme_id].m_color1_start)
                });
        gd2.setCornerRadius(32f);
        
        Button btn0 = (Button) findViewById(R.id.btn_lang_pair);        
        btn0.setBackgroundDrawable(gd2);
        btn0.setTextColor(res.getColor(m_schemes[scheme_id].m_color1_font));
        // For example, with 12 languages the label is the default language's three-letter
        // abbreviation followed by -12.
        btn0.setText(String.format("%s-%s", srcStr, trgStr));
        
        gd3 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                new int[] 
                {
              		  res.getColor(m_schemes[scheme_id].m_color2_start),
              		  res.getColor(m_schemes[scheme_id].m_color2_end)
                });

	    gd3.setCornerRadius(32f);

	    Button btn_lite = (Button) findViewById(R.id.btn_start_lite);        
	    btn_lite.setBackgroundDrawable(gd2);
	    btn_lite.setTextColor(res.getColor(m_schemes[scheme_id].m_color1_font));
	    // The title resource is a format string filled in with the language count.
	    btn_lite.setText(String.format(res.getString(m_schemes[scheme_id].m_app_title), Defines.m_num_langs));
	    btn_lite.setOnClickListener(new View.OnClickListener()
	    {
	       public void onClick(View v)
	       {
	    	   // Choosing the lite app only closes this screen.
	    	   finish();
	       }
	    });
	    
        Button btn_inapp = (Button) findViewById(R.id.btn_inapp);        
        // The in-app purchase button appears only while lite protection is on; otherwise it is
        // removed from the layout.
        if (Defines.m_lite_protection)
        {
	        btn_inapp.setBackgroundDrawable(gd3);
	        btn_inapp.setTextColor(res.getColor(m_schemes[scheme_id].m_color2_font));
	        btn_inapp.setText(res.getString(R.string.GetFullVersion));
	        btn_inapp.setOnClickListener(new View.OnClickListener() 
	        {
				public void onClick(View v) 
				{
					goToUpgrade();
				}
			});
        }
        else
        	btn_inapp.setVisibility(View.GONE);
        
        Button btn_buy_full = (Button) findViewById(R.id.btn_buy_full);
        btn_buy_full.setBackgroundDrawable(gd3);
        btn_buy_full.setTextColor(res.getColor(m_schemes[scheme_id].m_color2_font));
        btn_buy_full.setText(res.getString(R.string.GetFullPaidVersion, Defines.m_num_langs));
        btn_buy_full.setOnClickListener(new View.OnClickListener()
        {			
			public void onClick(View v)
			{
				// Launches the full app if it can be started, otherwise opens its URL; see
				// Utility.call_app.
				Utility.call_app(
					v.getContext(),
					Defines.fullapp_class,
					Defines.fullapp_activity,
					Defines.fullapp_url
				);
			}
		});

        
    }
	
    @Override
    public void onBackPressed()
    {
    	// Back sends the whole task to the background instead of finishing this activity.
    	moveTaskToBack(true);
    }
    
    /**
     * Returns epoch milliseconds DELAY_DAYS days from now. With 45, a call on the first of a month
     * returns the same time of day 45 calendar days later, with month rollover handled by
     * Calendar.
     */
    public static long getNextTime()
    {
    	Calendar c1 = Calendar.getInstance();
    	c1.add(Calendar.DAY_OF_MONTH, DELAY_DAYS);
        return c1.getTime().getTime();
    }	
    
    /**
     * Persists the lite flag with commit, which writes before returning. It then mirrors the flag
     * into Defines.m_lite_protection so the rest of the app sees it without reloading. The file
     * and key match those read by loadLiteState.
     */
    public void saveLiteState(boolean val)
    {
    	SharedPreferences pref = this.getSharedPreferences("preferences", MODE_PRIVATE);    			    	
    	SharedPreferences.Editor spe = pref.edit();
    	spe.putBoolean("pref_x", val);
    	spe.commit();
    	
    	Defines.m_lite_protection = val;
    }
    
    private final String LITE_PREF = "pref_x";
    
    /**
     * A missing key reads as true, so a fresh install counts as lite until an inventory query or
     * purchase clears the flag.
     */
    public void loadLiteState()
    {
    	SharedPreferences pref = this.getSharedPreferences("preferences", MODE_PRIVATE);
    	Defines.m_lite_protection = pref.getBoolean(LITE_PREF, true);    		
    }
    
    /**
     * Only logs; nothing is shown to the user.
     */
    void complain(String message)
    {
        Log.e(TAG, "Error: " + message);
    }
    
    /**
     * Builds and shows a dialog with the message and one OK button that only closes it.
     */
    void alertD(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }            
}
