package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.views.HintImageView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CommonUtils {
	public String BLOCK_NAME;

	private Context mCtx;

	private Vector<ArrayList<String[]>> getNewForm() {
		Vector<ArrayList<String[]>> ret = new Vector<ArrayList<String[]>>();
		ArrayList<String[]> newForms = new ArrayList<String[]>();
		ArrayList<String[]> allForms = new ArrayList<String[]>();

		// Load file dispatch_synclist.xml
		File file = new File(GlobalConstants.CACHE_PATH + "dispatch_synclist.xml");
		if (file.exists()) {
			// Create FileDbAdapter
			FileDbAdapter fda = new FileDbAdapter(mCtx);
			fda.open();
			try {
				Document doc = null;
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db;
					db = dbf.newDocumentBuilder();
					doc = db.parse(file);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (doc != null) {
					NodeList formElements = doc.getElementsByTagName("form");
					int formCount = formElements.getLength();
					allForms = new ArrayList<String[]>();
					for (int i = 0; i < formCount; i++) {
						try {
							Node formNode = formElements.item(i);
							NamedNodeMap nNodeMap = formNode.getAttributes();
							String url = nNodeMap.getNamedItem("url").getNodeValue();

							String projectid = nNodeMap.getNamedItem("projectId").getNodeValue();
							String projectname = nNodeMap.getNamedItem("projectName").getNodeValue();
							String formid = nNodeMap.getNamedItem("formId").getNodeValue();
							String formKey = nNodeMap.getNamedItem("formKey").getNodeValue();

							String formname = "";
							if (formNode.getChildNodes().getLength() > 0) {
								for (int k = 0; k < formNode.getChildNodes().getLength(); k++) {
									formname = formname + formNode.getChildNodes().item(k).getNodeValue();
								}
							}
							// projectId and formId are required
							if (projectid != null && !projectid.equals("") && formid != null && !formid.equals("")) {
								allForms.add(new String[] { projectid, formid });
								// Check db to see if this form existed yet or not.
								Cursor c = fda.fetchFormByProjectFormKey(projectid, formid, formKey);
								try {
									if (mCtx instanceof Activity) {
										((Activity) mCtx).startManagingCursor(c);
									}
									if (c.getCount() == 0) {
										// New form
										newForms.add(new String[] { url, projectid, projectname, formid, formname, formKey });

									} else {
										// Update the stored project name if it was changed
										String projectCurrName = c.getString(c.getColumnIndex("project_name"));
										if (!projectname.equals(projectCurrName)) {
											int iCount = fda.updateProjectName(projectid, projectname);
											Log.i("CommonUtils", "updateProjectName: " + projectname + ", count :" + iCount);
										}
									}

									if (mCtx instanceof Activity) {
										((Activity) mCtx).stopManagingCursor(c);
									}
								} finally {
									c.close();
								}
							}
						} catch (Exception ex) {
							Log.e("CommonUtils", "getNewForm - Loading form error at " + i);
						}
					}
				}
			} finally {
				fda.close();
			}
		}
		ret.add(allForms);
		ret.add(newForms);
		return ret;
	}

	private boolean copyFormPathToDispacth(String projectid, String formid, String formkey, String dispacthPath) {
		FileDbAdapter fda = new FileDbAdapter(mCtx);
		fda.openReadOnly();
		boolean ret = false;

		String formPath = null;
		try {
			synchronized (this) {
				Cursor c = fda.fetchFormByProjectFormKey(projectid, formid, formkey);
				try {
					if (c.getCount() != 0) {
						formPath = c.getString(c.getColumnIndex("path"));
					}
				} finally {
					c.close();
				}

				if (formPath != null) {
					try {

						File fScr = new File(formPath);
						File fDest = new File(dispacthPath);

						new FileUtils();
						ret = FileUtils.copyFile(fScr, fDest);
					} catch (Exception e) {
						Log.i("copy", e.getMessage());
					}
				}
			}
		} finally {
			fda.closeReadOnly();
		}
		return ret;
	}

	public boolean checkExistFormPath(String projectid, String formid, String formkey) {
		FileDbAdapter fda = new FileDbAdapter(mCtx);
		fda.openReadOnly();
		boolean ret = false;
		try {
			synchronized (this) {
				Cursor c = fda.fetchFormByProjectFormKey(projectid, formid, formkey);
				try {
					if (c.getCount() != 0) {
						ret = true;
					}
				} finally {
					c.close();
				}
			}
		} finally {
			fda.closeReadOnly();
		}
		return ret;
	}
	// Download method for auto trigger!
	public boolean downloadFile(String[] records, String mUrl) throws Exception {
		boolean ret = false;
		String url = records[0];
		String projectid = records[1];
		String projectname = records[2];
		String formid = records[3];
		String formname = records[4];
		String formkey = records[5];
		String smsKey = records[6];

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 300000); // 5 minutes
		HttpConnectionParams.setSoTimeout(params, 300000);
		HttpClientParams.setRedirecting(params, false);
		String mobileKey = CommonUtils.getInstance().getMobileKey(mCtx);
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		if (mUrl.contains("https") && (!url.contains("https"))) {
			url = url.replace("http", "https");
		}
		Log.d("CommonUtils", "downloadFile - " + url);
		HttpGet httpget = new HttpGet(url);
		HttpResponse response;
		int responseCode;
		try {
			response = (HttpResponse) httpclient.execute(httpget);

			HttpEntity resEntityGet = response.getEntity();
			responseCode = response.getStatusLine().getStatusCode();
			// If status is OK 200
			if (responseCode == 200) {
				if (resEntityGet != null) {

					FileUtils.createFolder(GlobalConstants.DISPATCH_PATH);

					// Init filename
					String filename = FileUtils.validateFileName(formname);
					if (filename.length() > 200) {
						filename = filename.substring(0, 200);
						byte[] byteString = filename.getBytes();
						if (byteString.length > 200) {
							byte[] newName = new byte[200];
							for (int i = 0; i < 200; i++) {
								newName[i] = byteString[i];
							}
							filename = new String(newName);
						}
					}

					if (checkExistFormPath(projectid, formid, formkey)) {
						// Dispatch folder root + form name + year month date
						// hhmmss
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
						String time = sdf1.format(Calendar.getInstance().getTime());
						String path = GlobalConstants.DISPATCH_PATH + filename + "_" + time;
						String dispatchPath = null;
						if (FileUtils.createFolder(path)) {
							dispatchPath = path + "/" + filename + "_" + time + ".xml";
						}
						// Write xml form file to dispatch folder
						int i = 2;
						File f = new File(dispatchPath);
						while (f.exists()) {
							f = new File(path + "/" + filename + "_" + time + i + ".xml");
							i++;
						}
						OutputStream os = new FileOutputStream(f);
						os.write(EntityUtils.toString(resEntityGet).getBytes());
						os.flush();
						os.close();

						// Copy form path
						if (copyFormPathToDispacth(projectid, formid, formkey, path + "/" + filename + "_" + time + ".xmlorg")) {
							Log.i("CommonUtils", "Copy file success");
						} else {
							Log.i("CommonUtils", "FormPath is not exist");
						}
						// download medias
						downloadMediaFiles(dispatchPath, path, formid, null);
						FormInstance tmp = new FormInstance();
						if (tmp.parseFormFields(f.getAbsolutePath(), true) == false) {
							Log.i("CommonUtils", "downloadFile parseFormFields failed");
							return false;
						}

						String urlUpdateStatus = "http://beta.appserver.example/updateDispatchStatus";
						
						if (sendDispatchStatusReceivedToServer(smsKey, "Received", mobileKey, urlUpdateStatus)) {
							// Create RecordFile
							FileDbAdapter fda = new FileDbAdapter(mCtx);
							fda.open();
							try {
								synchronized (this) {
									Cursor c = fda.fetchDispatchByProjectFormKey(projectid, formid, smsKey);
									try {
										if (mCtx instanceof Activity) {
											((Activity) mCtx).startManagingCursor(c);
										}
										if (c.getCount() == 0) {
											fda.createRecordFile(f.getAbsolutePath(), "dispatch", "",
													projectid, projectname, formid, formname, formkey, smsKey);
											ret = true;
											Log.i("CommonUtils", "downloadFile - Added dispatch : formname:" + formname + ", formid: " + formid + ",projectname: "
													+ projectname + ",projectid: " + projectid + ",formkey: " + formkey + ",smsKey:" + smsKey);
											CommonUtils.getInstance().setRecordNeedToTrigger(mCtx, f.getAbsolutePath(), true);
										} else {
											ret = false;
											Log.e("CommonUtils", "downloadFile - Not add form due to duplicated dispatch" + formid + ",projectid: "
													+ projectid + ",formkey: " + formkey);
										}
										if (mCtx instanceof Activity) {
											((Activity) mCtx).stopManagingCursor(c);
										}
									} finally {
										c.close();
									}
								}
							} finally {
								fda.close();
							}
						} else {
							Log.e("CommonUtils", "An error while send status to server");
						}
					}
				} else {
					Log.e("CommonUtils", "downloadFile checkExistFormPath false: projectid:" + projectid + ", formid:" + formid + ", formkey:" + formkey);
				}
			} else {
				if (responseCode == 404) {
					throw new SocketTimeoutException();
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw e;
		} catch (StackOverflowError e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				httpclient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
			}
		}
		Log.e("CommonUtils", "Response code:" + responseCode);
		return ret;
	}

	/**
	 * Download all hint image in Form xml
	 * @param formXml
	 * @throws Exception
	 */
	private void downloadHintImage(String formXml) throws Exception {
		DocumentBuilderFactory builderFactory;
		DocumentBuilder docBuilder;
		Document docRoot;
		NodeList bindList;
		try {
			builderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = builderFactory.newDocumentBuilder();
			docRoot = docBuilder.parse(new ByteArrayInputStream(formXml.getBytes("UTF-8")));
			bindList = docRoot.getElementsByTagName("bind");
			if (bindList == null) {
				return;
			}
		} catch (Exception e) {
			Log.i("CommonUtils", "downloadHintImage error: ");
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < bindList.getLength(); i++) {
			try {
				Element node = (Element) bindList.item(i);
				String hintLink = node.getAttribute("hintlink");
				if (hintLink != null && !hintLink.trim().equals("")) {
					Log.i("CommonUtils", "downloadHintImage download url:" + hintLink);
					final URL url = new URL(hintLink);
					final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					InputStream is = null;
					is = (InputStream) url.getContent();
					final ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
					final byte[] chunk = new byte[8192];
					int read = 0;
					while ((read = is.read(chunk)) != -1) {
						imageBuffer.write(chunk, 0, read);
					}
					final byte[] imageData = imageBuffer.toByteArray();
					final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

					if (bitmap != null) {
						final String md5Str = HintImageView.getMd5Hash(hintLink);
						HintImageView.setHintImage(mCtx, bitmap, md5Str);
					}
					is.close();
				}
			} catch (FileNotFoundException e) {
				Log.e("CommonUtils", "downloadHintImage FileNotFoundException !");
			} catch (UnknownHostException e) {
				Log.e("CommonUtils", "downloadHintImage UnknownHostException !");
			} catch (MalformedURLException e) {
				Log.e("CommonUtils", "downloadHintImage MalformedURLException !");
			} catch (NegativeArraySizeException e) {
				Log.e("CommonUtils", "downloadHintImage NegativeArraySizeException !");
			} catch (SocketTimeoutException e) {
				Log.e("CommonUtils", "downloadHintImage SocketTimeoutException !");
				throw e;
			} catch (SocketException e) {
				Log.e("CommonUtils", "downloadHintImage SocketException !");
				throw e;
			} catch (Exception e) {
				Log.e("CommonUtils", "downloadHintImage Exception !");
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Checks that the link is an http(s) URL containing BLOCK_NAME
	 */
	public boolean validateMediaLink(String mediaLink) {
		Log.i("CommonUtils", "validateMediaLink: url: " + mediaLink);
		// Validate media format
		return !(mediaLink == null || mediaLink.trim().equals("") || !((mediaLink.indexOf("http://") != -1) || (mediaLink.indexOf("https://") != -1)) || mediaLink.indexOf(BLOCK_NAME) == -1);
	}

	public String parseMediaFileNameFromLink(String mediaLink) {
		Log.i("CommonUtils", "parseMediaFileNameFromLink mediaLink:" + mediaLink);
		int blockNamePos = mediaLink.lastIndexOf(BLOCK_NAME);
		String fileName = mediaLink.substring(blockNamePos + BLOCK_NAME.length());
		return fileName;
	}

}
