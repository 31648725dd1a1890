/*
 * Uploads saved form instances to a server as multipart HTTP POSTs on a background thread and
 * reports one result entry per instance to a listener. For each instance path, doInBackground
 * gathers the XML and media files in that path's folder and sends a first request with the XML, a
 * key read through FileDbAdapter and a checksum. It takes a new key from the server's JSON reply
 * and writes it back to the database. With that key it posts each media file alongside the XML,
 * then a request marked completed, and classifies the instance by the last response codes. Callers
 * set the server URL, context, media flag, action and listener before execute; the per-instance
 * fields mCurrentValue, mSmsKey and the two response codes let onCancelled report the instance
 * that was in progress.
 */
package org.raltalor.collect.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Background task for uploading completed forms.
 */
public class InstanceUploaderTask extends
		AsyncTask<String, Integer, ArrayList<String[]>> {

	/**
	 * Tag passed to every Log call in this class.
	 */
	private static String t = "InstanceUploaderTask";
	/**
	 * Size limit in bytes, applied to each XML and media file while mAction equals
	 * ACTION_CHECK_BIGFILE; a file whose FileBody length exceeds it is not attached and is counted
	 * toward the big-file total instead.
	 */
	private static long MAX_BYTES = 10483712L;

	/**
	 * Strings placed in the second slot of result entries, and values that setUploadAction may
	 * store in mAction. Only ACTION_CHECK_BIGFILE enables the size test;
	 * ACTION_NO_CHECK_FIRST_BIGFILE skips it until one instance reaches its result, while any
	 * other value, such as ACTION_OK_ALL_BIGFILE, skips it for the whole run.
	 */
	public static String NON_MEDIA_SENT = "non-media sent";
	public static String MEDIA_SENT_FAILED = "media sent failed";
	public static String ACTION_BIGFILE = "big_file";
	public static String ACTION_UPLOAD_FAILDED = "upload_failed";
	public static String ACTION_UPLOAD_COMPLETED_FAILDED = "upload_completed_failed";
	public static String ACTION_UPLOAD_CANCELLED = "upload_cancelled";
	public static String ACTION_UPLOAD_DELETED = "upload_deleted";
	public static String ACTION_OK_ALL_BIGFILE = "ok_all_big_file";
	public static String ACTION_CHECK_BIGFILE = "check_big_file";
	public static String ACTION_NO_CHECK_FIRST_BIGFILE = "check_first_big_file";

	/**
	 * Starts as ACTION_CHECK_BIGFILE, so an oversized file stops the run unless setUploadAction
	 * changed the value first.
	 */
	private String mAction = ACTION_CHECK_BIGFILE;

	/**
	 * Client of the request in flight, kept in a field so onPostExecute and onCancelled can shut
	 * its connection manager down from the UI thread; the media and completed-status requests set
	 * it back to null after their own shutdown.
	 */
	private DefaultHttpClient mHttpclient = null;

	InstanceUploaderListener mStateListener;
	String mUrl;
	/**
	 * When false, media files found in the folder are not sent, and a successful entry for such an
	 * instance carries NON_MEDIA_SENT in its status slot instead of an empty string.
	 */
	boolean bSendMediaOk;
	private Context mContext;
	/**
	 * Path of the instance being processed, so onCancelled can name it in the entry it adds.
	 */
	private String mCurrentValue = "";
	/**
	 * Last key read from the database or returned by the server. It is reset at the start of
	 * each instance.
	 */
	private String mSmsKey = "";
	/**
	 * Status of the first POST or, after a 201, of the completed-status POST; -1 means no usable
	 * reply for this instance yet.
	 */
	private int mResponseCode = -1;
	/**
	 * Status of the last media POST for the current instance. It is set to 201 at the start of
	 * each instance, so an instance with no media files passes the final success test, and to -1
	 * before each media request, so a request that throws leaves it failed.
	 */
	private int mResponseCodeMedia = -1;
	/**
	 * Public flag set false only while the first POST of an instance with no stored key is sent;
	 * it is set true again for the media phase and at the start of the next instance.
	 */
	public boolean isCancellable = true;
	/**
	 * Number of media files queued for the current instance.
	 */
	private int mediaCount = 0;
	/**
	 * Results collected across instances; each entry is {instance path, status, detail}, where
	 * detail is a key, an error message or a size in megabytes depending on the status.
	 */
	ArrayList<String[]> uploadedIntances;

	/**
	 * Target of every POST in the run; the URL is read again for each instance and each media
	 * phase.
	 */
	public void setUploadServer(String newServer) {
		mUrl = newServer;
	}

	public void setMediaSendOK(boolean mediaOk) {
		bSendMediaOk = mediaOk;
	}

	/**
	 * Context used to open FileDbAdapter, both for reading the stored key and for saving the key
	 * the server returns.
	 */
	public void setActivity(Context activity) {
		mContext = activity;
	}

	/**
	 * Processes each instance path in turn and returns the result list. Per instance: read the
	 * stored key, sort folder files into XML, media and skipped, stop the whole run on an
	 * oversized file, otherwise POST the XML, take the server's key from a 201 reply, POST each
	 * media file, then a completed-status request. An exception inside one instance becomes an
	 * ACTION_UPLOAD_FAILDED entry carrying its message, and the loop moves on to the next path.
	 */
	@Override
	protected ArrayList<String[]> doInBackground(String... values) {
		uploadedIntances = new ArrayList<String[]>();
		String smsKey = "";
		// Set by any oversized file and never cleared, which holds because finding one ends the
		// loop.
		boolean bBigFileInform = false;
		long fBigFileSize = 0;

		for (int i = 0; i < values.length; i++) {

			// Checked before each instance. Once cancelled, AsyncTask calls onCancelled rather
			// than onPostExecute, so this returned list is not delivered; onCancelled reads the
			// uploadedIntances field instead.
			if (isCancelled()) {
				Log.e(t, "upload cancel 1");
				return uploadedIntances;
			}
			try {
				mediaCount = 0;
				ArrayList<File> arrMediaFiles = new ArrayList<File>();
				// Sum of the lengths of the XML parts attached, kept as a double, so it is sent as
				// text such as "2048.0" for a 2,048-byte file.
				double checkSum = 0;

				fBigFileSize = 0;
				isCancellable = true;

				// Reports a 1-based position and the total, so the second of three instances gives
				// (2, 3).
				publishProgress(i + 1, values.length);

				smsKey = "";
				String nonmediaSent = "";

				// Connect and socket read timeouts are both 300,000 ms, five minutes, and
				// redirects are off, so a 3xx reply is not followed and falls to the generic
				// failure branch below.
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 300000);
				HttpConnectionParams.setSoTimeout(params, 300000);
				HttpClientParams.setRedirecting(params, false);
				mHttpclient = new DefaultHttpClient(params);
				HttpPost httppost = new HttpPost(mUrl);
				File fileXml = null;
				String mobileKey = "";

				// Per-instance state is reset here so onCancelled and the final classification see
				// only this instance's values.
				mCurrentValue = values[i];
				mSmsKey = "";
				mResponseCode = -1;
				mResponseCodeMedia = HttpStatus.SC_CREATED;

				// The whole folder holding the instance file is scanned and sent, not only the
				// given path; if the folder cannot be listed the instance fails with "Sent
				// failed".
				File[] md = new File(values[i]).getParentFile().listFiles();
				if (md == null) {
					Log.e(t, "There is no file to send");
					throw new Exception("Sent failed");
				}

				MultipartEntity entity = new MultipartEntity();

				// get sms key from DB
				FileDbAdapter fda;
				// Any failure while opening the database or reading the cursor becomes a "Sent
				// failed" entry. An empty cursor is not an error: an empty smskey part is sent and
				// mSmsKey stays empty.
				try {
					fda = new FileDbAdapter(mContext);
					fda.openReadOnly();
					try {
						File f = new File(values[i]);
						Log.i(t, "instance path :" + f.getAbsolutePath());
						Cursor c2 = fda
								.fetchFilesByPath(f.getAbsolutePath(), null);
						try {
						if (c2.getCount() > 0) {
								entity.addPart("smskey",
										new StringBody(c2.getString(c2
												.getColumnIndex("sms_key"))));
								Log.i(t,
										"smskey  send:: "
												+ c2.getString(c2
														.getColumnIndex("sms_key")));
								mSmsKey = c2.getString(c2
										.getColumnIndex("sms_key"));
							} else {
								entity.addPart("smskey",
										new StringBody(""));
							}
						} finally {
							// The cursor is closed before the read-only database is closed, and
							// both happen even when reading the key throws.
							if (c2 != null) {
								c2.close();
							}
						}
					} finally {
						fda.closeReadOnly();
					}
				} catch (Exception e1) {
					Log.e(t, "Sent file is not valid (sms key)");
					throw new Exception("Sent failed");
				}

				Log.i(t, "action " + mAction);
				// Files are visited in listFiles order. Each XML file adds its own id part and
				// overwrites mobileKey and fileXml, so with several XML files the last one visited
				// is the one reused in the media and completed-status requests.
				for (int j = 0; j < md.length; j++) {
					File f = md[j];

					// The .xml test ignores case, while the media test below compares extensions
					// exactly as written.
					if (f.getName().toLowerCase().endsWith(".xml")) {

						FileBody fb = new FileBody(f, "text/xml");
						try {
							// An XML file that cannot be parsed gives an empty key rather than an
							// error; a parsed file with no mobilekey element throws inside
							// getMobileKeyFromXml and is reported as "Form is not the current
							// version."
							mobileKey = getMobileKeyFromXml(f);
							Log.i(t, "mobilekey: " + mobileKey);
							entity.addPart("id", new StringBody(mobileKey));
						} catch (Exception e1) {
							Log.e(t, "Sent file is not valid (mobile key)");
							throw new Exception("Form is not the current version.");
						}
						fileXml = f;

						// Only under ACTION_CHECK_BIGFILE is an oversized file held back; its
						// length is added to fBigFileSize and it is never attached. Under any
						// other action the file is attached whatever its size.
						if (fb.getContentLength() > MAX_BYTES
								&& mAction.equals(ACTION_CHECK_BIGFILE)) {
							Log.i(t, "file " + f.getName() + " is too big");
							bBigFileInform = true;
							fBigFileSize += fb.getContentLength();
						} else {
							// Attached under the part name xml_submission_file, and only attached
							// XML lengths enter checkSum.
							entity.addPart("xml_submission_file", fb);
							checkSum += fb.getContentLength();
							Log.i(t, "added xml file " + f.getName());
						}

					} else if (isMediaFileType(f)) {
						FileBody fb = new FileBody(f);
						// Same size rule for media; files that pass it are queued for separate
						// requests later rather than added to this entity.
						if (fb.getContentLength() > MAX_BYTES
								&& mAction.equals(ACTION_CHECK_BIGFILE)) {
							Log.i(t, "file " + f.getName() + " is too big");
							bBigFileInform = true;
							fBigFileSize += fb.getContentLength();
						} else {
							// With media sending off, every media file that passes the size test
							// marks the instance with NON_MEDIA_SENT instead of being queued.
							if (bSendMediaOk) {
								arrMediaFiles.add(f);
								Log.i(t, "added media file " + f.getName());
							} else
								nonmediaSent = NON_MEDIA_SENT;
						}

					} else {
						Log
								.w(t,
										"unsupported file type, not adding file: "
												+ f.getName());
					}
				}

				mediaCount = arrMediaFiles.size();
				// A single oversized file switches this instance to the big-file report below, and
				// nothing is posted for it.
				if (!bBigFileInform) {
					Log.i(t, "Check sum :" + checkSum);
					try {
						entity.addPart("checksum",
								new StringBody(String.valueOf(checkSum)));
					} catch (Exception e1) {
						Log.e(t, "Sent file is not valid (Check sum)");
						throw new Exception("Sent failed");
					}
					httppost.setEntity(entity);
					HttpResponse response = null;
					try {	
						if (mSmsKey.trim().equals(""))
							isCancellable = false;
						// A SocketTimeoutException becomes the detail "Server being temporarily
						// unavailable"; any other exception from execute becomes "no Internet
						// connection".
						response = mHttpclient.execute(httppost);
					} catch (SocketTimeoutException stoe) {
						throw new Exception(
								"Server being temporarily unavailable");
					} catch (Exception e) {
						e.printStackTrace();
						throw new Exception("no Internet connection");
					}

					Header[] h = response.getHeaders("Location");
					if (h != null && h.length > 0) {
						h[0].getValue();
					} else {
						Log.e(t, "Location header was absent");
					}
					// The status decides the path: 201 continues toward the media phase; 401, 404,
					// 500 and any other code throw and become failed entries with the messages
					// shown; 901 records ACTION_UPLOAD_DELETED.
					mResponseCode = response.getStatusLine().getStatusCode();
					Log.i(t, "Response code:" + mResponseCode);
					if (mResponseCode == HttpStatus.SC_CREATED) {
						try {
							HttpEntity httpEntityGet = response.getEntity();
							if (httpEntityGet != null) {
								// The 201 body must be JSON with a string smskey. A missing body
								// leaves smsKey empty, so the media phase is skipped and the
								// instance ends as ACTION_UPLOAD_FAILDED; a body that is not JSON
								// or lacks smskey throws "Sent failed". An error while storing the
								// key is only logged, and the upload goes on with the key from the
								// reply.
								JSONObject jsonNewRecordRes = new JSONObject(
										EntityUtils.toString(httpEntityGet));
								smsKey = jsonNewRecordRes.getString("smskey");
								mSmsKey = smsKey;
								Log.i(t, "smskey result : " + smsKey);
								if (!smsKey.equals("")) {
									try {
										// Update sms key
										fda = new FileDbAdapter(mContext);
										fda.open();
										fda.updateSmsKey(values[i], smsKey);
										fda.close();
										Log
												.i(t,
														"Update sms key successfully ! "
																+ smsKey);
									} catch (Exception eUpdate) {
										Log.e(t, "Update sms key error: ");
										eUpdate.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							Log.e(t, "There is no sms key");
							throw new Exception("Sent failed");
						}
						// the final response code comes from the completed-status request
						mResponseCode = -1;
						// Sends (-1, -1) to the listener after the first POST succeeds; the catch
						// at the end of the loop sends the same pair on failure.
						publishProgress(-1, -1);
					} else if (mResponseCode == HttpStatus.SC_UNAUTHORIZED) {
						throw new Exception("Mobile unit unavailable");
					} else if (mResponseCode == HttpStatus.SC_NOT_FOUND) {
						throw new Exception(
								"Server being temporarily unavailable");
					}else if (mResponseCode == 901) { // Record has been deleted in
														// server
						String errorMsg = "Record has been deleted in server";
						Log.e(t, errorMsg);
						uploadedIntances
								.add(new String[] {
										values[i],
										ACTION_UPLOAD_DELETED,
										"Server: " + errorMsg });
						// Skips the classification and the reset of mAction below, so this entry
						// is the only one recorded for the instance.
						continue;
					} else if (mResponseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
						Log.e(t, "Sent failed - Response code 500");
						throw new Exception("Sent failed");
					}else {// status code <> 201
						Log.e(t, "Sent failed - Response code  "+mResponseCode);
						throw new Exception("Sent failed");
					}

				} else {
					// Reports the total held-back size in whole megabytes by integer division,
					// e.g. 15,000,000 bytes / 1,048,576 gives 14. The break ends the whole run:
					// later paths are neither tried nor given an entry.
					uploadedIntances.add(new String[] { values[i],
							ACTION_BIGFILE,
							String.valueOf(fBigFileSize / (1024 * 1024)) });
					break;
				}

				// Upload the media files, then send the completed status
				if (!bBigFileInform && !smsKey.equals("")) {

					// Reached only after a 201 reply that carried a non-empty key; otherwise the
					// instance goes straight to classification.
					isCancellable = true;
					publishProgress(i + 1, values.length);
					HttpParams params1 = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params1, 300000);
					HttpConnectionParams.setSoTimeout(params1, 300000);
					HttpClientParams.setRedirecting(params1, false);

					// One HttpPost is reused for every media request and for the completed-status
					// request, each time with a fresh entity and a fresh client built from
					// params1.
					HttpPost httppost1 = new HttpPost(mUrl);

					// count rises before each request, so it includes the file whose request broke
					// the loop. The completed status then goes out only when the loop reached the
					// last file and that file's reply was 201.
					int count = 0; // number of media files attempted
					// loop through all attached files
					for (File file : arrMediaFiles) {
						HttpResponse response = null;
						try {
							// Each media file gets its own client, shut down in the finally block
							// whether the request succeeds, breaks or returns on cancel.
							mHttpclient = new DefaultHttpClient(params1);
							// The cancel check comes before count rises, and the finally block
							// still shuts down the client just created.
							if (isCancelled()) {
								Log.i(t, "upload media cancel !");
								return uploadedIntances;
							}
							// get content multipart data
							count++;
							mResponseCodeMedia = -1;
							FileBody fbXml;
							// The instance XML is sent again with every media file, together with
							// the id and key.
							fbXml = new FileBody(fileXml, "text/xml");
							FileBody fb = null;
							// The extension is split as in isMediaFileType; because every queued
							// file passed that test with the same split, one of the three branches
							// below always sets fb.
							int period = file.getName().lastIndexOf(".") + 1;
							String ext = file.getName().substring(period);
							if (isImageFileType(ext)) {
								fb = new FileBody(file, "image/" + ext);
							} else if (isAudioFileType(ext)) {
								fb = new FileBody(file, "audio/" + ext);
							} else if (isVideoFileType(ext)) {
								fb = new FileBody(file, "video/" + ext);
							}
							try {
								MultipartEntity entity1 = new MultipartEntity();
								entity1.addPart("id", new StringBody(mobileKey));
								// Checksum here is the media length plus the XML length as a long,
								// e.g. 50,000 + 2,048 sends "52048", with no decimal part, unlike
								// the first request.
								entity1.addPart("checksum", new StringBody(
										String.valueOf(fb.getContentLength()
												+ fbXml.getContentLength())));
								Log.i(t, "mobileKey Media file:" + mobileKey);
								Log.i(t, "Check sum Media file:"
										+ (fb.getContentLength() + fbXml
												.getContentLength()));
								Log.i(t, "smsKey Media file:" + smsKey);
								entity1.addPart("smskey", new StringBody(smsKey));
								entity1.addPart("xml_submission_file", fbXml);
								// The media part is named after the file's own name.
								entity1.addPart(file.getName(), fb);
								httppost1.setEntity(entity1);

								// Any exception from building or sending breaks the loop with
								// mResponseCodeMedia still -1, so the completed status is not sent
								// and the instance is reported as ACTION_UPLOAD_COMPLETED_FAILDED
								// with its key.
								response = mHttpclient.execute(httppost1);
							} catch (SocketTimeoutException stoe) {
								stoe.printStackTrace();
								break;
							} catch (Exception e) {
								e.printStackTrace();
								break;
							}
							mResponseCodeMedia = response.getStatusLine()
									.getStatusCode();
							Log.i(t, "Response code for media: "
									+ mResponseCodeMedia + " - "
									+ file.getName());

							// A non-201 media reply stops the remaining files for this instance
							// and blocks the completed status.
							if (mResponseCodeMedia != HttpStatus.SC_CREATED) {
								break;
							}
						} finally {
							try {
								if (mHttpclient != null)
									mHttpclient.getConnectionManager()
											.shutdown();
							} catch (Exception e1) {
							}
							mHttpclient = null;
						}

					}

					// With no media files, count 0 equals the list size 0 and mResponseCodeMedia
					// still holds the 201 set at the start of the instance, so the completed
					// status is sent right after the first POST.
					try {
						// If all file uploaded, continue to send the
						// completed information to server
						if (!isCancelled()
								&& (count == arrMediaFiles.size())
								&& mResponseCodeMedia == HttpStatus.SC_CREATED) {
							FileBody fbXml;
							fbXml = new FileBody(fileXml, "text/xml");
							MultipartEntity entity2 = new MultipartEntity();
							entity2.addPart("id", new StringBody(mobileKey));
							// This checksum is the XML length alone, sent as a long.
							entity2.addPart("checksum", new StringBody(
									String.valueOf(fbXml.getContentLength())));
							Log.i(t,
									"sent completed status: mobileKey:"
											+ mobileKey);
							Log.i(t, "sent completed status: Check sum:"
									+ fbXml.getContentLength());
							Log.i(t, "sent completed status: smsKey:" + smsKey);
							// The completed part with value "true" is what sets this request apart
							// from the media requests, which carry the same id, key and XML.
							entity2.addPart("completed", new StringBody("true"));
							entity2.addPart("smskey", new StringBody(smsKey));
							entity2.addPart("xml_submission_file", fbXml);
							httppost1.setEntity(entity2);
							try {
								mHttpclient = new DefaultHttpClient(params1);
								HttpResponse response = mHttpclient
										.execute(httppost1);
								// mResponseCode takes this reply's status. If execute throws, the
								// catches below only print the trace and mResponseCode stays -1
								// from the first phase, so the instance ends as
								// ACTION_UPLOAD_COMPLETED_FAILDED.
								mResponseCode = response.getStatusLine()
										.getStatusCode();
							} finally {
								try {
									if (mHttpclient != null)
										mHttpclient.getConnectionManager().shutdown();
								} catch (Exception e1) {
								}
								mHttpclient = null;
							}
						}
					} catch (SocketTimeoutException stoe2) {
						stoe2.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					Log.i(t, "sent completed status: mResponseCode: "
							+ mResponseCode);

				}

				Log.i(t, "mResponseCode: " + mResponseCode
						+ ", mResponseCodeMedia: " + mResponseCodeMedia);
				// Example with key "K": first reply 201, every media reply 201 and completed reply
				// 201 give {path, "", "K"}; a completed reply of 500 gives {path,
				// ACTION_UPLOAD_COMPLETED_FAILDED, "K"}; an empty key gives {path,
				// ACTION_UPLOAD_FAILDED, "sent failed"}.
				if (mResponseCode == HttpStatus.SC_CREATED
						&& mResponseCodeMedia == HttpStatus.SC_CREATED)
					uploadedIntances
							.add(new String[] { values[i], nonmediaSent, smsKey });
				else if (smsKey.equals(""))
					uploadedIntances.add(new String[] { values[i],
							ACTION_UPLOAD_FAILDED, "sent failed"});
				else
					uploadedIntances.add(new String[] { values[i],
							ACTION_UPLOAD_COMPLETED_FAILDED , smsKey});

				// ACTION_NO_CHECK_FIRST_BIGFILE lifts the size test only until one instance
				// reaches this line; later instances are checked again. A thrown error or a 901
				// reply skips this line and keeps the test lifted for the next instance.
				if (mAction.equals(ACTION_NO_CHECK_FIRST_BIGFILE))
					mAction = ACTION_CHECK_BIGFILE;

			} catch (Exception e) {
				// The exception's message becomes the detail, e.g. "no Internet connection", and
				// the loop then continues with the next path.
				publishProgress(-1, -1);
				String msg = "Upload error :";
				Log.e(t, msg + e.getMessage());
				uploadedIntances.add(new String[] { values[i],
						ACTION_UPLOAD_FAILDED, e.getMessage() });
			}

		}

		return uploadedIntances;
	}

	/**
	 * Runs on the UI thread after a run that was not cancelled; it shuts down the last client
	 * still held and hands the whole list to the listener, holding the same lock as
	 * setUploaderListener.
	 */
	@Override
	protected void onPostExecute(ArrayList<String[]> value) {
		synchronized (this) {
			try {
				Log.i(t, "onPostExecute");
				if (mHttpclient != null) {
					mHttpclient.getConnectionManager().shutdown();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (mStateListener != null) {
				mStateListener.uploadingComplete(value);
			}
		}
	}

	/**
	 * Runs instead of onPostExecute after a cancel; it shuts down the client still held, appends
	 * one entry for mCurrentValue and reports the list gathered so far.
	 */
	@Override
	protected void onCancelled() {
		synchronized (this) {
			try {
				Log.i(t, "onCancelled");
				if (mHttpclient != null) {
					mHttpclient.getConnectionManager().shutdown();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (mStateListener != null) {
				Log.i(t, "onCancelled Response code: " + mResponseCode);
				Log.i(t, "onCancelled Response code for media: "
						+ mResponseCodeMedia);
				Log.i(t, "onCancelled mSmsKey: " + mSmsKey);

				// Mirrors the classification at the end of the loop but uses mSmsKey, which also
				// holds a key read from the database, so an instance whose key was already stored
				// is reported as ACTION_UPLOAD_COMPLETED_FAILDED even when the cancel came before
				// its first POST. A success here carries "" even when media were skipped.
				if (mResponseCode == HttpStatus.SC_CREATED
						&& mResponseCodeMedia == HttpStatus.SC_CREATED)
					uploadedIntances
							.add(new String[] { mCurrentValue, "", mSmsKey});
				else if (mSmsKey.equals(""))
					uploadedIntances.add(new String[] { mCurrentValue,
							ACTION_UPLOAD_FAILDED, "sent failed"});
				else
					uploadedIntances.add(new String[] { mCurrentValue,
							ACTION_UPLOAD_COMPLETED_FAILDED , mSmsKey });
				mStateListener.uploadingComplete(uploadedIntances);
			}
		}
	}

	/**
	 * Forwards the pair passed to publishProgress: (position, total) during the run, or (-1, -1)
	 * after a first POST succeeded or an instance failed.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		synchronized (this) {
			if (mStateListener != null) {
				mStateListener.progressUpdate(values[0], values[1]);
			}
		}
	}

	/**
	 * Uses the same lock as the three callbacks, so swapping or clearing the listener cannot
	 * happen in the middle of a callback; with a null listener, progress and results are dropped.
	 */
	public void setUploaderListener(InstanceUploaderListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}

	/**
	 * Read at each instance's size test; doInBackground itself turns ACTION_NO_CHECK_FIRST_BIGFILE
	 * back into ACTION_CHECK_BIGFILE once one instance completes.
	 */
	public void setUploadAction(String action) {
		mAction = action;
	}

	/*
	 * Turns off resolving of external entities and the external DTD where the parser supports it.
	 * Forms and records from the server are parsed through it as well.
	 */
	public static void disableExternalEntities(DocumentBuilderFactory dbf) {
		// The features are set in one try, so once one throws, those after it are not attempted.
		// Parsing then goes on with that parser's defaults.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
	}

	/**
	 * Returns the text of the first child of the first mobilekey element. A parse failure is
	 * printed and gives "", while a parsed document without that element makes item(0) null and
	 * the call throws a NullPointerException, which doInBackground reports as an outdated form.
	 */
	public String getMobileKeyFromXml(File file) {
		String mobileKey = "";
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (doc != null) {
			NodeList formElements = doc.getElementsByTagName("mobilekey"); // id
																			// elements
			Node n = formElements.item(0);

			// An empty mobilekey element has no children and leaves the key as "".
			if (n.getChildNodes().getLength() > 0) {
				mobileKey = n.getChildNodes().item(0).getNodeValue();
			}
		}
		return mobileKey;
	}

	/**
	 * Reads the mobilenumber, pin and nickname attributes of the first data element into a
	 * three-slot array, in that order. A parse failure leaves all three as "", while a missing
	 * element or attribute throws a NullPointerException to the caller.
	 */
	public String[] getAccountInfoFromXml(File file) {
		String[] account = { "", "", "" };
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (doc != null) {
			NodeList formElements = doc.getElementsByTagName("data"); // data
																		// elements
			Node n = formElements.item(0);

			NamedNodeMap nNodeMap = n.getAttributes();
			account[0] = nNodeMap.getNamedItem("mobilenumber")
					.getNodeValue();
			account[1] = nNodeMap.getNamedItem("pin")
					.getNodeValue();
			account[2] = nNodeMap.getNamedItem("nickname")
					.getNodeValue();
		}
		return account;
	}

	/*
	 * This is a method to check if the file provided is of a media file
	 * mimetype.
	 */
	private boolean isMediaFileType(File f) {
		boolean ret = false;
		// With no dot, lastIndexOf gives -1, so period is 0 and the whole name is taken as the
		// extension. "photo.JPG" yields "JPG", which matches nothing because every list entry is
		// lowercase and contains is case-sensitive.
		int period = f.getName().lastIndexOf(".") + 1;
		String ext = f.getName().substring(period);
		// Any match counts here; the order image, audio, video only matters in the upload loop,
		// where it picks the MIME type.
		if (isImageFileType(ext) || isAudioFileType(ext)
				|| isVideoFileType(ext)) {
			ret = true;
		}
		return ret;
	}

	// image extentions
	private boolean isImageFileType(String ext) {

		// The list is rebuilt on every call and searched linearly by contains, so repeated entries
		// such as "arw" or "tif" do not change the answer.
		Vector<String> types = new Vector<String>();

		types.add("001");
		types.add("2bp");
		types.add("411");
		types.add("8pbs");
		types.add("8xi");
		types.add("abm");
		types.add("acr");
		types.add("adc");
		types.add("afx");
		types.add("agif");
		types.add("agp");
		types.add("aic");
		types.add("ais");
		types.add("albm");
		types.add("apd");
		types.add("apm");
		types.add("apng");
		types.add("arr");
		types.add("art");
		types.add("artwork");
		types.add("arw");
		types.add("arw");
		types.add("asw");
		types.add("avatar");
		types.add("awd");
		types.add("awd");
		types.add("blkrt");
		types.add("blz");
		types.add("bm2");
		types.add("bmc");
		types.add("bmf");
		types.add("bmp");
		types.add("brk");
		types.add("brt");
		types.add("c4");
		types.add("cal");
		types.add("cals");
		types.add("cam");
		types.add("can");
		types.add("cd5");
		types.add("cdc");
		types.add("cdg");
		types.add("ce");
		types.add("cimg");
		types.add("cin");
		types.add("cit");
		types.add("cpc");
		types.add("cpd");
		types.add("cpg");
		types.add("cps");
		types.add("cpt");
		types.add("cpx");

		types.add("cr2");
		types.add("crw");
		types.add("csf");
		types.add("ct");
		types.add("cut");
		types.add("dcm");
		types.add("dcr");
		types.add("dcx");
		types.add("ddb");
		types.add("dds");
		types.add("dib");
		types.add("djv");
		types.add("djvu");
		types.add("dng");
		types.add("dpx");
		types.add("dt2");
		types.add("dtw");
		types.add("dvl");
		types.add("ecw");
		types.add("erf");
		types.add("exr");
		types.add("fac");
		types.add("face");
		types.add("fal");
		types.add("fax");
		types.add("fbm");
		types.add("fil");
		types.add("fits");
		types.add("fpg");
		types.add("fpx");
		types.add("frm");
		types.add("gbr");
		types.add("gfb");
		types.add("gif");
		types.add("gih");
		types.add("gim");
		types.add("gmbck");
		types.add("gp4");
		types.add("gpd");
		types.add("gro");
		types.add("grob");
		types.add("gry");
		types.add("hdp");
		types.add("hdr");
		types.add("hf");
		types.add("hpi");
		types.add("hr");
		types.add("hrf");
		types.add("ic1");
		types.add("ic2");
		types.add("ic3");
		types.add("ica");
		types.add("icb");
		types.add("icn");
		types.add("icon");
		types.add("ilbm");
		types.add("img");
		types.add("imj");
		types.add("info");
		types.add("ink");
		types.add("int");
		types.add("ipx");
		types.add("itc2");
		types.add("ithmb");
		// "ivr" is also in the video list; images are tested first, so such files are sent as
		// "image/ivr".
		types.add("ivr");
		types.add("j");
		types.add("j2c");
		types.add("j2k");
		types.add("jas");
		types.add("jb2");
		types.add("jbf");
		types.add("jbig");
		types.add("jbmp");
		types.add("jbr");
		types.add("jfi");
		types.add("jfif");
		types.add("jia");
		types.add("jif");
		types.add("jiff");
		types.add("jng");
		types.add("jp2");
		types.add("jpc");
		types.add("jpd");
		types.add("jpe");
		types.add("jpeg");
		types.add("jpf");
		types.add("jpg");
		types.add("jps");
		types.add("jpx");
		types.add("jtf");
		types.add("jwl");
		types.add("jxr");
		types.add("kdc");
		types.add("kdk");
		types.add("kfx");
		types.add("kic");
		types.add("kodak");
		types.add("kpg");
		types.add("lbm");
		types.add("mac");
		types.add("mat");
		types.add("max");
		types.add("mbm");
		types.add("mcs");
		types.add("mef");
		types.add("met");
		types.add("mic");
		types.add("mip");
		types.add("mix");
		types.add("mng");
		types.add("mnr");
		types.add("mos");
		types.add("mpf");
		types.add("mrb");
		types.add("mrw");
		types.add("msk");
		types.add("msp");
		types.add("ncd");
		types.add("ncr");
		types.add("nct");
		types.add("nef");
		types.add("neo");
		types.add("nrw");
		types.add("odi");
		types.add("omf");
		types.add("orf");
		types.add("ota");
		types.add("otb");
		types.add("oti");
		types.add("pac");
		types.add("pal");
		types.add("pap");
		types.add("pat");
		types.add("pbm");
		types.add("pc1");
		types.add("pc2");
		types.add("pc3");
		types.add("pcd");
		types.add("pcx");
		types.add("pdd");
		types.add("pdn");
		types.add("pe4");
		types.add("pe4");
		types.add("pef");
		types.add("pfr");
		types.add("pgm");
		types.add("pi1");
		types.add("pi2");
		types.add("pi2");
		types.add("pi3");
		types.add("pi4");
		types.add("pi5");
		types.add("pi6");
		types.add("pic");
		types.add("pic");
		types.add("pic");
		types.add("picnc");
		types.add("pict");
		types.add("pictclippi");
		types.add("pix");
		types.add("pix");
		types.add("pm");
		types.add("pm3");
		types.add("pmg");
		types.add("png");
		types.add("pni");
		types.add("pnm");
		types.add("pnt");
		types.add("pntg");
		types.add("pov");
		types.add("pov");
		types.add("pp4");
		types.add("pp5");
		types.add("ppf");
		types.add("ppm");
		types.add("prw");
		types.add("psb");
		types.add("psd");
		types.add("psf");
		types.add("psp");
		types.add("pspbrush");
		types.add("pspimage");
		types.add("ptg");
		types.add("ptx");
		types.add("ptx");
		types.add("pvr");
		types.add("pwp");
		types.add("px");
		types.add("pxm");
		types.add("pxr");
		types.add("pzp");
		types.add("qif");
		types.add("qti");
		types.add("qtif");
		types.add("raf");
		types.add("ras");
		types.add("raw");
		types.add("rgb");
		types.add("rgb");
		types.add("ric");
		types.add("rif");
		types.add("riff");
		types.add("rix");
		types.add("rle");
		types.add("rsb");
		types.add("rsr");
		types.add("rw2");
		types.add("s2mv");
		types.add("sar");
		types.add("scg");
		types.add("sci");
		types.add("scp");
		types.add("sct");
		types.add("scu");
		types.add("sdr");
		types.add("sff");
		types.add("sfw");
		types.add("sgi");
		types.add("shg");
		// "sid" is also in the audio list, and since images are tested first such files are sent
		// as "image/sid".
		types.add("sid");
		types.add("sig");
		types.add("sim");
		types.add("skitch");
		types.add("sld");
		types.add("smp");
		types.add("spc");
		types.add("spe");
		types.add("spiff");
		types.add("spp");
		types.add("spr");
		types.add("spu");
		types.add("sr");
		types.add("sr2");
		types.add("srf");
		types.add("ste");
		types.add("sumo");
		types.add("sun");
		types.add("suniff");
		types.add("sup");
		types.add("sva");
		types.add("t2b");
		types.add("taac");
		types.add("tb0");
		types.add("tex");
		types.add("tg4");
		types.add("tga");
		types.add("thm");
		types.add("thm");
		types.add("tif");
		types.add("tif");
		types.add("tiff");
		types.add("tjp");
		types.add("tn1");
		types.add("tn2");
		types.add("tn3");
		types.add("tny");
		types.add("tpi");
		types.add("trif");
		// "u" is also an audio entry; the image test runs first, so the type sent is "image/u".
		types.add("u");
		types.add("ufo");
		types.add("urt");
		types.add("v");
		types.add("vda");
		types.add("vff");
		types.add("vic");
		types.add("viff");
		types.add("vna");
		types.add("vss");
		types.add("vst");

		types.add("wb1");
		types.add("wbc");
		types.add("wbd");
		types.add("wbm");
		types.add("wbmp");
		types.add("wbz");
		types.add("wdp");
		types.add("web");
		types.add("wi");
		types.add("wic");
		types.add("wmp");
		types.add("wvl");

		types.add("x3f");
		types.add("xbm");
		types.add("xcf");
		types.add("xpm");
		types.add("xwd");

		types.add("y");
		// "yuv" also appears in the video list, but this list wins because it is tested first.
		types.add("yuv");
		types.add("zif");

		boolean ret = false;
		// Exact, case-sensitive match against the whole extension.
		if (types.contains(ext)) {
			ret = true;
		}
		return ret;
	}

	// sounds extentions
	private boolean isAudioFileType(String ext) {

		// Tested only after the image list, so entries also found there, such as "raw", "hdp" or
		// "dcm", are sent with an image MIME type rather than an audio one.
		Vector<String> types = new Vector<String>();

		types.add("3ga");
		types.add("3gpp");
		types.add("4mp");
		types.add("669");
		types.add("6cm");
		types.add("8cm");
		types.add("8med");
		types.add("8svx");
		types.add("a2m");
		types.add("aa");
		types.add("aa3");
		types.add("aac");
		types.add("aax");
		types.add("abc");
		types.add("abm");
		types.add("ac3");
		types.add("acd");
		types.add("acd-bak");
		types.add("acd-zip");
		types.add("acm");
		types.add("act");
		types.add("adg");
		types.add("afc");
		types.add("agm");
		types.add("ahx");
		types.add("aif");
		types.add("aifc");
		types.add("aiff");
		types.add("ais");
		types.add("akp");
		types.add("al");
		types.add("alaw");
		types.add("all");
		types.add("amf");
		types.add("amr");
		types.add("ams");
		types.add("ams");
		types.add("aob");
		types.add("ape");
		types.add("apf");
		types.add("apl");
		types.add("ase");
		types.add("at3");
		types.add("atrac");
		types.add("au");
		types.add("aud");
		types.add("aup");
		types.add("avr");
		types.add("awb");
		types.add("ay");
		types.add("band");
		types.add("bap");
		types.add("bdd");
		// "box" is also a video entry; audio is tested first, so these files go out as
		// "audio/box".
		types.add("box");
		types.add("bun");
		types.add("bwf");
		types.add("c01");
		types.add("caf");
		types.add("cda");
		types.add("cdda");
		types.add("cdr");
		types.add("cel");
		types.add("cfa");
		types.add("cidb");
		types.add("cmf");
		types.add("copy");
		types.add("cpr");
		types.add("cpt");
		types.add("csh");
		types.add("cwp");
		types.add("d00");
		types.add("d01");
		types.add("dcf");
		types.add("dcm");
		types.add("dct");
		types.add("ddt");
		types.add("dewf");
		types.add("df2");
		types.add("dfc");
		types.add("dig");
		types.add("dig");
		types.add("dls");
		types.add("dm");
		types.add("dmf");
		types.add("dmsa");
		types.add("dmse");
		types.add("drg");
		types.add("dsf");
		types.add("dsm");
		types.add("dsp");
		types.add("dss");
		types.add("dtm");
		types.add("dts");
		types.add("dtshd");
		types.add("dvf");
		types.add("dwd");
		types.add("ear");
		types.add("efa");
		types.add("efe");
		types.add("efk");
		types.add("efq");
		types.add("efs");
		types.add("efv");
		types.add("emd");
		types.add("emp");
		types.add("emx");
		types.add("esps");
		types.add("expression");
		types.add("f2r");
		types.add("f32");
		types.add("f3r");
		types.add("f4a");
		types.add("f64");
		types.add("far");
		types.add("fff");
		types.add("flac");
		types.add("flp");
		types.add("fls");
		types.add("frg");
		types.add("fsm");
		types.add("fzb");
		types.add("fzf");
		types.add("fzv");
		types.add("g721");
		types.add("g723");
		types.add("g726");
		types.add("gig");
		types.add("gp5");
		types.add("gpk");
		types.add("groove");
		types.add("gsm");
		types.add("gsm");
		types.add("h0");
		types.add("hdp");
		types.add("hma");
		types.add("hsb");
		types.add("ics");
		types.add("iff");
		types.add("imf");
		types.add("imp");
		types.add("ins");
		types.add("ins");
		types.add("it");
		types.add("iti");
		types.add("its");
		types.add("jam");
		types.add("jam");
		types.add("k25");
		types.add("k26");
		types.add("kar");
		types.add("kin");
		types.add("kit");
		types.add("kmp");
		types.add("koz");
		types.add("koz");
		types.add("kpl");
		types.add("krz");
		types.add("ksc");
		types.add("ksf");
		types.add("kt2");
		types.add("kt3");
		types.add("ktp");
		types.add("l");
		types.add("la");
		types.add("lqt");
		types.add("lso");
		types.add("lvp");
		types.add("lwv");
		types.add("m1a");
		types.add("m3u");
		types.add("m4a");
		types.add("m4b");
		types.add("m4p");
		types.add("m4r");
		types.add("ma1");
		types.add("mdl");
		types.add("med");
		// "mgv" is also in the video list; the audio test comes first, giving "audio/mgv".
		types.add("mgv");
		types.add("mid");
		types.add("midi");
		types.add("miniusf");
		types.add("mka");
		types.add("mlp");
		types.add("mmf");
		types.add("mmm");
		types.add("mmp");
		types.add("mo3");
		types.add("mod");
		types.add("mp1");
		types.add("mp2");
		types.add("mp3");
		types.add("mpa");
		types.add("mpc");
		types.add("mpga");
		types.add("mpu");
		types.add("mp_");
		types.add("mscx");
		types.add("mscz");
		types.add("msv");
		types.add("mt2");
		types.add("mt9");
		types.add("mte");
		types.add("mti");
		types.add("mtm");
		types.add("mtp");
		// "mts" is also in the video list, and audio is tested first, so ".mts" files are sent as
		// "audio/mts".
		types.add("mts");
		types.add("mus");
		types.add("mws");
		types.add("mxl");
		types.add("mzp");

		types.add("nap");
		types.add("nki");
		types.add("nra");
		types.add("nrt");
		types.add("nsa");
		types.add("nsf");
		types.add("nst");
		types.add("ntn");
		types.add("nvf");
		types.add("nwc");
		types.add("odm");
		types.add("oga");
		types.add("ogg");
		types.add("okt");
		types.add("oma");
		types.add("omf");
		types.add("omg");
		types.add("omx");
		types.add("ots");

		types.add("ove");
		types.add("ovw");
		types.add("ovw");
		types.add("pac");
		types.add("pat");
		types.add("pbf");
		types.add("pca");
		types.add("pcast");
		types.add("pcg");
		types.add("pcm");
		types.add("peak");
		types.add("phy");
		types.add("pk");
		types.add("pla");
		types.add("pls");
		types.add("pna");
		types.add("ppc");
		types.add("ppcx");
		types.add("prg");
		types.add("prg");
		types.add("psf");
		types.add("psm");
		types.add("ptf");
		types.add("ptm");
		types.add("pts");
		types.add("pvc");
		types.add("qcp");
		types.add("r");
		types.add("r1m");
		types.add("ra");
		types.add("ram");
		types.add("raw");
		types.add("rax");
		types.add("rbs");
		types.add("rbs");
		types.add("rcy");
		types.add("rex");
		types.add("rfl");
		types.add("rip");
		types.add("rmf");
		types.add("rmi");
		types.add("rmj");
		types.add("rmm");
		types.add("rmx");
		types.add("rng");
		types.add("rns");
		types.add("rol");
		types.add("rsn");
		types.add("rso");
		types.add("rti");
		types.add("rtm");
		types.add("rts");
		types.add("rvx");
		types.add("rx2");
		types.add("s3i");
		types.add("s3m");
		types.add("s3z");
		types.add("saf");
		types.add("sam");
		types.add("sap");
		types.add("sb");
		types.add("sbg");
		types.add("sbi");
		types.add("sbk");
		types.add("sc2");
		types.add("sd");
		types.add("sd");
		types.add("sd2");
		types.add("sd2f");
		types.add("sdat");
		types.add("sdii");
		types.add("sds");
		types.add("sdt");
		types.add("sdx");
		types.add("seg");
		types.add("seq");
		types.add("ses");
		types.add("sf");
		types.add("sf2");
		types.add("sfk");
		types.add("sfl");
		types.add("shn");
		types.add("sib");
		types.add("sid");
		types.add("sid");
		types.add("smf");
		types.add("smp");
		types.add("snd");
		types.add("snd");
		types.add("snd");
		types.add("sng");
		types.add("sng");
		types.add("sou");
		types.add("sppack");
		types.add("sprg");
		types.add("spx");
		types.add("sseq");
		types.add("sseq");
		types.add("ssnd");
		types.add("stm");
		types.add("stx");
		types.add("sty");
		types.add("svx");
		types.add("sw");
		types.add("swa");
		types.add("syh");
		types.add("syn");
		types.add("syw");
		types.add("syx");
		types.add("td0");
		types.add("tfmx");
		types.add("thx");
		types.add("toc");
		types.add("tsp");
		types.add("txw");
		types.add("u");
		types.add("ub");
		types.add("ulaw");
		types.add("ult");
		types.add("ulw");
		types.add("uni");
		types.add("usf");
		types.add("usflib");
		types.add("uw");
		types.add("uwf");

		types.add("vag");
		types.add("val");
		types.add("vap");
		types.add("vc3");
		types.add("vgm");
		types.add("vgz");
		types.add("vmd");
		types.add("vmf");
		types.add("vmf");
		types.add("voc");
		types.add("voi");
		types.add("vox");
		types.add("vpm");
		types.add("vqf");
		types.add("vrf");
		types.add("vtx");
		types.add("vyf");
		types.add("w01");
		types.add("wav");
		types.add("wav");
		types.add("wave");
		types.add("wax");
		types.add("wfb");
		types.add("wfd");
		types.add("wfp");
		types.add("wma");
		types.add("wow");
		types.add("wpk");
		types.add("wproj");
		types.add("wrk");
		types.add("wus");
		types.add("wut");
		types.add("wv");
		types.add("wvc");
		types.add("wve");
		types.add("wwu");
		types.add("wyz");
		types.add("xa");
		types.add("xa");
		types.add("xfs");
		types.add("xi");
		types.add("xm");
		types.add("xmf");
		types.add("xmi");
		types.add("xmz");
		types.add("xp");
		types.add("xrns");
		types.add("xsb");
		types.add("xspf");
		types.add("xt");
		types.add("xwb");
		types.add("ym");
		types.add("zvd");
		types.add("zvr");

		boolean ret = false;
		// Exact, case-sensitive match, as in the image list.
		if (types.contains(ext)) {
			ret = true;
		}
		return ret;
	}

	// video extentions
	private boolean isVideoFileType(String ext) {

		// Video is tested last, so this list decides the MIME type only for extensions absent from
		// both other lists, e.g. "mp4" gives "video/mp4", while "mod", "mts" or "yuv" never reach
		// it.
		Vector<String> types = new Vector<String>();

		types.add("264");
		types.add("3g2");
		types.add("3gp");
		types.add("3gp2");
		types.add("3gpp2");
		types.add("3mm");
		types.add("3p2");
		types.add("60d");
		types.add("787");
		types.add("aep");
		types.add("aepx");
		types.add("aet");
		types.add("aetx");

		types.add("ajp");
		types.add("amv");
		types.add("amx");
		types.add("arf");
		types.add("asf");
		types.add("asx");
		types.add("avb");
		types.add("avd");
		types.add("avi");
		types.add("avs");
		types.add("avs");
		types.add("axm");
		types.add("bdm");
		types.add("bdmv");
		types.add("bik");
		types.add("bin");
		types.add("bix");
		types.add("bmk");
		types.add("box");
		types.add("bs4");
		types.add("bsf");
		types.add("byu");
		types.add("camproj");
		types.add("camrec");
		types.add("clpi");
		types.add("cmmp");
		types.add("cmmtpl");
		types.add("cmproj");
		types.add("cmrec");
		types.add("cpi");
		types.add("cvc");
		types.add("d2v");
		types.add("d3v");
		types.add("dat");
		types.add("dav");
		types.add("dce");
		types.add("dck");
		types.add("ddat");
		types.add("dif");
		types.add("dir");
		types.add("divx");
		types.add("dlx");
		types.add("dmb");
		types.add("dmsm");
		types.add("dmsm3d");
		types.add("dmss");
		types.add("dnc");
		types.add("dpg");
		types.add("dream");
		types.add("dsy");
		types.add("dv");
		types.add("dv-avi");
		types.add("dv4");
		types.add("dvdmedia");
		types.add("dvr-ms");
		types.add("dvx");
		types.add("dxr");
		types.add("dzm");
		types.add("dzp");
		types.add("dzt");
		types.add("evo");
		types.add("eye");
		types.add("f4p");
		types.add("f4v");
		types.add("fbr");
		types.add("fbr");
		types.add("fbz");
		types.add("fcp");
		types.add("flc");
		types.add("flh");
		types.add("fli");
		types.add("flv");
		types.add("flx");
		types.add("gl");
		types.add("grasp");
		types.add("gts");
		types.add("gvi");
		types.add("gvp");
		types.add("hdmov");
		types.add("hkm");
		types.add("ifo");
		types.add("imovieproj");
		types.add("imovieproj");
		types.add("iva");
		types.add("ivf");
		types.add("ivr");
		types.add("ivs");
		types.add("izz");
		types.add("izzy");
		types.add("jts");
		types.add("lsf");
		types.add("lsx");
		types.add("m15");
		types.add("m1pg");
		types.add("m1v");
		types.add("m21");
		types.add("m21");
		types.add("m2a");
		types.add("m2p");
		types.add("m2t");
		types.add("m2ts");
		types.add("m2v");
		types.add("m4e");
		types.add("m4u");
		types.add("m4v");
		types.add("m75");
		types.add("meta");
		types.add("mgv");
		types.add("mj2");
		types.add("mjp");
		types.add("mjpg");
		types.add("mkv");
		types.add("mmv");
		types.add("mnv");
		// "mod" is also an audio entry, so this one never decides a file's type.
		types.add("mod");
		types.add("modd");
		types.add("moff");
		types.add("moi");
		types.add("moov");
		types.add("mov");
		types.add("movie");
		types.add("mp21");
		types.add("mp21");
		types.add("mp2v");

		types.add("mp4");
		types.add("mp4v");
		types.add("mpe");
		types.add("mpeg");
		types.add("mpeg4");
		types.add("mpf");
		types.add("mpg");
		types.add("mpg2");
		types.add("mpgindex");
		types.add("mpl");
		types.add("mpls");
		types.add("mpsub");
		types.add("mpv");
		types.add("mpv2");
		types.add("mqv");
		types.add("msdvd");

		types.add("msh");
		types.add("mswmm");
		types.add("mts");
		types.add("mtv");
		types.add("mvb");
		types.add("mvc");
		types.add("mvd");
		types.add("mve");
		types.add("mvp");
		types.add("mvy");
		types.add("mxf");
		types.add("mys");

		types.add("ncor");
		types.add("nsv");
		types.add("nuv");
		types.add("nvc");
		types.add("ogm");
		types.add("ogv");
		types.add("ogx");
		types.add("osp");
		types.add("par");
		types.add("pds");
		types.add("pgi");
		types.add("piv");
		types.add("playlist");
		types.add("pmf");
		types.add("prel");
		types.add("pro");
		types.add("prproj");
		types.add("psh");
		types.add("pssd");
		types.add("pva");
		types.add("pvr");
		types.add("pxv");
		types.add("qt");
		types.add("qtch");
		types.add("qtl");
		types.add("qtm");
		types.add("qtz");
		types.add("r3d");
		types.add("rcproject");
		types.add("rdb");
		types.add("rec");
		types.add("rm");
		types.add("rmd");
		types.add("rmp");
		types.add("rms");
		types.add("rmvb");
		types.add("roq");
		types.add("rp");
		types.add("rts");
		types.add("rts");
		types.add("rum");
		types.add("rv");
		types.add("sbk");
		types.add("sbt");

		types.add("scm");
		types.add("scm");
		types.add("scn");
		types.add("sec");
		types.add("seq");
		types.add("sfvidcap");
		types.add("smi");
		types.add("smil");
		types.add("smk");
		types.add("sml");
		types.add("smv");

		types.add("spl");
		types.add("srt");
		types.add("ssm");
		types.add("str");
		types.add("stx");
		types.add("svi");
		types.add("swf");
		types.add("swi");
		types.add("swt");
		types.add("tda3mt");
		types.add("tivo");
		types.add("tix");
		types.add("tod");
		types.add("tp");
		types.add("tp0");
		types.add("tpd");
		types.add("tpr");
		types.add("trp");
		types.add("ts");
		types.add("tvs");
		types.add("vc1");
		types.add("vcpf");
		types.add("vcr");
		types.add("vcv");
		types.add("vdo");
		types.add("vdr");
		types.add("veg");
		types.add("vem");
		types.add("vf");
		types.add("vfw");
		types.add("vfz");
		types.add("vgz");
		types.add("vid");
		types.add("viewlet");
		types.add("viv");
		types.add("vivo");
		types.add("vlab");
		types.add("vob");
		types.add("vp3");
		types.add("vp6");
		types.add("vp7");
		types.add("vpj");
		types.add("vro");
		types.add("vs4");
		types.add("vse");
		types.add("vsp");
		types.add("w32");
		types.add("wcp");
		types.add("webm");
		types.add("wlmp");
		types.add("wm");
		types.add("wmd");
		types.add("wmmp");
		types.add("wmv");
		types.add("wmx");
		types.add("wp3");
		types.add("wpl");
		types.add("wtv");
		types.add("wvx");
		types.add("xfl");
		types.add("xvid");
		// "yuv" is also in the image list, which is tested first, so this entry never decides a
		// type.
		types.add("yuv");
		types.add("zm1");
		types.add("zm2");
		types.add("zm3");
		types.add("zmv");

		boolean ret = false;
		// Exact, case-sensitive match; a false result from all three lists leaves the file out as
		// unsupported.
		if (types.contains(ext)) {
			ret = true;
		}
		return ret;
	}
}
