package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import com.renvorio.doforms.android.config.Config;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Account check and dispatch list download over HTTP. mCtx is used when checkAccount gets a null
 * context and for the mobile key lookup in downloadDispatchList.
 */
public final class CommonUtils {
	private Context mCtx;

	/**
	 * Saves the dispatch list to the cache folder and returns the HTTP status. Only network or I/O
	 * failures throw; a non-200 status is simply returned.
	 */
	public int downloadDispatchList(String url) throws Exception {
		HttpParams httpParameters = new BasicHttpParams();
		// Both the connect and read timeouts are 300000 ms, which is 5 minutes each.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
		HttpConnectionParams.setSoTimeout(httpParameters, 300000);
		// Redirects are not followed, so a 3xx status is returned to the caller as is.
		HttpClientParams.setRedirecting(httpParameters, false);
		
		String mobileKey = CommonUtils.getInstance().getMobileKey(mCtx);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		Log.d("CommonUtils", "downloadDispatchList - " + url + "?id=" + URLEncoder.encode(mobileKey));
		HttpGet httpget = new HttpGet(url + "?id=" + URLEncoder.encode(mobileKey));
		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity resEntityGet = response.getEntity();
			int responseCode = response.getStatusLine().getStatusCode();
			// The cached dispatch_synclist.xml is overwritten only on 200 with a body. Any other
			// status leaves the previous file untouched.
			if (responseCode == 200 && resEntityGet != null) {
	        	FileUtils.createFolder(GlobalConstants.CACHE_PATH);
	        	File f = new File(GlobalConstants.CACHE_PATH + "dispatch_synclist.xml");
				OutputStream os = new FileOutputStream(f);
				os.write(EntityUtils.toString(resEntityGet).getBytes());
				os.flush();
				os.close();
			}
			Log.e("CommonUtils", "downloadDispatchList - Response code:" + responseCode);
			return responseCode;
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
	        // Runs on both return and rethrow. Shutdown errors are ignored so they cannot mask the
	        // original exception.
	        try { httpclient.getConnectionManager().shutdown(); } catch (Exception e) {}
		}
	}	
	/**
	 * Returns "" when the package info cannot be read.
	 */
	public String getAppVersion(Context ctx){
		String ret = "";
		try {
			PackageInfo pkgInf = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
			if (Config.isDispatchDataReady()) {
				ret = pkgInf.versionName;
			} else {
				ret = pkgInf.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	/**
	 * Returns 200 when the server's mobile key matches the local one, and 900 on a mismatch, when
	 * no listed account matches, or on a 200 with no body. A 404 throws SocketTimeoutException so
	 * it is handled as a connection failure. A 500 or any other status except 900 throws
	 * Exception.
	 */
	public int checkAccount(Context context, String[] userInfo, JSONObject branding) throws Exception {

		if (context == null) {
			context = this.mCtx;
		}
		
		
		final String MOBILE_KEY = "MobileKey";
		String url = "https://beta.setup-server.example/clientMobileSetup";
		String appversion = getAppVersion(context);
		
		String mPhoneNumber = "";
		String mPIN = "";
		String mNickname = "";
		String mMobileKey = "";
		
		// With no userInfo, credentials come from the stored mobile row, and all four stay empty
		// if there is none. With userInfo, only elements 0 to 2 are read and the local mobile key
		// is left empty.
		if (userInfo == null) {
			FileDbAdapter fda = new FileDbAdapter(context);
			fda.openReadOnly();
			Cursor c = null;
			try {
				c = fda.fetchMobile();
				if (c.getCount() > 0)
				{
					mPhoneNumber = c.getString(c.getColumnIndex("phonenumber"));
					mPIN = c.getString(c.getColumnIndex("pin"));
					mNickname = c.getString(c.getColumnIndex("nickname"));
					mMobileKey = c.getString(c.getColumnIndex("mobilekey"));
				}
			}finally{
				// The cursor is closed before the database. If closing the cursor throws, the
				// database is still closed before the error propagates.
				if (c != null) {
					try { c.close(); } catch (Throwable e) {
						fda.closeReadOnly();
						throw e;
					}
				}
				fda.closeReadOnly();
			}
		} else {
		
			mPhoneNumber = userInfo[0];
			mPIN = userInfo[1];
			mNickname = userInfo[2];
		}
		
		
		// Prepare parameter
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
		HttpConnectionParams.setSoTimeout(httpParameters, 300000);
		HttpClientParams.setRedirecting(httpParameters, false);
		JSONStringer setupJsonParam = new JSONStringer();
		
		DefaultHttpClient httpclient = null;
		int iResponseCode = 0;

		try {
			// Only this first request sends PN_DEVICE_ID and mobileOsName. The per-account retries
			// below leave them out.
			setupJsonParam.object()
				.key("mobileNumber").value(mPhoneNumber)
				.key("mobilePin").value(mPIN)
				.key("mobileNickname").value(mNickname)
				.key("mobileOs").value(Build.VERSION.RELEASE)
				.key("mobileApp").value(appversion)
				
					.key("mdtaccount").value(CommonUtils.getInstance().getMdtAccount(context))	
					.key("mobileOsType").value("Android")
					.key("deviceModel").value(Build.MODEL)
					
					.key("mobileOsName").value("ANDROID")					
                    .key("PN_DEVICE_ID").value(GCMUtils.getRegistrationId(context))
				.endObject();
			
			Log.i("CommonUtils", "checkAccount: " + url);
			httpclient = new DefaultHttpClient(httpParameters);
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(setupJsonParam.toString());
			post.setEntity(entity);			
			post.setHeader("Content-type", "application/json");
			HttpResponse res = httpclient.execute(post);
			HttpEntity resEntity = res.getEntity();
			iResponseCode = res.getStatusLine().getStatusCode();
			Log.i("CommonUtils", "checkAccount Response code:" + iResponseCode);
			if (iResponseCode == 200) {
				if (resEntity != null) {
			        JSONObject jsonRes = new JSONObject(EntityUtils.toString(resEntity));
			        
			        Log.i("CommonUtils", "jsonRes :" + jsonRes.toString());
					if (jsonRes.has("MobileAppVersion"))
					{
				        String mobileAppVersion = jsonRes.getString("MobileAppVersion");
				        Log.i("CommonUtils", "Latest Mobile App Version " + mobileAppVersion);
				        
						// The latest version is stored as soon as it is reported, even if the key
						// check below then fails.
						SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(context).edit();
						edt.putString(ServerPreferences.KEY_LATEST_MOBILE_APP_VER, mobileAppVersion);
						edt.commit();
					}

					// With no MobileKey in the reply, every top-level value of the reply is taken
					// as an account id and retried one request at a time.
					if (!jsonRes.has(MOBILE_KEY)) {
						
						Log.i("CommonUtils", "checkAccount current mobile key: " + mMobileKey);
						Log.i("CommonUtils", "checkAccount mobile key list: " + jsonRes.toString());

						// No mobile key: try each account listed in the response
						boolean bFound = false;

						JSONObject jsonMobileKeySetSentByServer = new JSONObject(jsonRes.toString());
						JSONArray availableMdtAccounts =  jsonMobileKeySetSentByServer.names();
						// toJSONArray returns the values in the order of the names, so
						// getString(i) below yields a value, not a key.
						JSONArray availableMdtAccountsJson = jsonMobileKeySetSentByServer.toJSONArray(availableMdtAccounts);
						
						for(int i=0;i<availableMdtAccountsJson.length();i++){
							setupJsonParam = new JSONStringer();
							setupJsonParam.object()
							.key("mobileNumber").value(mPhoneNumber)
							.key("mobilePin").value(mPIN)
							.key("mobileNickname").value(mNickname)
							.key("mobileOs").value(Build.VERSION.RELEASE)
							.key("mobileApp").value(appversion)
							   .key("mdtaccount").value(availableMdtAccountsJson.getString(i))
								.key("mobileOsType").value("Android")
								.key("deviceModel").value(Build.MODEL)				
							.endObject();
							Log.i("CommonUtils", "checkAccount in account list: " + availableMdtAccountsJson.getString(i));	 
							
							httpclient = new DefaultHttpClient(httpParameters);
							post = new HttpPost(url);
							entity = new StringEntity(setupJsonParam.toString());
							post.setEntity(entity);			
							post.setHeader("Content-type", "application/json");
							
							res = httpclient.execute(post);
							resEntity = res.getEntity();
							iResponseCode = res.getStatusLine().getStatusCode();
							
							if (iResponseCode == 200) {
								if (resEntity != null) {
							        JSONObject jsonRes2 = new JSONObject(EntityUtils.toString(resEntity));
							        
							        Log.i("CommonUtils", "jsonRes2 :" + jsonRes2.toString());
							        
									if (jsonRes2.has("MobileAppVersion"))
									{
								        String mobileAppVersion = jsonRes2.getString("MobileAppVersion");
								        Log.i("CommonUtils", "Latest Mobile App Version " + mobileAppVersion);
								        
										SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(context).edit();
										edt.putString(ServerPreferences.KEY_LATEST_MOBILE_APP_VER, mobileAppVersion);
										edt.commit();
									}

							        if (jsonRes2.has(MOBILE_KEY)) {
										Log.i("CommonUtils", "checkAccount in account list: current mobile key: " + mMobileKey);
										Log.i("CommonUtils", "checkAccount in account list: mobile key: " + jsonRes2.getString(MOBILE_KEY));
										// The first account whose key equals the local key wins,
										// and the remaining accounts are not tried.
										if (mMobileKey.equals(jsonRes2.getString(MOBILE_KEY))) {
											bFound = true;

											// Check Branding
											try {
												if (branding != null) {
													if (jsonRes2.has("baner_mobile_background_color"))
													{
														branding.put("baner_mobile_background_color", jsonRes2.get("baner_mobile_background_color"));
													}
													
													if (jsonRes2.has("smartphone_branding_text"))
													{
														branding.put("smartphone_branding_text", jsonRes2.get("smartphone_branding_text"));
													}
													
													if (jsonRes2.has("smartphone_branding_text_color"))
													{
														branding.put("smartphone_branding_text_color", jsonRes2.get("smartphone_branding_text_color"));
													}
													
													if (jsonRes2.has("mobile_logo_image"))
													{
														branding.put("mobile_logo_image", jsonRes2.get("mobile_logo_image"));
													}
													
													for (String keys[] :MobileSettings.getAllKeys(context))
													{
														for (String key :keys)
														{
															if (jsonRes2.has(key))
															{																		
																branding.put(key, jsonRes2.get(key));
															}
														}
													}																			
												}
												
												if (jsonRes2.has("show_dispatch_btn")) {
													Log.i("CommonUtils", "setShowingDispatchButton: " + jsonRes2.getString("show_dispatch_btn"));
													CommonUtils.getInstance().setShowingDispatchButton(context, jsonRes2.getString("show_dispatch_btn"));
												}
												if (jsonRes2.has("show_get_data_btn")) {					
													Log.i("CommonUtils", "setShowingGetDataButton: " + jsonRes2.getString("show_get_data_btn"));
													CommonUtils.getInstance().setShowingGetDataButton(context, jsonRes2.getString("show_get_data_btn"));
												}
												
											} catch (Exception ex) {
											} finally {
												if (httpclient != null) {
													try { httpclient.getConnectionManager().shutdown(); } catch (Exception e) {}
												}
											}
											iResponseCode = HttpStatus.SC_OK;
											// Success
											return iResponseCode;
										}
							        }
								}
							}else {
								// A 900 from the server moves on to the next account. A 404, a 500
								// or any other status aborts the whole check.
								if (iResponseCode == 404) {
									throw new SocketTimeoutException();
								}else if (iResponseCode == 500) {
									throw new Exception("reponse code 500");
								} else if (iResponseCode != 900) {
									throw new Exception("reponse code:" + iResponseCode);
								} else{
									// unknown error, not because of connection
								}
							}
						}
						// Reaching here means no listed account returned the local key.
						if (!bFound) {
							iResponseCode = 900;
						}
						
						return iResponseCode;
					}
					
					Log.i("CommonUtils", "checkAccount current mobile key: " + mMobileKey);
					Log.i("CommonUtils", "checkAccount mobile key: " + jsonRes.getString(MOBILE_KEY));
					// A mobile key different from the local one is reported as 900
					if (!mMobileKey.equals(jsonRes.getString(MOBILE_KEY))) {
						iResponseCode = 900;
						return iResponseCode;
					}
					
					try {
						if (branding != null) {
							// Check Branding
							if (jsonRes.has("baner_mobile_background_color"))
							{
								branding.put("baner_mobile_background_color", jsonRes.get("baner_mobile_background_color"));
							}
							
							if (jsonRes.has("smartphone_branding_text"))
							{
								branding.put("smartphone_branding_text", jsonRes.get("smartphone_branding_text"));
							}
							
							if (jsonRes.has("smartphone_branding_text_color"))
							{
								branding.put("smartphone_branding_text_color", jsonRes.get("smartphone_branding_text_color"));
							}
							
							if (jsonRes.has("mobile_logo_image"))
							{
								branding.put("mobile_logo_image", jsonRes.get("mobile_logo_image"));
							}
							
							for (String keys[] :MobileSettings.getAllKeys(context))
							{
								for (String key :keys)
								{
									if (jsonRes.has(key))
									{																		
										branding.put(key, jsonRes.get(key));
									}
								}
							}																			
						}
						
						if (jsonRes.has("show_dispatch_btn")) {
							Log.i("CommonUtils", "setShowingDispatchButton: " + jsonRes.getString("show_dispatch_btn"));
							CommonUtils.getInstance().setShowingDispatchButton(context, jsonRes.getString("show_dispatch_btn"));
						}
						if (jsonRes.has("show_get_data_btn")) {					
							Log.i("CommonUtils", "setShowingGetDataButton: " + jsonRes.getString("show_get_data_btn"));
							CommonUtils.getInstance().setShowingGetDataButton(context, jsonRes.getString("show_get_data_btn"));
						}
						// The mobile notice flag is applied only on this direct-key path, not in
						// the per-account loop.
						if (jsonRes.has("mobileNoticeActive")) {					
							Log.i("CommonUtils", "setMobileNoticeActive: " + jsonRes.getString("mobileNoticeActive"));
							CommonUtils.getInstance().setMobileNoticeActive(context, jsonRes.getString("mobileNoticeActive"));
						}
						
					} finally {
						if (httpclient != null) {
							try { httpclient.getConnectionManager().shutdown(); } catch (Exception e) {}
						}
					}
					iResponseCode = HttpStatus.SC_OK;
					// Success
					return iResponseCode;
				} else {
					// A 200 without a body is reported as a mismatch.
					iResponseCode = 900;
				}
			} else {
				if (iResponseCode == 404) {
					throw new SocketTimeoutException();
				}else if (iResponseCode == 500) {
					throw new Exception("reponse code 500");
				} else if (iResponseCode != 900) {
					throw new Exception("reponse code:" + iResponseCode);
				} else{
					// unknown error, not because of connection
				}
			}

			return iResponseCode;
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
	        // httpclient is still null if building the request failed. The resulting
	        // NullPointerException is swallowed here so the original exception propagates.
	        try { httpclient.getConnectionManager().shutdown(); } catch (Exception e) {}
		}
		
	}

}
