/*
 * Loads images for ImageViews off the main thread and keeps each downloaded picture as a file in
 * an images folder of the external cache directory. display tags the view with its URL, fetches or
 * reuses the file on a pool thread, and sets the bitmap back only if the tag still matches.
 * clearSdcardCache empties that folder.
 */
package com.renlabex.weizixun.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;

/**
 * 图片缓存：网络图片下载后存到外部存储的缓存目录，之后从文件读取
 */
public class BitmapCache {
	private File cacheDir;

	public BitmapCache(Context context) {
		cacheDir = new File(context.getExternalCacheDir(), "images");
	}

	/**
	 * 把 url 的图片显示到 view 上；view 的 tag 记着它当前要显示的 url，行被复用时旧图不会盖上去
	 */
	public void display(final ImageView view, final String url) {
		view.setTag(url);
		// Clearing first means a recycled view shows nothing, rather than the old row's picture,
		// while the new one loads.
		view.setImageBitmap(null);
		if (url == null || "".equals(url)) {
			return;
		}
		// The thread pool executor lets several images download at once instead of queuing on the
		// default serial executor.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// The file name is the URL's hashCode in decimal, so the same URL always maps to
				// the same file and is downloaded once.
				File file = new File(cacheDir, String.valueOf(url.hashCode()));
				try {
					if (!file.exists()) {
						cacheDir.mkdirs();
						HttpResponse response = HttpUtil.get(url);
						OutputStream out = new FileOutputStream(file);
						response.getEntity().writeTo(out);
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Decoding runs even after a failed download; a missing or unreadable file gives
				// null, which onPostExecute ignores.
				return BitmapFactory.decodeFile(file.getPath());
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 删除外部存储上缓存的图片文件
	 */
	public void clearSdcardCache() {
		// listFiles returns null when the folder does not exist yet, which is skipped; subfolders
		// are not walked.
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
