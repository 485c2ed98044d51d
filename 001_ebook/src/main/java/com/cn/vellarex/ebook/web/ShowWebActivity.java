/*
 * A plain WebView activity used as a picker: it loads the given page with JavaScript enabled and
 * returns the page's answer as its result.
 */
package com.cn.vellarex.ebook.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the URL of extra "index". The page hands back its choice by calling
 * window.ebook.select(result) from JavaScript; the activity then finishes with RESULT_OK and the
 * choice in extra "result".
 */
public class ShowWebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		// Links stay in this view instead of opening a browser.
		web.setWebViewClient(new WebViewClient());
		// Only methods marked @JavascriptInterface are reachable from page script; the second
		// argument exposes the object as window.ebook.
		web.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void select(String result) {
				Intent data = new Intent();
				data.putExtra("result", result);
				setResult(RESULT_OK, data);
				finish();
			}
		}, "ebook");
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("index"));
	}
}
