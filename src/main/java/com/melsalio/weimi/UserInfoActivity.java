/*
 * Shows and edits the user's profile: avatar, sex, birthday, city label and device id. Sex,
 * birthday and avatar path are kept in the shared preferences under user_sex, user_birthday and
 * user_pic, and onCreate reads them back into the views. Clicks from the page and from the two
 * bottom dialogs all go through the single onClick switch, which saves the choice and updates its
 * label. An avatar comes from the camera or the gallery through startActivityForResult, and
 * onActivityResult stores the file path it resolves. The city label is filled by a one-second
 * polling timer that reads the static city name in WeiMiApplication after onCreate starts the
 * application's shared location client.
 */
package com.melsalio.weimi;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melsalio.weimi.base.WeiMiApplication;
import com.melsalio.weimi.base.WeiMiBaseActivity;
import com.melsalio.weimi.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.Calendar;

public class UserInfoActivity extends WeiMiBaseActivity implements View.OnClickListener{
	private RelativeLayout relUserPic;
	private RelativeLayout relSex;
	private RelativeLayout relTeam;
	private RelativeLayout relCity;
	private RelativeLayout relDevicSn;
	private Dialog mDialogPic;
	private Dialog mDialogSex;
	private TextView textViewCamer;
	private TextView textViewPicture;
	private TextView textViewContentSex;
	private TextView textViewContentBrithday;
	private TextView textViewLocation;
	private TextView textViewDeviceID;
	private TextView textViewGirer;
	private TextView textViewBoy;
	private ImageView imgPic;
	private TextView textBack;			//页面返回按钮
	/**
	 * Path of the avatar last chosen; onActivityResult sets it and also writes it to user_pic.
	 */
	private String picPath="";
	/**
	 * onActivityResult tells a camera result from a gallery result by these two request codes.
	 */
	private static final int CAMERA_WITH_DATA = 3000;//标示为照相获取图片
	private static final int PHOTO_PICKED_WITH_DATA = 3001;//标示为图库获取图片
	/**
	 * Set before the camera starts and read back in onActivityResult to rebuild the photo's path;
	 * a fresh name per shot keeps earlier photos from being overwritten.
	 */
	private String picName;//当前拍摄的图片名称
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private LocationClient mLocClient;
	/**
	 * Starts false, so a newly created activity always takes the start branch in onCreate.
	 */
	private boolean  mIsStart = false;
	private Vibrator mVibrator01 = null;
	GestureDetector mGestureDetector;//手势检测器
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		// Images are cached in memory and on disc, and decoded as RGB_565, which uses 2 bytes per
		// pixel instead of 4.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		// The loader must be initialised before the displayImage call further down.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// 未设置过性别时默认为男生
		if(mSharedPreferences.getInt("user_sex", -1)==-1){
			mSharedPreferences.edit().putInt("user_sex", 1).commit();
		}
		// A stored 1 shows the boy label and 0 the girl label; the default written just above
		// means a first visit shows the boy label.
		if(mSharedPreferences.getInt("user_sex", -1)==1){
			textViewContentSex.setText("男生");
		}else if(mSharedPreferences.getInt("user_sex", -1)==0){
			textViewContentSex.setText("女生");
		}
		// The location client and vibrator are held on the application object, so anything reading
		// WeiMiApplication sees these same instances.
		mLocClient = ((WeiMiApplication) getApplication()).mLocationClient;
        mVibrator01 = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        ((WeiMiApplication) getApplication()).mVibrator01=mVibrator01;
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE); //高精度
        criteria.setCostAllowed(true); // 允许产生资费的方案
        criteria.setPowerRequirement(Criteria.POWER_HIGH); //高耗电
        criteria.setSpeedRequired(true); // 设置特定速度级别
        criteria.setAltitudeRequired(true); // 得到海拔
		// setLocationOption runs before start so the client starts with those options.
		if (!mIsStart) {
			setLocationOption();
			mLocClient.start();
			mIsStart = true;

		} else {
			mLocClient.stop();
			mIsStart = false;
		}
	 // 每秒检查一次城市名，直到定位得到结果或离开页面
	 new CountDownTimer(1000, 1000) {
		 @Override
		 public void onTick(long millisUntilFinished) {
		 }
		 @Override
		 public void onFinish() {
		 // The timer restarts itself from onFinish every 1000 ms, and the chain ends once a city
		 // name exists or the page is finishing.
		 if(WeiMiApplication.cityName!=null){
				textViewLocation.setText(WeiMiApplication.cityName);
				cancel();
			}else if(!isFinishing()){
				this.start();
			}
		 }
		 }.start();
		 if(mSharedPreferences.getString("user_pic", "").length()>0){
				imageLoader.displayImage("file://"+
		 		mSharedPreferences.getString("user_pic", ""), imgPic, options);
		 }
		 textViewDeviceID.setText(WeiMiApplication.weimi_device);
		 // Shows an empty label when no birthday has been saved.
		 textViewContentBrithday.setText(mSharedPreferences.getString("user_birthday", ""));
	}

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_user_info);
	}

	@Override
	public void findViewById() {
		// Binds the page's views and routes their clicks to onClick; the dialog options are bound
		// later, each time a dialog is built.
		textBack=(TextView)findViewById(R.id.textBack);
		relUserPic=(RelativeLayout)findViewById(R.id.relUserPic);
		relSex=(RelativeLayout)findViewById(R.id.relSex);
		imgPic=(ImageView)findViewById(R.id.imgPic);
		textViewContentSex=(TextView)findViewById(R.id.textViewContentSex);
		textViewContentBrithday=(TextView)findViewById(R.id.textViewContentBrithday);
		textViewLocation=(TextView)findViewById(R.id.textViewLocation);
		textViewDeviceID=(TextView)findViewById(R.id.textViewDeviceID);
		relTeam=(RelativeLayout)findViewById(R.id.relTeam);
		relCity=(RelativeLayout)findViewById(R.id.relCity);
		relDevicSn=(RelativeLayout)findViewById(R.id.relDevicSn);
		relUserPic.setOnClickListener(this);
		textBack.setOnClickListener(this);
		relSex.setOnClickListener(this);
		relTeam.setOnClickListener(this);
		relDevicSn.setOnClickListener(this);
		relCity.setOnClickListener(this);
		textViewContentBrithday.setOnClickListener(this);
	}

	@Override
	public void getDataFromServer() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			this.finish();
			break;
		case R.id.relTeam://设置生日
		case R.id.textViewContentBrithday:
			 // The picker opens on the current date, not on the stored birthday.
			 Calendar c = Calendar.getInstance();  
		     Dialog dialog = new DatePickerDialog(UserInfoActivity.this,  
		        new DatePickerDialog.OnDateSetListener() {  
		         @Override  
		         public void onDateSet(DatePicker dp, int year,  
		           int month, int dayOfMonth) {  
		        	// The picker's month is zero-based, so month+1 is stored; the text is year, a
		        	// space, then month/day, so month index 0 and day 5 end in "1/5".
		        	String time= year+" "+(month+1)+"/"+dayOfMonth;
		        	 mSharedPreferences.edit().putString("user_birthday",time).commit();
		        	 textViewContentBrithday.setText(time);
		         }  
		        }  
		        ,c.get(Calendar.YEAR)  
		            ,c.get(Calendar.MONTH)  
		            ,c.get(Calendar.DAY_OF_MONTH)  
		      );  
		    dialog.show();  
			break;
		case R.id.relUserPic://点击设置图像
			showChoicePicDialog();
			break;
		case R.id.relSex://设置性别
			showSexPicDialog();
			break;
		// These ids exist only inside the picture dialog, which is closed before the gallery or
		// camera starts.
		case R.id.textViewPicture:
			if (mDialogPic != null) {
				if (mDialogPic.isShowing())
					mDialogPic.cancel();
			}
			pickPhotoFromGallery();
			break;
		case R.id.textViewCamer:
			if (mDialogPic != null) {
				if (mDialogPic.isShowing())
					mDialogPic.cancel();
			}
			getPicByTakePhoto();
			break;
		case R.id.textViewBoy:
			// mDialogSex is set here, since these two views exist only inside the dialog that
			// showSexPicDialog builds.
			mDialogSex.cancel();
			// Boy and girl are stored as 1 and 0, the same codes onCreate reads back.
			mSharedPreferences.edit().putInt("user_sex", 1).commit();
			textViewContentSex.setText("男生");
			break;
		case R.id.textViewGirer:
			mDialogSex.cancel();
			mSharedPreferences.edit().putInt("user_sex", 0).commit();
			textViewContentSex.setText("女生");
			break;
		default:
			break;
		}
	}
	/*
	 *获取用户头像的提示框 
	 *=================================================
	 */
	private void showChoicePicDialog() {
		// Every click builds a new dialog and replaces mDialogPic and the two option views, so
		// onClick always closes the latest dialog.
		mDialogPic = new Dialog(this, R.style.myDialog);
		Window window = mDialogPic.getWindow();
		WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
		int[] wh = Utils.getDeviceWH(this);
		windowParams.x = 0;
		// The second value from Utils.getDeviceWH is used as the window's y offset, with x at 0.
		windowParams.y = wh[1];
		window.setAttributes(windowParams);
		mDialogPic.setCanceledOnTouchOutside(true);
		View view = getLayoutInflater().inflate(R.layout.popwindow_choice_pic, null);
		textViewPicture = (TextView) view.findViewById(R.id.textViewPicture);
		textViewCamer = (TextView) view.findViewById(R.id.textViewCamer);
		TextView textViewCancle = (TextView) view.findViewById(R.id.textViewCancle);
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParams.bottomMargin = 10;
		mDialogPic.setContentView(view, mLayoutParams);
		// Gallery and camera clicks go to the activity's onClick, while cancel only closes the
		// dialog.
		textViewPicture.setOnClickListener(this);
		textViewCamer.setOnClickListener(this);
		textViewCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialogPic.cancel();
			}
		});
		mDialogPic.show();
	}

	/*
	 * 获取用户性别的对话框 
	 */
	private void showSexPicDialog() {
		// Built anew on each click, like the picture dialog, with the boy and girl views rebound
		// each time.
		mDialogSex = new Dialog(this, R.style.myDialog);
		Window window = mDialogSex.getWindow();
		WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
		int[] wh = Utils.getDeviceWH(this);
		windowParams.x = 0;
		windowParams.y = wh[1];
		window.setAttributes(windowParams);
		mDialogSex.setCanceledOnTouchOutside(true);
		View view = getLayoutInflater().inflate(R.layout.popwindow_choice_sex, null);
		textViewBoy = (TextView) view.findViewById(R.id.textViewBoy);
		textViewGirer = (TextView) view.findViewById(R.id.textViewGirer);
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParams.bottomMargin = 10;
		mDialogSex.setContentView(view, mLayoutParams);
		TextView yes=(TextView)view.findViewById(R.id.textViewCancle);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialogSex.cancel();
			}
		});
		textViewBoy.setOnClickListener(this);
		textViewGirer.setOnClickListener(this);
		mDialogSex.show();
	}
	
	/**
	 * 启动相机拍照 获取图片数据
	 */
	protected void getPicByTakePhoto() {
		try {
			picName = System.currentTimeMillis() + ".jpg";
			// 获取一个独立的文件夹
			String picPath=Utils.getCachePath(this);
			File file = new File(picPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// 生成一个file文件用于存储照相得到的原始图片
			File mImageFile = new File(picPath, picName);
			// The camera is told to write to this file, so onActivityResult reads the photo from
			// the rebuilt path rather than from the returned intent.
			Uri mImageUri = Uri.fromFile(mImageFile);
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(UserInfoActivity.this,
					R.string.dialog_add_fav_message06, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 获取手机图库的图片
	 */
	protected void pickPhotoFromGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, (Uri) null);
			intent.setType("image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(UserInfoActivity.this,
					R.string.dialog_add_fav_message07, Toast.LENGTH_LONG).show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled capture, leaves the avatar and
		// preferences unchanged.
		if (resultCode == RESULT_OK && requestCode == CAMERA_WITH_DATA) {//拍照
			// Rebuilds the path by plain concatenation; getCachePath ends with a separator, so it
			// matches the file created in getPicByTakePhoto.
			picPath = Utils.getCachePath(UserInfoActivity.this)+ picName;
			imageLoader.displayImage("file://"+picPath, imgPic, options);
			// Saving the path lets onCreate show this avatar on the next visit.
			mSharedPreferences.edit().putString("user_pic", picPath).commit();
		} else if (resultCode == RESULT_OK
				&& requestCode == PHOTO_PICKED_WITH_DATA) {//图库
			Uri uri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			// Resolves the returned content URI to a file path through the DATA column; a null
			// cursor only shows a toast. The cursor is not managed, so closing it here is right.
			Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// Only the first row is read; no row, or no path in it, leaves the avatar as it was.
				if (cursor.moveToFirst() && cursor.getString(column_index) != null) {
					picPath = cursor.getString(column_index);
					imageLoader.displayImage("file://"+picPath, imgPic, options);
					mSharedPreferences.edit().putString("user_pic", picPath).commit();
				}
				cursor.close();
			} else {
				Toast.makeText(UserInfoActivity.this,
						R.string.dialog_add_fav_message08, Toast.LENGTH_SHORT)
						.show();
			}
		}
		
		
	}

	// 设置相关参数
	private void setLocationOption() {
		// Builds the location options applied to the shared client; onCreate calls it before
		// mLocClient.start().
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setServiceName("com.baidu.location.service_v2.9"); // 设置定位服务
		option.setAddrType("all"); // 设置地址信息，仅设置为都后才有addr
		option.setPriority(1); // 设置定位优先级
		option.setPoiNumber(10); // 最多返回POI个数
		option.disableCache(true); // 禁用缓存定位
		mLocClient.setLocOption(option);
	}
}
