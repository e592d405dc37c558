/*
 * Binds GzhMsgItem rows into gzh_msg_item views: title, date and source tag as text, and the
 * thumbnail through a BitmapCache that downloads and caches by URL. The list is read directly on
 * every call, so its current size and order are what the list view shows.
 */
package com.renlabex.weizixun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlabex.weizixun.R;
import com.renlabex.weizixun.entity.GzhMsgItem;
import com.renlabex.weizixun.utils.BitmapCache;

import java.util.List;

/**
 * 资讯列表的适配器：标题（读过的变灰）、缩略图、日期和来源
 */
public class FragmentAdapter extends BaseAdapter {
	private Context mContext;
	private List<GzhMsgItem> items;
	private BitmapCache bitmapCache;

	public FragmentAdapter(Context context, List<GzhMsgItem> items) {
		mContext = context;
		this.items = items;
		bitmapCache = new BitmapCache(context);
	}

	/**
	 * Only swaps the list reference; the caller must call notifyDataSetChanged afterwards, or the
	 * list view keeps drawing with the old count.
	 */
	public void setQueryRes(List<GzhMsgItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public GzhMsgItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row arrives as convertView and only needs rebinding; a new row is inflated
		// with parent for its layout params but not attached to it.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gzh_msg_item, parent, false);
		}
		GzhMsgItem item = items.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(item.getTitle());
		// Status 1 greys the title of a read item; every other value, including the default 0,
		// keeps it black.
		title.setTextColor(item.getStatus() == 1 ? Color.GRAY : Color.BLACK);
		((TextView) convertView.findViewById(R.id.date)).setText(item.getDate());
		((TextView) convertView.findViewById(R.id.tag)).setText(item.getTag());
		bitmapCache.display((ImageView) convertView.findViewById(R.id.imglink), item.getImgUrl());
		return convertView;
	}
}
