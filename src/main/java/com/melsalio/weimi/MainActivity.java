/*
 * Main screen: it starts the Withme SDK when created and shows device and testing states in one
 * status text, then at the last testing stage shows the percentage and stores it. Tapping an area
 * row opens a type dialog whose choice sets mFace and mType and starts a measurement, and the
 * stage callback later reads those two fields to label the stored row. Tapping an area arrow opens
 * that area's history, and the icon opens the user center. onDestroy removes the four callbacks it
 * added and stops the SDK.
 */
package com.melsalio.weimi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrerio.andsenfone.Withme;
import com.melsalio.weimi.base.WeiMiApplication;
import com.melsalio.weimi.base.WeiMiBaseActivity;
import com.melsalio.weimi.constant.Constant;
import com.melsalio.weimi.db.DBadapter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * @function:主页 设备状态、测量、最近结果，进入历史与个人中心
 */
public class MainActivity extends WeiMiBaseActivity implements
		View.OnClickListener {
	/** The face areas, in row order; each is also its results table. */
	private static final String[] FACES = { DBadapter.FACE1_TABLE_NAME,
			DBadapter.FACE2_TABLE_NAME, DBadapter.FACE3_TABLE_NAME,
			DBadapter.FACE4_TABLE_NAME, DBadapter.FACE5_TABLE_NAME };
	/** The types of each area: the labels of its history option bar after 全部. */
	private static final String[] TYPES_FACE = { "日常", "洁肤后", "护肤后", "面膜前", "面膜后" };
	private static final String[] TYPES_HAND = { "手心", "手背", "护手心后", "护手背后" };
	private static final String[] TYPES_BODY = { "日常", "洁肤后", "护肤后" };
	/**
	 * TYPES, ROW_IDS and ARROW_IDS run parallel to FACES, so index i names the same area in each;
	 * the first three areas share TYPES_FACE, the fourth uses the hand types and the fifth the
	 * body types.
	 */
	private static final String[][] TYPES = { TYPES_FACE, TYPES_FACE, TYPES_FACE,
			TYPES_HAND, TYPES_BODY };
	private static final int[] ROW_IDS = { R.id.relFace1, R.id.relFace2,
			R.id.relFace3, R.id.relFace4, R.id.relFace5 };
	private static final int[] ARROW_IDS = { R.id.imgArrow1, R.id.imgArrow2,
			R.id.imgArrow3, R.id.imgArrow4, R.id.imgArrow5 };

	private TextView textViewDeviceState;
	private TextView textViewPrecent;
	private TextView textViewIcon;
	/**
	 * Area and type last chosen in the dialog; both stay null until a type is picked, and the
	 * testing callbacks show and store with them.
	 */
	private String mFace;
	private String mType;

	private final Withme.WithmeCallback mConnectionCallback = new Withme.WithmeCallback() {
		@Override
		public void callback(Bundle data) {
			switch (data.getInt(Withme.ConnectionStateKey)) {
			case Withme.WithmePlugged:
				textViewDeviceState.setText("设备已插入");
				break;
			case Withme.WithmeConnected:
				// The serial becomes 16 upper-case, zero-padded hex digits, e.g. 0xABC gives
				// 0000000000000ABC; it is kept both in the application field and in preferences,
				// which WeiMiApplication reads back at the next start.
				WeiMiApplication.weimi_device = String.format("%016X",
						Withme.getInstance().deviceSN());
				mSharedPreferences.edit().putString(Constant.APP_WEIMI_DEVICE_SN,
						WeiMiApplication.weimi_device).commit();
				textViewDeviceState.setText("设备已连接");
				break;
			case Withme.WithmeUnPlugged:
				textViewDeviceState.setText("设备已拔出");
				break;
			}
		}
	};

	private final Withme.WithmeCallback mErrorCallback = new Withme.WithmeCallback() {
		@Override
		public void callback(Bundle data) {
			switch (data.getInt(Withme.ErrorCodeKey)) {
			case Withme.DeviceIsNotWithme:
				textViewDeviceState.setText("不是微蜜设备");
				break;
			case Withme.StartTestingFailed:
				textViewDeviceState.setText("开始测试失败");
				break;
			}
		}
	};

	private final Withme.WithmeCallback mTestingStateCallback = new Withme.WithmeCallback() {
		@Override
		public void callback(Bundle data) {
			switch (data.getInt(Withme.TestingStateKey)) {
			case Withme.TestingDidStart:
			// A recovered test shows the same start text, naming the same area and type as before.
			case Withme.TestingRecovered:
				textViewDeviceState.setText("测试开始 " + mFace + " " + mType);
				break;
			case Withme.TestingDidStop:
				textViewDeviceState.setText("测试结束");
				break;
			}
		}
	};

	private final Withme.WithmeCallback mTestingStageCallback = new Withme.WithmeCallback() {
		@Override
		public void callback(Bundle data) {
			int stage = data.getInt(Withme.TestingStageKey);
			// Each stage shows as stage/total, e.g. 3/4; the value is read only when the stage
			// equals the total.
			textViewDeviceState.setText("测试中 " + stage + "/"
					+ Withme.getInstance().totalTestingStage());
			if (stage == Withme.getInstance().totalTestingStage()) {
				// 0 means the touch ended before a value was taken: shown, not stored
				float value = data.getFloat(Withme.NewTestingValueKey);
				// The value is scaled by 100 and rounded, e.g. 0.324 becomes 32 and is shown as
				// 32%.
				int percent = Math.round(value * 100);
				textViewPrecent.setText(percent + "%");
				// A positive value is stored with the current minute and testing is stopped; a
				// zero value leaves testing running, as the short-touch test checks.
				if (value > 0) {
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
					DBadapter.getInstance(MainActivity.this).addTestResult(mFace, mType,
							time, String.valueOf(percent));
					Withme.getInstance().stopTesting();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Withme withme = Withme.getInstance();
		// start empties the callback slots, so the callbacks are added after it
		withme.start(getApplicationContext(), getPackageName());
		withme.addCallback(Withme.OnConnectionStateChanged, mConnectionCallback);
		withme.addCallback(Withme.OnError, mErrorCallback);
		withme.addCallback(Withme.OnTestingStateChanged, mTestingStateCallback);
		withme.addCallback(Withme.OnTestingStageChanged, mTestingStageCallback);
		// Opening comes after the callbacks are added, so states reported from then on reach this
		// screen.
		withme.open(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Withme withme = Withme.getInstance();
		// The same instances added in onCreate are removed, which is why the callbacks are held in
		// final fields rather than created inline.
		withme.removeCallback(Withme.OnConnectionStateChanged, mConnectionCallback);
		withme.removeCallback(Withme.OnError, mErrorCallback);
		withme.removeCallback(Withme.OnTestingStateChanged, mTestingStateCallback);
		withme.removeCallback(Withme.OnTestingStageChanged, mTestingStageCallback);
		withme.stop();
	}

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_main);
	}

	@Override
	public void findViewById() {
		textViewDeviceState = (TextView) findViewById(R.id.textViewDeviceState);
		textViewPrecent = (TextView) findViewById(R.id.textViewPrecent);
		textViewIcon = (TextView) findViewById(R.id.textViewIcon);
		textViewIcon.setOnClickListener(this);
		// Rows and arrows share this activity as listener and are told apart in onClick by view
		// id.
		for (int i = 0; i < FACES.length; i++) {
			findViewById(ROW_IDS[i]).setOnClickListener(this);
			findViewById(ARROW_IDS[i]).setOnClickListener(this);
		}
	}

	/**
	 * Nothing is loaded at start; the screen fills in as SDK callbacks arrive.
	 */
	@Override
	public void getDataFromServer() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.textViewIcon) {
			startActivity(new Intent(this, UserCenterActivity.class));
			return;
		}
		// Every row and arrow id is compared, and since the ids differ at most one branch fires;
		// e.g. the third arrow sends flag 3 and FACES[2] as type_name.
		for (int i = 0; i < FACES.length; i++) {
			if (v.getId() == ROW_IDS[i]) {
				showTypeDialog(FACES[i], TYPES[i]);
			} else if (v.getId() == ARROW_IDS[i]) {
				// flag 1..5 picks the history option bar of the area
				Intent intent = new Intent(this, HistoryDetailActivity.class);
				intent.putExtra("flag", i + 1);
				intent.putExtra("type_name", FACES[i]);
				startActivity(intent);
			}
		}
	}

	/** Choosing a type of the area starts a measurement of it. */
	private void showTypeDialog(final String face, final String[] types) {
		// The title is the area name and the items are its types; the picked index maps straight
		// into types, so the dialog keeps the array's order.
		new AlertDialog.Builder(this).setTitle(face)
				.setItems(types, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both fields are set before startTesting, so the start callback can
						// already show them.
						mFace = face;
						mType = types[which];
						Withme.getInstance().startTesting();
					}
				}).show();
	}
}
