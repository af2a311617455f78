/*
 * Shows a warning screen whose title, message and buttons depend on the first condition onCreate
 * finds. In order, these are free usage past its byte ceiling without a subscription, usage past
 * the user's chosen limit, a subscriber with fewer than 20 cached stations, or else no internet. A
 * seek bar lets the user set that limit in MB, stored in the "dataLimit" preference. The retry
 * buttons call checkConnection, which swaps the buttons for a spinner, checks billing readiness
 * and then the network after a delay, and finishes the activity once both hold.
 */
package com.tortetor.vox;

import voxresources.ResourceIds;
import voxresources.LayoutIds;

import app.resources.ids.ColorRes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortetor.billing.BillingManager;
import com.tortetor.billing.BillingManager.BillingState;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.ui.LocalizedLabel;
import com.tortetor.utils.TorteTor;

import java.text.DecimalFormatSymbols;

public class InternetWarningActivity extends Activity
{
	LocalizedLabel titleLabel = null;
	LocalizedLabel messageLabel = null;
	Button secondaryButton = null;
	Button primaryButton = null;
	ProgressBar progressBar = null;
	View optionsView = null;
	
	/**
	 * Each of these small handlers is bound to one button in onCreate: three just finish this
	 * screen, exitApplication also finishes the activities below it with the same affinity, and
	 * the two retry handlers run checkConnection.
	 */
	private void openOfflinePopup(View view)
	{
		this.openPurchasePopup();
	}
	
	private void closeActivity(View view)
	{
		this.finish();
	}
	
	private void closeWarningDialog(View view)
	{
		this.finish();
	}
	
	private void exitApplication(View view)
	{
		this.finishAffinity();
	}
	
	private void retryConnection(View view)
	{
		this.checkConnection();
	}
	
	private void dismissInternetWarning(View view)
	{
		this.finish();
	}
	
	private void retryFromDismiss(View view)
	{
		this.checkConnection();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        this.getWindow().setNavigationBarColor(this.getColor(ColorRes.navigationBar));
        this.setContentView(LayoutIds.internetWarningActivity);
		
		int limit = TorteTor.getIntPref("dataLimit", 25);
		
		TextView dataLimitLabel = this.findViewById(ResourceIds.dataLimitLabel);
		
		SeekBar seekBar = this.findViewById(ResourceIds.dataLimitSeekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
			{
				// The bar runs 0 to 46, so the limit spans 5 to 51 MB; progress 20 gives 25, the
				// default. Every change is saved at once, and 51 is shown as infinity.
				int mb = progress + 5;
				TorteTor.saveInt("dataLimit", mb);
				
				if ( mb >= 51 )
				{
					DecimalFormatSymbols ds = DecimalFormatSymbols.getInstance();
					dataLimitLabel.setText(String.format("%1$sMB", ds.getInfinity()));
				}
				else
				{
					dataLimitLabel.setText(String.format("%1$sMB", mb));
				}
			}
			
			public void onStartTrackingTouch(SeekBar seek)
			{}
			
			public void onStopTrackingTouch(SeekBar seek)
			{}
		});
		
		seekBar.setMax(46);
		// Stored values above 51 are clamped to 51, which sets no limit for the byte check.
		if ( limit >= 51 )
		{
			DecimalFormatSymbols ds = DecimalFormatSymbols.getInstance();
			dataLimitLabel.setText(String.format("%1$sMB", ds.getInfinity()));
			limit = 51;
		}
		else
		{
			dataLimitLabel.setText(String.format("%1$sMB", limit));
		}
		// The listener is already attached, so when this moves the bar it also saves the limit,
		// rewriting an over-range stored value as 51.
		seekBar.setProgress(limit - 5);
		
		this.titleLabel = this.findViewById(ResourceIds.titleLabel);
		this.messageLabel = this.findViewById(ResourceIds.messageLabel);
		this.progressBar = this.findViewById(ResourceIds.progressBar);
		this.progressBar.setVisibility(View.GONE);
		
		this.secondaryButton = this.findViewById(ResourceIds.secondaryButton);
		this.primaryButton = this.findViewById(ResourceIds.primaryButton);
		this.optionsView = this.findViewById(ResourceIds.optionsView);
		
