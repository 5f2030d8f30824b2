package com.jaldeno.ut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class About extends Activity {
    private ImageView mBtnLogo = null;
    private ImageView mBtnCatalog = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        PackageInfo info;
        try {
			info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returning here skips the labels and hookUI, so neither image gets a click handler.
			return;
		}
        mBtnLogo = (ImageView)findViewById(R.id.Logo);
        mBtnCatalog = (ImageView)findViewById(R.id.Catalog);
        
        TextView appNameView = (TextView)findViewById(R.id.lblAppName);
		if (appNameView != null) {
			String strAbout = getResources().getString(R.string.jaldeno) + " " + getResources().getString(R.string.app_name_ut);
			strAbout = strAbout + " v" + info.versionName;
			appNameView.setText(strAbout);
		}
		TextView copyrightView = (TextView)findViewById(R.id.lblCopyright);
		if (copyrightView != null) {
			// Each link type is added only when a matching handler exists. If neither check
			// passes, mask stays 0 and addLinks links nothing.
			int mask = 0;
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Defines.support_email, null));
			if(Utility.isIntentAvailable(getApplicationContext(), emailIntent))
				mask |= Linkify.EMAIL_ADDRESSES;
			if(Utility.isIntentAvailable(getApplicationContext(), Intent.ACTION_VIEW))
				mask |= Linkify.WEB_URLS;

			Linkify.addLinks(copyrightView,  mask);
			copyrightView.setLinksClickable(true);
		}
		hookUI();
    }
    
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @SuppressLint("NewApi")
	private void hookUI(){
    	mBtnLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent market_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                About.this.startActivity(market_intent);
            }
        });

    	mBtnCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    	        // Passes the catalog's package name, activity name and store page to
    	        // Utility.call_app.
    	        Utility.call_app(v.getContext(), Defines.catalog_class, Defines.catalog_activity, Defines.catalog_url);
            }
        });
    }  
}
