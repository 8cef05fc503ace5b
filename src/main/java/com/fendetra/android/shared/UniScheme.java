/*
 * A process-wide singleton that holds the URI of the current request and the WebView that issued
 * it. Each getter parses the stored URI again on every call and returns null while no URI is
 * stored. setA2UParams stores both values and clearParams resets them. getA2UAllParams turns the
 * query into a Bundle, typing requestCode and sidOption as ints and rtnParam as a string array.
 */
package com.fendetra.android.shared;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.List;

/**
 * UniSign의 스키마를 대응하기 위함
 *
 */
public class UniScheme {

	/**
	 * Created on the first getInstance call and shared by every caller.
	 */
	private static UniScheme instance;

	private String app2unisignUri = null;
	private WebView webView = null;


	public static UniScheme getInstance() {
		if(instance == null)
			instance = new UniScheme();

		return instance;
	}


	public void clearParams(){
		this.app2unisignUri = null;
		this.webView = null;
	}


	/** app -> unisign params **/
	// all params
	public Bundle getA2UAllParams() {

		Bundle bRet = new Bundle();

		String a_query[] = null;
		try {
			// java.net.URI is tried first. On URISyntaxException the Android Uri parser reads the
			// query instead.
			a_query = new URI(app2unisignUri).getQuery().split("&");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			// java.net.URI 가 받지 않는 주소는 안드로이드 Uri 로 읽는다
			a_query = Uri.parse(app2unisignUri).getQuery().split("&");
		}

		for (String q : a_query)
		{

			String key = null;
			String val = null;
			// For example, "sidOption=3" gives nIdx 9, key "sidOption" and val "3". Both "flag"
			// and "a=" leave val null, which is later stored as "".
			int nIdx = q.indexOf("=");
			try {
				if(nIdx > 0)
					key = URLDecoder.decode(q.substring(0, nIdx), "UTF-8");
				else
					key = q;
				if(nIdx>0 && q.length() > nIdx+1)
					val = URLDecoder.decode(q.substring(nIdx+1), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if ("requestCode".equals(key) || "sidOption".equals(key))
			{
				// int
				bRet.putInt(key, Integer.parseInt(val));
				continue;
			}
			else if ("rtnParam".equals(key))
			{
				// Each rtnParam pair puts the same full array of every rtnParam value.
				bRet.putStringArray( key, getA2URtnParam() );
				continue;
			}

			// default
			if(val==null)
				val="";
			bRet.putString(key, val);
		}
		return bRet;
	}
	// app key

	public String getA2UAppKey()
	{
		if(this.app2unisignUri == null)
			return null;
		// getQueryParameter returns the first decoded occurrence of the key.
		return Uri.parse(this.app2unisignUri).getQueryParameter("appkey");
	}
	// host
	public String getA2UHost()
	{
		if(this.app2unisignUri == null)
			return null;
		// callUnisignByUri checks this host for null before launching.
		return Uri.parse(this.app2unisignUri).getHost();
	}
	// request code
	public String getA2URequestCode()
	{
		if(this.app2unisignUri == null)
			return null;		
		return Uri.parse(this.app2unisignUri).getQueryParameter("requestCode");
	}
	// return uri
	public String getA2URetURL()
	{
		if(this.app2unisignUri == null)
			return null;		
		return Uri.parse(this.app2unisignUri).getQueryParameter("retURL");
	}

	// rtn param
	public String[] getA2URtnParam()
	{
		if(this.app2unisignUri == null)
			return null;
		List<String> ret = Uri.parse(this.app2unisignUri).getQueryParameters("rtnParam");
		return ret.toArray(new String[0]);
	}

	// scheme
	public String getA2UScheme()
	{
		if(this.app2unisignUri == null)
			return null;
		return Uri.parse(this.app2unisignUri).getScheme();
	}
	
	// 유니사인으로 부터 받은 결과 콜백
	// all params
	public String getU2AAllParams(Bundle params)
	{
		Uri.Builder builder = new Uri.Builder();

		for(String key : params.keySet()) {

			// requestCode and resultState are read as ints, and every other key as a string.
			if(key.equals("requestCode") || key.equals("resultState")) {
				builder.appendQueryParameter(key, String.valueOf(params.getInt(key)));
			}
			else {
				builder.appendQueryParameter(key, params.getString(key));
			}
		}
		return null;
	}

	public void setU2AParams(String return_uri){
		// Replaces the stored URI but keeps the stored WebView.
		this.app2unisignUri = return_uri;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setA2UParams(String return_uri, WebView webview){
		// Overwrites any earlier request's URI and WebView.
		this.app2unisignUri = return_uri;
		this.webView = webview;
	}
}