		// Free usage is checked before the user's own limit and wins even when the user has set no
		// limit; subscribers skip it. The '#' in the description becomes 5.
		if ( TorteTor.getLongPref("freeDataUsageBytes", 0L) > 5242835L && !TorteTor.isSubscribed() )
		{
			this.titleLabel.setLocalizedText("Data limit exceeded");
			String msg = TorteTor.getLocalizedString(this, "FreeLimitExceededDescription").replace("#", "5");
			this.messageLabel.setText(msg);
			this.optionsView.setVisibility(View.GONE);
			this.primaryButton.setText(TorteTor.getLocalizedString(this, "Upgrade"));
			this.primaryButton.setOnClickListener((view) -> InternetWarningActivity.this.openOfflinePopup(view));
			this.secondaryButton.setText(TorteTor.getLocalizedString(this, "NoThanks"));
			this.secondaryButton.setOnClickListener((view) -> InternetWarningActivity.this.closeActivity(view));
		}
		else if ( limit < 51 && TorteTor.getLongPref("dataUsageBytes", 0L) > limit * 1048567L )
		{
			// The stored byte count is compared with limit times 1048567 as a long, so a limit of
			// 25 trips above 26214175 bytes. Only the secondary button stays visible.
			this.titleLabel.setLocalizedText("Data limit exceeded");
			this.messageLabel.setLocalizedText("DataLimitError");
			this.primaryButton.setVisibility(View.GONE);
			this.secondaryButton.setOnClickListener((view) -> InternetWarningActivity.this.closeWarningDialog(view));
		}
		else if ( RadioStationManager.getCachedCount() < 20 && TorteTor.isSubscribed() )
		{
			// Subscribers with fewer than 20 cached stations get a Close button that exits the app
			// rather than just this screen.
			this.optionsView.setVisibility(View.GONE);
			this.primaryButton.setVisibility(View.VISIBLE);
			this.primaryButton.setText(TorteTor.getLocalizedString(this, "Close"));
			this.primaryButton.setOnClickListener((view) -> InternetWarningActivity.this.exitApplication(view));
			this.secondaryButton.setOnClickListener((view) -> InternetWarningActivity.this.retryConnection(view));
		}
		else
		{
			// Fallback case: Close only finishes this screen, and the secondary button retries.
			this.messageLabel.setText(TorteTor.getLocalizedString(this, "InternetDisabledError"));
			this.optionsView.setVisibility(View.GONE);
			this.primaryButton.setVisibility(View.VISIBLE);
			this.primaryButton.setText(TorteTor.getLocalizedString(this, "Close"));
			this.primaryButton.setOnClickListener((view) -> InternetWarningActivity.this.dismissInternetWarning(view));
			this.secondaryButton.setOnClickListener((view) -> InternetWarningActivity.this.retryFromDismiss(view));
		}
		
	}
    
	public void openPurchasePopup()
	{
		Intent intent = new Intent(this, PurchasePopupActivity.class);
		intent.putExtra("title", TorteTor.getLocalizedString(this, "WorkOffline"));
		intent.putExtra("description", TorteTor.getLocalizedString(this, "PremiumFeaturesDescription"));
		intent.putExtra("isDark", true);
		this.startActivity(intent);
	}
	
	/**
	 * The spinner replaces both buttons until a delayed check restores them. If billing is not
	 * READY, one check runs after 5 s and finishes only when billing is ready and the network is
	 * up. If billing is ready but offline, one check runs after 1 s. Each tap schedules a single
	 * check, so staying offline keeps the screen open until the next tap.
	 */
	public void checkConnection()
	{
		this.progressBar.setVisibility(View.VISIBLE);
		this.secondaryButton.setVisibility(View.GONE);
		this.primaryButton.setVisibility(View.GONE);
		
		BillingState state = BillingManager.getInstance().state;
		if ( state != BillingState.READY )
		{
			// The callback given to runWhenReady does nothing; the outcome rests on the delayed
			// check.
			BillingManager.runWhenReady(() -> InternetWarningActivity.doNothing());
			new Handler(Looper.myLooper()).postDelayed(() -> InternetWarningActivity.this.finishWhenBillingReady(), 5000L);
		}
		else if ( !TorteTor.isNetworkAvailable() )
		{
			new Handler(Looper.myLooper()).postDelayed(() -> InternetWarningActivity.this.finishWhenOnline(), 1000L);
		}
		else
		{
			this.finish();
		}
	}
	
	private static void doNothing()
	{}
	
	private void finishWhenOnline()
	{
		this.progressBar.setVisibility(View.GONE);
		this.secondaryButton.setVisibility(View.VISIBLE);
		this.primaryButton.setVisibility(View.VISIBLE);
		if ( TorteTor.isNetworkAvailable() )
		{
			this.finish();
		}
	}
	
	private void finishWhenBillingReady()
	{
		this.progressBar.setVisibility(View.GONE);
		this.secondaryButton.setVisibility(View.VISIBLE);
		this.primaryButton.setVisibility(View.VISIBLE);
		if ( BillingManager.getInstance().state == BillingState.READY && TorteTor.isNetworkAvailable() )
		{
			this.finish();
		}
	}
}
