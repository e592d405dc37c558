/*
 * Shows a side-menu weather panel. When the view is created, a high-accuracy location client
 * starts; its listener records the district and city, then a background thread waits one second
 * and calls sendRequest. sendRequest fetches the weather reply over HTTP and hands it to the
 * handler through a Message. The handler parses the JSON into the PM2.5 label, the forecast list
 * and the current temperature, picks a drawer background from the weather text and the hour, and
 * stores the time of the last good load. onResume reads that stored time and starts another
 * request when none is stored or at least 15 minutes have passed. The exit item asks for
 * confirmation, may clear the bitmap cache, and then ends the process.
 */
package com.renlabex.weizixun.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.GsonBuilder;
import com.renlabex.weizixun.MTabActivty;
import com.renlabex.weizixun.R;
import com.renlabex.weizixun.adapter.ListWeatherAdapter;
import com.renlabex.weizixun.entity.MHttpEntity;
import com.renlabex.weizixun.entity.ResponseWrapper;
import com.renlabex.weizixun.entity.SendDataBean;
import com.renlabex.weizixun.entity.WeatherSubBean;
import com.renlabex.weizixun.utils.BitmapCache;
import com.renlabex.weizixun.utils.SharedPreferencesUtil;
import com.renlabex.weizixun.utils.ToastUtil;
import com.renlabex.weizixun.view.LoadingDialog;
import com.renlabex.weizixun.view.SweetAlertDialog;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides showing the weather, the fragment is itself the click listener for the exit view wired
 * up in initview.
 */
public class MenuLeftFragment extends Fragment implements View.OnClickListener {
	private View layout;
	private View menu_exit;
	/**
	 * Shown city until a location fix arrives, and the fallback when a fix carries no city.
	 */
	public String normalCity = "北京";

