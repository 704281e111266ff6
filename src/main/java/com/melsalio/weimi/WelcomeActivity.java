/*
 * Shows the welcome screen, opens the database helper, and after 2.5 seconds connects to Tapjoy
 * and asks for a display ad. The chain runs in order: connect request, connectSuccess, progressAD,
 * then one of the two display-ad callbacks. Both ad outcomes post a message to mHandler, whose
 * arg1 picks the branch, and both branches open MainActivity and finish this screen. Ad
 * auto-refresh is turned on in onResume and off in onPause and onDestroy.
 */
package com.melsalio.weimi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.anjoyo.utils.LogMessage;
import com.melsalio.weimi.base.WeiMiBaseActivity;
import com.melsalio.weimi.db.DBadapter;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyOffersNotifier;

import java.util.Hashtable;

public class WelcomeActivity extends WeiMiBaseActivity implements TapjoyConnectNotifier,TapjoyDisplayAdNotifier,TapjoyOffersNotifier{
	/**TapJoy广告**/
	private String appId = "YOUR_TAPJOY_APP_ID";
	private String secretKey = "YOUR_TAPJOY_SECRET_KEY";
	/**
	 * All three notifier fields point at this activity, so Tapjoy reports to the callbacks below.
	 */
	private TapjoyConnectNotifier connectNotifier = this;
	private TapjoyDisplayAdNotifier displayAdNotifier = this;
	private TapjoyOffersNotifier offersNotifier = this;
	/**END TapJoy广告**/
	/**handle**/
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only arg1 is read; both senders pass 0 as what.
			switch (msg.arg1) {
			case 1:
				Intent mIntent = new Intent();
				mIntent.setClass(WelcomeActivity.this, MainActivity.class);
				startActivity(mIntent);
				WelcomeActivity.this.finish();
				break;
			case 2:
				Intent mIntent2 = new Intent();
				Toast.makeText(WelcomeActivity.this.getApplicationContext(), "广告在后台没有配置", Toast.LENGTH_SHORT).show();
				mIntent2.setClass(WelcomeActivity.this, MainActivity.class);
				startActivity(mIntent2);
				WelcomeActivity.this.finish();
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**Sqlite**/
		DBadapter.getInstance(this);
		/**END Sqlite**/
		new CountDownTimer(2500, 500) {
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				// Runs once after 2500 ms, since the 500 ms ticks do nothing; the connect request
				// has logging turned on.
				Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
				connectFlags.put("enable_logging", "true");
				TapjoyConnect.requestTapjoyConnect(getApplicationContext(),
						appId, secretKey, connectFlags, connectNotifier);
			}
		}.start();
	}

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_welcome);
	}

	@Override
	public void findViewById() {
	
	}

	@Override
	public void getDataFromServer() {

	}

	@Override
	public void connectFail() {
	}

	@Override
	public void connectSuccess() {
		// The display ad is requested only after a successful connect, because progressAD uses the
		// Tapjoy instance.
		progressAD();
	}
	/**
	 * 获取/管理Tapjoy 广告
	 */
	private void progressAD() {
		TapjoyConnect.getTapjoyConnectInstance()
				.enableDisplayAdAutoRefresh(true);//广告自动刷新
		LogMessage.i("ad",getActiveCurrency());
		// The currency id comes from the launching intent and is null when that extra is absent.
		TapjoyConnect.getTapjoyConnectInstance().getDisplayAdWithCurrencyID(this,getActiveCurrency(), displayAdNotifier);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The null check covers a resume that happens before any Tapjoy instance exists.
		if (TapjoyConnect.getTapjoyConnectInstance() != null)
			TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (TapjoyConnect.getTapjoyConnectInstance() != null)
			TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (TapjoyConnect.getTapjoyConnectInstance() != null)
			TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
	}

	/** 从启动Activity传递过来的 */
    public boolean isAppManaged() {
		// Returns true when the launching intent carries no MANAGED extra.
		return this.getIntent().getBooleanExtra("MANAGED", true);
	}

    public String getActiveCurrency() {
		return this.getIntent().getStringExtra("ACTIVE_CURRENCY_ID");
	}

	@Override
	public void getOffersResponse() {
	}

	@Override
	public void getOffersResponseFailed(String arg0) {
		
	}

	@Override
	public void getDisplayAdResponse(View adView) {
		// arg1 1 opens MainActivity without a toast; the returned ad view is not added to this
		// screen.
		mHandler.sendMessage(mHandler.obtainMessage(0, 1, 0));
	}

	@Override
	public void getDisplayAdResponseFailed(String arg0) {
		// arg1 2 shows a toast before opening MainActivity.
		mHandler.sendMessage(mHandler.obtainMessage(0, 2, 0));
	}
}
