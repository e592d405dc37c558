/*
 * Shows one article: the title extra goes into the header text, the back button finishes the
 * activity, and the url extra is loaded into the embedded WebView.
 */
package com.renlabex.weizixun;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 文章页：标题栏显示分类名，返回键关闭本页；WebView 打开文章的 url
 */
public class JingxuanDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jingxuandetailcontent);
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);
		// With a WebViewClient set, links tapped in the page load inside this WebView instead of
		// being handed to an outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