	private ListView listView;
	private ListWeatherAdapter adapter;
	private TextView temp;
	private TextView pm_img;
	private TextView pm_tv;
	/**
	 * Static, so every instance shares the one context set in onCreateView; the handler, onResume
	 * and the exit dialog all read it from here.
	 */
	private static Context mContext;
	private TextView text_city; // 天气界面顶部显示的城市
	/**
	 * Set on each resume and written to preferences only after a successful parse, so the stored
	 * "last load" time is the resume time, not the reply time.
	 */
	private static long now;
	public String normalDistrict;
	/**
	 * Static dialog shown by initview and dismissed by the handler on both success and failure
	 * paths.
	 */
	private static LoadingDialog mDialog = null;
	/**
	 * The handler switches on msg.arg1 against these two codes.
	 */
	public final static int succeed = 1, fail = 2;
	/**
	 * Backing list owned by the adapter; the handler clears and refills it in place, so the
	 * adapter must be notified after each refill.
	 */
	private List<WeatherSubBean> tweatherlist = new ArrayList<WeatherSubBean>();
	/**
	 * Holds the last parsed wrapper; only its error code is read in this class.
	 */
	public static ResponseWrapper response;
	public LocationClient mLocationClient = null;
	public BDLocationListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		layout = inflater.inflate(R.layout.activity_leftmenu, container, false);
		// Assigned here before anything else, because the location listener, the handler and the
		// preference calls in onResume all use mContext.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		// 初始化位置服务
		// 这个类是百度定位SDK，定位服务的所有接口均在这个类中
		mLocationClient = new LocationClient(getActivity()
				.getApplicationContext());
		// 在定位中注册一个位置监听器
		mListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mListener); // 注册位置监听函数
		LocationClientOption option = new LocationClientOption();
		// 设置定位模式：高精度
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 需要返回的位置信息:地址信息：
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		// 开始定位
		mLocationClient.start();
		// Runs after the client starts, so the loading dialog is up while the fix and the first
		// request are pending.
		initview();
		return layout;
	}

	private void initview() {
		pm_img = (TextView) layout.findViewById(R.id.pm_img);
		pm_tv = (TextView) layout.findViewById(R.id.pm_tv);
		text_city = (TextView) layout.findViewById(R.id.text_city);
		temp = (TextView) layout.findViewById(R.id.temp);
		// Emptying the shared list keeps a recreated view from showing stale rows before new data
		// arrives.
		tweatherlist.clear();
		listView = (ListView) layout.findViewById(R.id.tianqi_listview);
		adapter = new ListWeatherAdapter(mContext, tweatherlist);
		listView.setAdapter(adapter);

		menu_exit = layout.findViewById(R.id.menu_exit);
		menu_exit.setOnClickListener(this);

		// 天气数据加载对话框
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));

		// Shows the dialog only when it is not already visible, so a second call does not stack
		// another show.
		if (mDialog != null) {
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}
	}

	// 定位创建天气数据
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// The district is what sendRequest tries first; the city is kept for its last
				// retry.
				normalDistrict = location.getDistrict(); // 区
				normalCity = location.getCity();
				System.out.println("normalCity==================" + normalCity);
				if (normalCity == null) {
					ToastUtil.showToast(mContext, "未能获取城市信息，默认城市为北京");
					normalCity = "北京";
				} else {
					String[] str;
					// Splitting on the city suffix keeps the part before it, e.g. "北京市" becomes
					// ["北京"] and normalCity becomes "北京".
					str = normalCity.split("市");
					normalCity = str[0];
					if ("北京".equals(normalCity)) {

					}
				}
				// The network call cannot run on the callback's thread, so it goes to a new thread
				// after a one-second pause.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						sendRequest();
					}
				}).start();
			}
		}
	}

	// 创建天气数据
	private synchronized void sendRequest() {
		// Synchronized because the location callback and onResume can both start request threads;
		// this serialises them and their writes to the shared SendDataBean city.
		System.out.println("================sendRequest================");
		MHttpEntity mhe = null;
		try {
			// The first attempt always asks for the district name.
			SendDataBean.setCity(normalDistrict);
			mhe = MHttpEntity.sendhttpclient(SendDataBean.getData());
			if (mhe.getHentity() != null) {
				String getData;
				getData = EntityUtils.toString(mhe.getHentity());
				GsonBuilder gson = new GsonBuilder();
				response = gson.create().fromJson(getData,
						ResponseWrapper.class);

				// An error code of -3 leads to further requests, the last using the city name;
				// getData ends up holding the body of the last request that returned an entity.
				if (response.getError() == -3) {
					SendDataBean.setCity(normalDistrict);
					mhe = MHttpEntity.sendhttpclient(SendDataBean.getData());
					if (mhe.getHentity() != null) {
						getData = EntityUtils.toString(mhe.getHentity());
					}

					if (response.getError() == -3) {
						SendDataBean.setCity(normalCity);
						mhe = MHttpEntity
								.sendhttpclient(SendDataBean.getData());
						if (mhe.getHentity() != null) {
							getData = EntityUtils.toString(mhe.getHentity());
						}
					}
				}
				// The reply body travels to the handler as the message's obj.
				mhe.getMessage().obj = getData;
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// This method never sets arg1; the handler's success or failure branch is chosen by
		// whatever arg1 the entity's message carries.
		handler.sendMessage(mhe.getMessage());
	}

	/**
	 * A no-argument Handler is bound to the Looper of the thread that builds the fragment, so
	 * handleMessage can touch views even though sendRequest runs on a worker thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (null != msg) {
				switch (msg.arg1) {
				case succeed:
					try {
						if ("".equals(msg.obj.toString())) {

						} else {
							JSONObject obj = new JSONObject(msg.obj.toString());
							String ret = obj.getString("status");
							// The value is discarded, but getString still throws JSONException
							// when "date" is missing, so such a reply jumps to the catch and
							// nothing on screen changes.
							obj.getString("date");
							if(ret.equals("success")){
								// Saving only on success means a failed load is retried on the
								// next resume rather than waiting 15 minutes.
								SharedPreferencesUtil.saveLong(mContext, "MTABTIME",
										"mtabtime", now);
								tweatherlist.clear();
								JSONArray data = obj.getJSONArray("results");
								// Only the first entry of "results" is displayed.
								JSONObject item = data.getJSONObject(0);
								String pm25 = item.getString("pm25");
								String currentCity = item.getString("currentCity");
								text_city.setText(currentCity);
								String weatherdata = item.getString("weather_data");
								// An empty pm25 shows the no-data text with a transparent
								// background instead of a pollution band.
								if ("".equals(pm25)) {
									pm_tv.setText("PM2.5:");
									pm_img.setText(R.string.no_data);
									pm_img.setBackgroundColor(Color.TRANSPARENT);
								} else {
									pm_tv.setText("PM2.5:" + pm25);
									int pm = Integer.parseInt(pm25);

									// Bands are below 75, 75 to 99, 100 to 149, 150 to 199, and
									// 200 or more; e.g. pm 120 sets pollution_mild with ic_dl_d.
									if (pm < 75) {
										pm_img.setText(R.string.pollution_no);
										pm_img.setBackgroundResource(R.drawable.ic_dl_b);
									} else if (pm >= 75 && pm < 100) {
										pm_img.setText(R.string.pollution_little);
										pm_img.setBackgroundResource(R.drawable.ic_dl_c);
									} else if (pm >= 100 && pm < 150) {
										pm_img.setText(R.string.pollution_mild);
										pm_img.setBackgroundResource(R.drawable.ic_dl_d);
									} else if (pm >= 150 && pm < 200) {
										pm_img.setText(R.string.polltion_moderate);
										pm_img.setBackgroundResource(R.drawable.ic_dl_e);
									} else if (pm >= 200) {
										pm_img.setText(R.string.polltion_severe);
										pm_img.setBackgroundResource(R.drawable.ic_dl_f);
									}

								}
								// weather_data was read as a string above and is parsed again here
								// as an array, one bean per day.
								JSONArray jsonArray = new JSONArray(weatherdata);
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonitem = jsonArray.getJSONObject(i);
									WeatherSubBean bean = new WeatherSubBean();
									bean.setDate(jsonitem.getString("date"));
									bean.setDayPictureUrl(jsonitem.getString("dayPictureUrl"));
									bean.setNightPictureUrl(jsonitem.getString("nightPictureUrl"));
									bean.setTemperature(jsonitem.getString("temperature"));
									bean.setWeather(jsonitem.getString("weather"));
									bean.setWind(jsonitem.getString("wind"));
									tweatherlist.add(bean);
								}
								// The first day's weather text alone picks the background.
								String tianqi = jsonArray.getJSONObject(0).getString("weather");
								Calendar cal = Calendar.getInstance();
								// 设置背景
								if (tianqi.equals("晴") || tianqi.contains("晴转")) {
									// "Daytime" means hours 7 through 17, since both bounds are
									// strict: 06:59 and 18:00 use the night image. Each category
									// matches either the exact phrase or the phrase followed by
									// "转". Tests run in order, so "晴转多云" lands in the sunny case.
									// Text matching no category leaves the background unchanged.
									if (cal.get(Calendar.HOUR_OF_DAY) < 18
											&& cal.get(Calendar.HOUR_OF_DAY) > 6) {
										// 白天调用白天的晴天背景图
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.qing_baitian);
									} else {
										// 晚上
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.bg_fine_night);
									}
								} else if (tianqi.equals("雾") || tianqi.contains("雾转")) {
									// 雾
									if (cal.get(Calendar.HOUR_OF_DAY) < 18
											&& cal.get(Calendar.HOUR_OF_DAY) > 6) {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.wu_baitian);
									} else {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.wu_wanshang);
									}
								} else if (tianqi.equals("多云") || tianqi.contains("多云转")) {

									if (cal.get(Calendar.HOUR_OF_DAY) < 18
											&& cal.get(Calendar.HOUR_OF_DAY) > 6) {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.duoyun_baitian);
									} else {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.duoyun_wanshang);
									}
								} else if (tianqi.equals("阴") || tianqi.contains("阴转")) {
									if (cal.get(Calendar.HOUR_OF_DAY) < 18
											&& cal.get(Calendar.HOUR_OF_DAY) > 6) {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.bg_overcast);
									} else {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.yin_wanshang);
									}
								} else if (tianqi.equals("阵雨") || tianqi.contains("阵雨转")
										|| tianqi.equals("雷阵雨")
										|| tianqi.contains("雷阵雨转")
										|| tianqi.equals("雷阵雨伴有冰雹")
										|| tianqi.contains("雷阵雨伴有冰雹转")) {
									if (cal.get(Calendar.HOUR_OF_DAY) < 18
											&& cal.get(Calendar.HOUR_OF_DAY) > 6) {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.bg_thunder_storm);
									} else {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.leizhenyu_wanshang);
									}
								} else if (tianqi.equals("小雨")
										|| tianqi.equals("中雨")
										|| tianqi.contains("中雨转")
										|| tianqi.contains("小雨转")
										|| tianqi.equals("冻雨")
										|| tianqi.contains("冻雨转")) {
									if (cal.get(Calendar.HOUR_OF_DAY) < 18
											&& cal.get(Calendar.HOUR_OF_DAY) > 6) {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.xiaoyu_baitian);
									} else {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.xiaoyu_wanshang);
									}
								} else if (tianqi.equals("大雨")
										|| tianqi.contains("大雨转")
										|| tianqi.equals("暴雨")
										|| tianqi.contains("暴雨转")
										|| tianqi.equals("大暴雨")
										|| tianqi.contains("大暴雨转")
										|| tianqi.equals("特大暴雨")
										|| tianqi.contains("特大暴雨转")) {
									if (cal.get(Calendar.HOUR_OF_DAY) < 18
											&& cal.get(Calendar.HOUR_OF_DAY) > 6) {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.tedabaoyu_baitian);
									} else {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.tedabaoyu_wanshang);
									}
								} else if (tianqi.equals("雨夹雪")
										|| tianqi.contains("雨夹雪转")
										|| tianqi.equals("阵雪")
										|| tianqi.contains("阵雪转")
										|| tianqi.equals("小雪")
										|| tianqi.contains("小雪转")
										|| tianqi.equals("中雪")
										|| tianqi.contains("中雪转")
										|| tianqi.equals("大雪")
										|| tianqi.contains("大雪转")
										|| tianqi.equals("暴雪")
										|| tianqi.contains("暴雪转")) {
									if (cal.get(Calendar.HOUR_OF_DAY) < 18
											&& cal.get(Calendar.HOUR_OF_DAY) > 6) {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.xue_baitian);
									} else {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.xue_wanshang);
									}
								} else if (tianqi.equals("沙尘暴")
										|| tianqi.contains("沙尘暴转")
										|| tianqi.equals("浮尘")
										|| tianqi.contains("浮尘转")
										|| tianqi.equals("扬沙")
										|| tianqi.contains("扬沙转")
										|| tianqi.equals("强沙尘暴")
										|| tianqi.contains("强沙尘暴转")
										|| tianqi.equals("霾")
										|| tianqi.contains("霾转")) {
									if (cal.get(Calendar.HOUR_OF_DAY) < 18
											&& cal.get(Calendar.HOUR_OF_DAY) > 6) {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.shachenbao_baitian);
									} else {
										MTabActivty.mDrawerLayout.setBackgroundResource(R.drawable.shachenbao_wanshang);
									}
								}
								
								// When the first date string is longer than 14 characters, the
								// label shows characters from index 14 up to but not including the
								// last one.
								if (jsonArray.getJSONObject(0).getString("date").length() > 14) {
									temp.setText(jsonArray.getJSONObject(0).getString("date")
											.substring(14, jsonArray.getJSONObject(0).getString("date").length() - 1));
								} else if (jsonArray.getJSONObject(0).getString("temperature").length() > 5) {
									// Otherwise a longer temperature is split once on "~ " and the
									// second half is shown, e.g. "20 ~ 10℃" gives "10℃"; short
									// values are shown whole.
									String split[] = jsonArray.getJSONObject(0).getString("temperature").split("~ ", 2);
									temp.setText(split[1]);
								} else {
									temp.setText(jsonArray.getJSONObject(0).getString("temperature"));
								}
								// Must follow the refill of tweatherlist so the list view redraws
								// the new rows.
								adapter.notifyDataSetChanged();
								if (mDialog != null) {
									if (mDialog.isShowing()) {
										mDialog.dismiss();
									}
								}
								
							} else {
								// A reply whose status is not "success" closes the dialog and
								// shows an error toast, leaving the previous data on screen.
								if (mDialog != null) {
									if (mDialog.isShowing()) {
										mDialog.dismiss();
									}
								}
								Toast.makeText(mContext, "获取天气信息出错",
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// The failure code skips parsing entirely; it only closes the dialog and shows the
				// error toast.
				case fail:
					if (mDialog != null) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
					}
					ToastUtil.showToast(mContext, "获取天气信息出错");
					break;
				}
			}
		}
	};

	@Override
	public void onDestroyView() {
		// The location client started with the view stops with it.
		mLocationClient.stop();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		System.out.println("=================onResume=================");

		// Also the value stored as the last load time if the coming request succeeds.
		now = System.currentTimeMillis(); // 系统时间
		System.out.println("now============" + now);

		// Milliseconds since the stored last load; when nothing is stored this is meaningless, but
		// the zero check below handles that case first.
		long elapsed = now
				- SharedPreferencesUtil.getLong(mContext, "MTABTIME",
						"mtabtime");
		long day = elapsed / (24 * 60 * 60 * 1000);
		long hour = (elapsed / (60 * 60 * 1000) - day * 24);
		long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);

		// Recombines the parts into total whole minutes, the same as elapsed / 60000; e.g.
		// 3,723,000 ms gives day 0, hour 1, min 2, so 62.
		long timevalve = day * 24 * 60 + hour * 60 + min;

		System.out.println("elapsed==============" + elapsed);
		System.out.println("day==============" + day);
		System.out.println("hour==============" + hour);
		System.out.println("min==============" + min);

		System.out.println("时间差===============" + timevalve);
		// A stored value of 0 is treated as never loaded and always triggers a request.
		if (SharedPreferencesUtil.getLong(mContext, "MTABTIME", "mtabtime") == 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sendRequest();
				}
			}).start();
		} else {
			// Under 15 minutes the shown data is kept; on first open this request may run
			// alongside the one from the location fix, serialised by sendRequest's lock.
			if (timevalve >= 15) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						sendRequest();
					}
				}).start();
			}
		}

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Only the exit view is handled; any other clicked view does nothing.
		if (v == menu_exit) {

			new SweetAlertDialog(getActivity(), 0)
					.setTitleText("主人拜拜啦，随时欢迎您回来").setCancelText("好，拜拜")
					.setConfirmText("再看会").showCancelButton(true)
					.showConfirmButton(true)
					.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							// The SD card bitmap cache is cleared only when the auto-clear
							// preference is exactly 1.
							if (SharedPreferencesUtil.getInteger(mContext,
									"AUTOCLEARCACHE", "autoclearcache") == 1) {
								BitmapCache bitmapCache = new BitmapCache(
										mContext);
								bitmapCache.clearSdcardCache();
							}
							// finish closes the activity, and System.exit then ends the whole
							// process, including any running request thread.
							getActivity().finish();
							System.exit(0);
						}
					})
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							// The confirm button only closes the dialog and keeps the app running.
							sDialog.dismiss();
						}
					}).show();

		}
	}
}
