/*
 * Turns a URI sent from a WebView page into an Intent that launches an external signing app, then
 * turns that app's result into a URL that the same WebView loads. callUnisignByUri stores the URI
 * and WebView in the UniScheme singleton, and callWebResultByIntent reads them back later, so the
 * two calls must run in that order with no clearParams or setA2UParams call between them. A result
 * goes to retURL as query parameters. If procURL is present, the result is sent to procURL first
 * and then plain retURL is loaded.
 */
package com.fendetra.android.shared;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HybridAdapter {

	/**
	 * 하이브리드 호출용 Intent
	 * @param webview
	 * 			- 콜백으로 호출한 webview
	 * @param app2unisignUri
	 * 			- 유니사인 호출 URI
	 * @return Intent
	 */
	public static Intent callUnisignByUri(android.webkit.WebView webview, String app2unisignUri){

		Intent intent = null;
		try {
			// parseUri with flags 0 reads the string as an intent URI, and a malformed string
			// makes this method return null.
			intent = Intent.parseUri(app2unisignUri, 0);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		// Clearing the component and selector drops whatever the URI named, so the intent resolves
		// only by its action, data and categories.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		// if market
		if (app2unisignUri.equalsIgnoreCase("market://details?id=com.fendetra.android")) {
			// The market URI returns before any parameters are stored.
			return getMarketIntent();
		}

		//setting a2u params
		UniScheme.getInstance().setA2UParams(intent.getDataString(), webview);
		
		// The stored data string must yield a scheme, a host and a requestCode query parameter,
		// otherwise the stored state is cleared and null is returned.
		boolean isError = false;
		// uri scheme
		if(UniScheme.getInstance().getA2UScheme() == null)
		{
			isError = true;
		}
		// package name
		if(UniScheme.getInstance().getA2UHost() == null)
		{
			isError = true;
		}
		// request code
		if(UniScheme.getInstance().getA2URequestCode() == null)
		{
			isError = true;
		}

		if(isError) 
		{
			UniScheme.getInstance().clearParams();
			return null;
		}
		else
		{
			// If the package is not installed, the market intent is returned and the stored
			// parameters stay set.
			if(isUniSignInstalled( webview.getContext().getApplicationContext() ) == false)
			{
				return getMarketIntent();
			}
			else
			{
				// success
				intent.putExtras(UniScheme.getInstance().getA2UAllParams());
				// The extras carry every query parameter as parsed by getA2UAllParams.
				return intent;
			}
		}
	}

	/**
	 * 유니사인에서 반환된 결과 콜백함수
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * return boolean (success, fail)
	 */
	public static boolean callWebResultByIntent(int requestCode, int resultCode, Intent data){

		// return uri, request code check
		if (UniScheme.getInstance().getA2URetURL() == null)
		{
			UniScheme.getInstance().clearParams();
			return false;
		}
		// A stored requestCode of "7" accepts only a result with requestCode 7. A mismatch or a
		// non-OK result clears the stored state so the next request starts fresh.
		if(Integer.parseInt(UniScheme.getInstance().getA2URequestCode()) != requestCode) {
			UniScheme.getInstance().clearParams();
			return false;
		}

		// result code check
		if(resultCode != Activity.RESULT_OK) {
			UniScheme.getInstance().clearParams();
			return false;
		}

		// do return
		Bundle a2uParam = UniScheme.getInstance().getA2UAllParams();
		String appUrl = "";
		if( a2uParam.containsKey("procURL") ) {
			appUrl = doProc(a2uParam.getString("procURL"), data.getExtras(), a2uParam.getString("retURL"));
		}
		else{
			appUrl = doReturn(a2uParam.getString("retURL"), data.getExtras());
		}
		System.out.println("success : "+appUrl);
		// The WebView must be loaded before clearParams, because clearParams nulls the stored
		// WebView.
		UniScheme.getInstance().getWebView().loadUrl(appUrl);
		UniScheme.getInstance().clearParams();
		return true;
	}

	@SuppressWarnings("unused")
	private static boolean doHTTPGet(String procURL){

		// Any exception is printed and the method carries on.
		try {

			// HttpClient 객체 생성.
			HttpClient httpclient = new DefaultHttpClient();

			// Get 메소드와 URL 설정
			HttpGet httpget = new HttpGet(procURL);
			// 요청 실행
			httpclient.execute(httpget);
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return false;
	}

	@SuppressWarnings("unused")
	private static boolean doHTTPPost(String procURL, Bundle postParams){

		// Returns true when execute completes without throwing.
		try {
    		
			// HttpClient 객체
			HttpClient httpclient = new DefaultHttpClient();

			// http post 메소드 설정
			HttpPost httppost = new HttpPost(procURL);

			// POST방식 요청
			httpclient.execute(httppost);
			return true;

		} catch (Exception e) {
			e.printStackTrace();

			// 에러 발생시 false를 리턴
			return false;
		} 
	}

	private static String doProc(String procUrl, Bundle params, String retURL) {

		Uri.Builder builder = Uri.parse(procUrl).buildUpon();
		for(String key : params.keySet()) {

			if(key.equals("resultstate") || key.equals("requestCode") || key.equals("sidOption")) {
				// These keys are read as ints. A key whose value is not an int yields the default
				// 1.
				builder.appendQueryParameter(key, String.valueOf(params.getInt(key, 1)));
			}
			else if(key.equals("rtnParam")){
				for(String value : params.getStringArray(key)){
					builder.appendQueryParameter(key, value);
				}
			}
			else {
				builder.appendQueryParameter(key, params.getString(key));
			}
		}

		// 메인 스레드에서는 네트워크를 쓸 수 없으므로 다른 스레드에서 보내고 끝날 때까지 기다린다
		String procTarget = builder.build().toString();
		// join blocks the caller until the request finishes. An interrupt only prints its trace
		// and the method continues.
		Thread post = new Thread(() -> doHTTPPost(procTarget,null));
		post.start();
		try {
			post.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// return to
		return UniScheme.getInstance().getA2URetURL();
	}

	/**
	 * Encodes the extras the same way as doProc, but appends them to retURL and returns that URL
	 * directly.
	 */
	private static String doReturn(String retUrl, Bundle params) {
		Uri.Builder builder = Uri.parse(retUrl).buildUpon();
		for(String key : params.keySet()) {

			if(key.equals("resultstate") || key.equals("requestCode") || key.equals("sidOption")) {
				builder.appendQueryParameter(key, String.valueOf(params.getInt(key, 1)));
			}
			else if (key.equals("rtnParam")){
				for(String value : params.getStringArray(key)){
					builder.appendQueryParameter(key, value);
				}
			}
			else {
				builder.appendQueryParameter(key, params.getString(key));
			}
		}
		return builder.build().toString();
	}

	private static Intent getMarketIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse("market://details?id=com.fendetra.android"));
		// Aims the VIEW intent at the system resolver activity, so the user picks which app
		// handles the market URI.
		intent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
		intent.putExtra("requestCode", 0);
		return intent;
	}

	public static boolean isUniSignInstalled(Context context) {
		boolean installed = false;
		PackageManager pm = context.getPackageManager();
		// Scans the full installed list for an exact package-name match. Flags 0 requests no extra
		// metadata.
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);

		for (ApplicationInfo tmp : apps) {
			if (tmp.packageName.equals("com.fendetra.android")) {
				installed = true;
				break;
			}
		}

		return installed;
	}
}
