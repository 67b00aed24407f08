/*
 * Wraps the AMap location client to fetch a position and pass it to a LocationInfo callback.
 * getLocation stores the callback and then builds a client with default options and starts it. The
 * client calls locationListener, which reports success or failure. When it got a location object,
 * the listener also stops and destroys the client, so a request gives at most one reported fix.
 * The client, its options and the callback are instance fields shared by the start-up methods and
 * the listener.
 */
package me.welvelor.cos.location;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * GPS定位工具类
 */

public class LocationUtil {

	private static final String TAG = LocationUtil.class.getSimpleName();

	/**
	 * The client is built from this context's application context, not from the context itself.
	 */
	private Context mContext;

	public LocationUtil(Context context) {
		this.mContext = context;
	}

	/**
	 * 开始定位
	 */

	public void getLocation(LocationInfo info) {
		// The callback must be stored before initLocation starts the client, because the listener
		// reads this field when the first result arrives.
		this.mLocationInfo = info;
		initLocation();
	}

	//声明AMapLocationClient对象
	private AMapLocationClient locationClient = null;
	//声明mLocationOption对象
	private AMapLocationClientOption locationOption = null;

	/**
	 * Runs for each fix the client delivers. The options ask for repeated fixes every 2000 ms, but
	 * the first non-null fix tears the client down, so no further fixes are expected.
	 */
	AMapLocationListener locationListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			if ( null != amapLocation) {
				StringBuffer buffer = new StringBuffer();
				//errCode等于0代表定位成功，其他的为定位失败，具体的可以参照官网定位错误码说明
				if (amapLocation.getErrorCode() == 0) {
					buffer.append("定位成功" + "\n");
					amapLocation.getLongitude();
					amapLocation.getLatitude();

					if (mLocationInfo != null) {
						mLocationInfo.success(amapLocation.getLongitude(),amapLocation.getLatitude());
					} else  {
						Log.e(TAG, "定位成功，但是定位回调为空");
					}

				} else {
					//定位失败
					buffer.append("定位失败" + "\n");
					buffer.append("错误码:" + amapLocation.getErrorCode() + "\n");
					buffer.append("错误信息:" + amapLocation.getErrorInfo() + "\n");
					buffer.append("错误描述:" + amapLocation.getLocationDetail() + "\n");

					// On failure, fail receives the AMap error code and the location detail text,
					// not the error info text.
					if (mLocationInfo != null) {
						mLocationInfo.fail(amapLocation.getErrorCode(),amapLocation.getLocationDetail());
					} else {
						Log.e(TAG, "定位失败，定位回调为空");
					}

				}
				 // Stop must come before destroy, because destroyLocation sets locationClient to
				 // null and stopLocation dereferences it.
				 stopLocation();
				destroyLocation();
				// The buffer only feeds this log line; callers get their values through the
				// callback.
				String result = buffer.toString();
				Log.i(TAG,"location: "+result);
			} else {
				// A null location is reported to the callback as error code 400 with a fixed
				// message, and the client is not stopped in this branch.
				if (mLocationInfo != null) {
					mLocationInfo.fail(400, "location is empty");
				}
				Log.e(TAG, "定位失败，location为空");
			}
		}
	};


	/**
	 * Set by getLocation; while it is null, results are only logged.
	 */
	private LocationInfo mLocationInfo;

	public interface LocationInfo {
		void success(double longitude, double latitude);

		void fail(int errorCode, String errorMessage);
	}

	/**
	 * Must run after mLocationInfo is set. Each call builds a new client and overwrites
	 * locationClient and locationOption.
	 */
	private void initLocation() {
		//初始化定位
		locationClient = new AMapLocationClient(mContext.getApplicationContext());
		//初始化定位参数
		locationOption = getDefaultOption();
		//设置定位参数
		locationClient.setLocationOption(locationOption);
		// 设置定位监听
		locationClient.setLocationListener(locationListener);
		// 启动定位
		startLocation();

	}

	//默认的定位参数
	private AMapLocationClientOption getDefaultOption() {
		// Asks for continuous high-accuracy fixes with reverse-geocoded addresses. One-shot
		// behaviour comes from the listener tearing the client down, not from these options.
		AMapLocationClientOption mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式
		mOption.setGpsFirst(false);//可选，设置是否gps优先，只在高精度模式下有效。默认关闭
		// 30000 ms is a 30 second network timeout; the interval of 2000 ms is 2 seconds between
		// fixes.
		mOption.setHttpTimeOut(30000);//可选，设置网络请求超时时间。默认为30秒。在仅设备模式下无效
		mOption.setInterval(2000);//可选，设置定位间隔。默认为2秒
		mOption.setNeedAddress(true);//可选，设置是否返回逆地理地址信息。默认是true
		mOption.setOnceLocation(false);//可选，设置是否单次定位。默认是false
		mOption.setOnceLocationLatest(false);//可选，设置是否等待wifi刷新，默认为false.如果设置为true,在使用setOnceLocationLatest(boolean b)接口时会自动把setOnceLocation(boolean b)接口也设置为true,反之亦然
		// This is a static call, so it sets the protocol on the option class rather than only on
		// mOption.
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//可选，设置网络请求的协议
		mOption.setSensorEnable(false);//可选，设置是否使用传感器
		mOption.setWifiScan(true); //可选，设置是否开启wifi扫描
		mOption.setLocationCacheEnable(true); //可选，设置是否使用缓存定位，默认为true
		mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);//可选，设置逆地理信息的语言
		return mOption;
	}


	/**
	 * 开始定位
	 */

	private void startLocation() {
		//重新绑定参数
		locationClient.setLocationOption(locationOption);
		//启动定位
		locationClient.startLocation();
	}

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		//停止定位
		locationClient.stopLocation();
	}

	/**
	 * 销毁定位
	 */
	private void destroyLocation() {
		// The null check makes a repeated call do nothing. Clearing both fields lets a later
		// getLocation build fresh ones.
		if (null != locationClient) {
			/**
			 * 如果AMapLocationClient是在当前Activity实例化的，
			 * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
			 */
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}
	}


}
