/*
 * Fills item_listview_tomorrow rows from a list of WeatherSubBean forecasts: date, weather, wind
 * and temperature go in as text, and the day and night pictures are fetched through a BitmapCache.
 * The constructor's list is kept by reference and has no setter, so changes made to it show after
 * notifyDataSetChanged.
 */
package com.renlabex.weizixun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlabex.weizixun.R;
import com.renlabex.weizixun.entity.WeatherSubBean;
import com.renlabex.weizixun.utils.BitmapCache;

import java.util.List;

/**
 * 天气预报列表：日期、白天和夜间的天气图、天气、风力、温度
 */
public class ListWeatherAdapter extends BaseAdapter {
	private Context mContext;
	private List<WeatherSubBean> list;
	private BitmapCache bitmapCache;

	public ListWeatherAdapter(Context context, List<WeatherSubBean> list) {
		mContext = context;
		this.list = list;
		// Each adapter makes its own BitmapCache, but they all point at the same images folder
		// under the external cache directory, so a picture downloaded for one list is read from
		// file by another.
		bitmapCache = new BitmapCache(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public WeatherSubBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_tomorrow, parent, false);
		}
		WeatherSubBean bean = list.get(position);
		((TextView) convertView.findViewById(R.id.list_date_nextday)).setText(bean.getDate());
		((TextView) convertView.findViewById(R.id.list_weather)).setText(bean.getWeather());
		((TextView) convertView.findViewById(R.id.list_wind)).setText(bean.getWind());
		((TextView) convertView.findViewById(R.id.list_temperature)).setText(bean.getTemperature());
		// display clears the old bitmap and tags each image view with its URL, so a recycled row
		// neither keeps nor later receives the icons of the row it showed before.
		bitmapCache.display((ImageView) convertView.findViewById(R.id.list_day_picture), bean.getDayPictureUrl());
		bitmapCache.display((ImageView) convertView.findViewById(R.id.list_night_picture), bean.getNightPictureUrl());
		return convertView;
	}
}
