/*
 * Static helpers that connect an Android game to a remote leaderboard service and to the Facebook
 * Graph API. They post and queue scores, fetch ranked boards and friends' scores, and download and
 * cache profile pictures. getFacebookPicture, getFriendsScore, getLeaderboards and recordScore do
 * their work on a new thread and report through SGLeaderboardListener, so callbacks arrive off the
 * calling thread. Every leaderboard request is built by constructHttpPost, which signs the JSON
 * body with values from SGSharedVars, and scores that cannot be sent wait in SGSharedVars until
 * postAllScores drains them. Pictures flow from a Graph reply into scheduleDownload, which checks
 * a per-size URL cache and either loads the file from disk or hands it to DownloadTask.
 */
package com.calvotor.sdk.agent.handler.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.calvotor.sdk.agent.leaderboard.SGLBCriteria;
import com.calvotor.sdk.agent.leaderboard.SGLeaderboard;
import com.calvotor.sdk.agent.leaderboard.SGPlayer;
import com.calvotor.sdk.agent.leaderboard.SGPlayerImage;
import com.calvotor.sdk.agent.listener.SGLeaderboardListener;
import com.calvotor.sdk.lib.fb.DialogError;
import com.calvotor.sdk.lib.fb.FBSessionStore;
import com.calvotor.sdk.lib.fb.Facebook;
import com.calvotor.sdk.lib.fb.Facebook.DialogListener;
import com.calvotor.sdk.lib.fb.FacebookError;
import com.calvotor.sdk.util.SGHttpUtil;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SGLeaderboardHelper Class
 *
 */
@SuppressWarnings("deprecation")
public class SGLeaderboardHelper {

	/**
	 * Prefix passed to SGLog for every message logged by this helper.
	 */
	private static final String TAG = "SG_LEADERBOARD_HELPER : ";
	/**
	 * Graph error "type" value that triggers a re-authorization dialog instead of a plain error
	 * callback.
	 */
	private static final String FB_AUTH_EXCEPTION = "OAuthException";
	/**
	 * SGSharedVars key holding the JSON array of scores waiting to be sent; saveScore writes it
	 * and getSavedScores drains it.
	 */
	private static final String SG_LB_SCORES = "sg_lb_scores";
	/**
	 * Subfolder of the cache directory where downloaded pictures are stored, each named
	 * "<fbid>-<width>x<height>".
	 */
	private static final String CACHE_DIR = "SG_FB_PICS";

	/**
	 * Builds the signed form POST used by every leaderboard call. The body's "mid" value, if
	 * present, is taken and removed so it never appears in the payload; otherwise the "mat_id" key
	 * from vars is used. The JSON text is then altered, dropping every backslash and turning "="
	 * into ":", and its length after these changes is what the hash and the p parameter carry.
	 * JSON and crypto exceptions go to the caller, which turns them into an error callback or a
	 * saved score.
	 */
	@SuppressLint("DefaultLocale")
	private static HttpPost constructHttpPost(String url, JSONObject body,
			SGSharedVars vars, boolean isHigher) throws InvalidKeyException,
			UnsupportedEncodingException, NoSuchAlgorithmException,
			JSONException {

		String matId = null;
		// Saved scores carry their own "mid", so a queued score is sent with the ID stored when it
		// was saved rather than the current one.
		if (body.has("mid")) {
			matId = body.getString("mid");
			body.remove("mid");
		} else
			matId = vars.getKey("mat_id");

		// The replacements happen before the length is taken, so the length in h and p counts the
		// exact text that is sent, before URL encoding, in l.
		String json = body.toString().replace("\\", "").replace("=", ":");

		HttpPost post = new HttpPost(url);

		post.setHeader("Content-Type", "application/x-www-form-urlencoded");

		// Hash input is a plain concatenation with no separators: mat ID, game ID, "1.0",
		// "android", JSON length and API key; for mat ID "m1", game "g", length 12 and key "k" it
		// reads "m1g1.0android12k".
		String hashtemplate = String.format("%s%s%s%s%d%s", matId,
				vars.getSegaGameId(), "1.0", "android",
				json.length(), vars.getSegaAPIKey());
		// Same values joined by "||", but the API key is replaced by the ranking flag:
		// "m1||g||1.0||android||12||1" when isHigher is true, ending in 0 otherwise.
		String paramtemplate = String.format("%s||%s||%s||%s||%d||%d", matId,
				vars.getSegaGameId(), "1.0", "android",
				json.length(), isHigher ? 1 : 0);
		// Only l is URL-encoded; the SHA1 result goes into h and the parameter string is sent as
		// it stands in p.
		String postBody = String.format("l=%s&h=%s&p=%s",
				URLEncoder.encode(json), SGSharedUtil.getSHA1(hashtemplate),
				paramtemplate);

		post.setEntity(new StringEntity(postBody));

		return post;

	}

	/**
	 * Writes the whole picture URL cache back as one JSON string. All static synchronized methods
	 * here share the class lock, so this cannot interleave with a score read or write.
	 */
	private static synchronized void storePicURL(SGSharedVars vars, String jsonString) {

		vars.storeKeyValue("fb_pics", jsonString);

	}

	/**
	 * Returns the pending scores and deletes the key in one locked step, so a score saved
	 * afterwards lands in a fresh array instead of one already being sent.
	 */
	private static synchronized String getSavedScores(SGSharedVars vars) {

		String scores = vars.getKey(SG_LB_SCORES);
		vars.removeKey(SG_LB_SCORES);

		return scores;

	}

	/**
	 * Reads and deletes the picture URL cache; scheduleDownload merges new entries into it and
	 * stores it back with storePicURL.
	 */
	private static synchronized String getPicURL(SGSharedVars vars) {

		String url = vars.getKey("fb_pics");
		vars.removeKey("fb_pics");

		return url;
	}

	/**
	 * Two scores are the same entry when event name, player name and player ID all match as text;
	 * a missing field reads as "", so two scores both lacking fbId still match on that field.
	 */
	private static boolean compareEventScore(JSONObject jobj,
			JSONObject newScore) {

		if (jobj.optString("en").contentEquals(newScore.optString("en"))
				&& jobj.optString("fbname").contentEquals(
						newScore.optString("fbname"))
				&& jobj.optString("fbId").contentEquals(
						newScore.optString("fbId")))
			return true;

		return false;

	}

	/**
	 * Merges one score into the pending array under SG_LB_SCORES. An entry matching by
	 * compareEventScore is updated in place only when the new score beats it, and any match stops
	 * the search so no duplicate is added. Otherwise the score is appended with the current
	 * "mat_id" and its ranking flag, so postAllScores can rebuild the request later. A null score
	 * is ignored, and a parse or store failure is only logged, with no listener call.
	 */
	private static synchronized void saveScore(SGSharedVars vars,
			JSONObject score, boolean isHigher, SGLeaderboardListener listener) {

		if (score != null) {

			JSONArray scoreArray = null;

			try {
				String savedScores = vars.getKey(SG_LB_SCORES);

				// An empty stored value starts a new array; anything else must parse as a JSON
				// array or the catch below drops the score.
				if (savedScores.length() == 0)
					scoreArray = new JSONArray();
				else
					scoreArray = new JSONArray(savedScores);

				boolean updated = false;

				for (int i = 0; i < scoreArray.length(); i++) {

					JSONObject jobj = scoreArray.getJSONObject(i);

					if (SGLeaderboardHelper.compareEventScore(jobj, score)) {

						// Only a better score, as its leaderboard ranks, replaces the saved one.
						if (isHigher ? score.optLong("sc") > jobj.optLong("sc")
								: score.optLong("sc") < jobj.optLong("sc")) {
							// optLong reads the string "sc" values as numbers: with isHigher true
							// a saved "120" gives way to "150" but not to "90". The new "md"
							// replaces the old one, and putting a null there removes the saved
							// metadata.
							jobj.put("sc", score.optString("sc"));
							jobj.put("md", score.optJSONObject("md"));
						}

						// A matching entry counts as handled even when its score was not better,
						// so a worse score is dropped rather than queued twice.
						updated = true;

						break;

					}

				}

				if (!updated) {
					score.put("mid", vars.getKey("mat_id"));
					score.put("higher", isHigher);
					scoreArray.put(score);
				}

				vars.storeKeyValue(SG_LB_SCORES, scoreArray.toString());
				
				// The listener hears success although the score is only stored locally;
				// recordScore relies on this for its offline and failure paths.
				if(listener != null)
					listener.onRecordScoreSuccess();
				
			} catch (Exception e1) {
				SGLog.logInfo(TAG, "Acme leaderboard failed to save score.");
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Decides for each queued fbid whether its picture must be downloaded or can come from disk,
	 * then runs the downloads on a pool of three threads and waits for them. The picture cache is
	 * a JSON object keyed by size such as "50x50", each holding per-fbid objects with url, width
	 * and height. Both callers queue entries with "download" set to true, so only a hit in that
	 * cache can turn it false. An empty queue returns at once with no callbacks.
	 */
	private static void scheduleDownload(Context context, SGSharedVars vars,
			SGLeaderboardListener listener,
			Map<String, JSONObject> picDownloadQueue, int reqWidth, int reqHeight) {

		if (!picDownloadQueue.isEmpty()) {

			try {

				JSONObject sizeURLCache = null;
				JSONObject urlCache = null;

				String cache = getPicURL(vars);

				// An empty cache string builds a new cache holding only this size and queue,
				// leaving sizeURLCache null.
				if (cache.length() > 0) {
					urlCache = new JSONObject(cache);

					sizeURLCache = urlCache.optJSONObject(reqWidth + "x"
							+ reqHeight);

					if (sizeURLCache != null) {
						for (String fbid : picDownloadQueue.keySet()) {

							if (sizeURLCache.has(fbid)) {

								JSONObject jobj = sizeURLCache
										.getJSONObject(fbid);
								JSONObject newObj = picDownloadQueue.get(fbid);

								String url = jobj.optString("url");
								String newurl = newObj.optString("url");

								// Only the text after the last "/" is compared, so ".../a/p.jpg"
								// and ".../b/p.jpg" count as the same file.
								String fileName = url.substring(url
										.lastIndexOf("/") + 1);
								String newfileName = newurl
										.substring(newurl.lastIndexOf("/") + 1);

								int width = jobj.optInt("width");
								int newwidth = newObj.optInt("width");

								int height = jobj.optInt("height");
								int newheight = newObj.optInt("height");

								// Download again when the file name, width or height changed, or
								// when no file exists on disk for this fbid and size; otherwise
								// the disk copy is reused.
								newObj.put("download", !fileName
										.contentEquals(newfileName)
										|| width != newwidth
										|| height != newheight
										|| !isExists(context, fbid, reqWidth,
												reqHeight));

							} else {
								// A new fbid at a known size is added with its queue entry,
								// keeping its "download" flag.
								sizeURLCache.put(fbid,
										picDownloadQueue.get(fbid));
							}

						}
					} else {
						// The first request at this size stores the whole queue under the size
						// key.
						urlCache.put(reqWidth + "x" + reqHeight,
								new JSONObject(picDownloadQueue));
					}

				} else {
					urlCache = new JSONObject();
					urlCache.put(reqWidth + "x" + reqHeight, new JSONObject(
							picDownloadQueue));
				}

				// The merged cache is written back before any download starts.
				storePicURL(vars, urlCache.toString());

				// Three threads cap how many pictures download at once.
				ExecutorService executorPool = Executors
						.newFixedThreadPool(3);

				for (Entry<String, JSONObject> entry : picDownloadQueue
						.entrySet()) {

					JSONObject jObj = entry.getValue();

					try {

						if (jObj.optBoolean("download")) {
							executorPool.execute(new DownloadTask(context,
									entry.getKey(), reqWidth, reqHeight, jObj,
									listener));
						} else {

							// Served from disk with the URL and size held in the cache, which
							// matched the new ones on file name, width and height by the check
							// above.
							String fbid = entry.getKey();

							String url = sizeURLCache.getJSONObject(fbid)
									.optString("url");
							int width = sizeURLCache.getJSONObject(fbid)
									.optInt("width");
							int height = sizeURLCache.getJSONObject(fbid)
									.optInt("height");

							SGPlayerImage image = new SGPlayerImage(url, width,
									height, loadContents(context, fbid,
											reqWidth, reqHeight));

							// This path calls the listener without a null check, so callers must
							// pass one.
							listener.onFetchProfilePicture(fbid, image, true);
						}

					} catch (Exception e) {

						// A failure for one fbid reports only that fbid, and the loop goes on with
						// the rest.
						SGLog.logDebug(TAG,
								"Failed scheduling FB pic download for FB ID "
										+ entry.getKey());
						e.printStackTrace();
						listener.onFetchProfilePicture(entry.getKey(), null,
								false);

					}

				}

				// shutdown followed by awaitTermination makes the calling thread wait until every
				// DownloadTask has ended and called the listener.
				executorPool.shutdown();
				executorPool.awaitTermination(Integer.MAX_VALUE,
						TimeUnit.SECONDS);

			} catch (Exception e1) {
				// A failure outside the per-entry handling, such as an unparsable cache, reports
				// every queued fbid as failed.
				SGLog.logDebug(TAG, "Failed scheduling FB pic download ");
				e1.printStackTrace();
				for (String fbid : picDownloadQueue.keySet())
					listener.onFetchProfilePicture(fbid, null, false);

			}

		}
	}

	/**
	 * Method to fetch picture for a friend based on the FB ID received. If FB
	 * ID is null will try retrieving the FB ID of the logged in user. If FB
	 * authorization exception occurs will re-authorize the Facebook user.
	 * 
	 * @param activity
	 *            , Current Activity
	 * @param fbId
	 *            , Facebook ID of the user for whom picture has to be fetched
	 * @param facebook
	 *            , Facebook Object
	 * @param vars
	 *            , SGSharedVars object
	 * @param listener
	 *            , SGLeaderboardListener
	 */
	public static void getFacebookPicture(final Activity activity,
			String fbId, final Facebook facebook, final SGSharedVars vars,
			final int width, final int height,
			final SGLeaderboardListener listener) {

		// A null, empty or blank ID falls back to the stored "fb_id", so the call fetches the
		// signed-in user's own picture.
		if (fbId == null || fbId.length() == 0 || fbId.trim().length() == 0)
			fbId = vars.getKey("fb_id");

		// Copied into a final local so the Runnable and the re-authorization callback can capture
		// it.
		final String finalFBId = fbId;

		new Thread(new Runnable() {

			public void run() {
				try {

					Bundle param = new Bundle();

					// Field expansion asks for the picture at the requested size, e.g.
					// "id,picture.height(100).width(100)"; the parsed reply goes straight to
					// fetchFacebookPicture, which reads picture.data from it.
					param.putString("fields", "id,picture.height(" + height
							+ ").width(" + width + ")");

					String response = facebook.request(finalFBId, param);

					JSONObject jsonResp = new JSONObject(response);

					JSONObject error = jsonResp.optJSONObject("error");

					// Graph failures arrive as an "error" object in the body, so the check runs on
					// the parsed reply rather than on a status code.
					if (error != null) {

						String errorType = error.optString("type");

						if (errorType.contentEquals(FB_AUTH_EXCEPTION)) {

							SGLog.logInfo(TAG,
									"Get facebook picture. FB authorization exception");

							// On an OAuth error the user goes through the login dialog again; the
							// fetch is retried only from onComplete, and a cancelled dialog ends
							// the call with no listener callback.
							facebook.authorize(activity,
									new String[] { "email" },
									new DialogListener() {

										public void onCancel() {
										}

										public void onComplete(Bundle values) {
											try {
												SGLog.logInfo(
																TAG,
																"Get facebook picture Facebook re-authorization complete");

																// The session is saved before the retry so the
																// refreshed token is kept.
																FBSessionStore.save(facebook, activity);

																new Thread(
																		new Runnable() {

																			public void run() {

																				// A null reply makes fetchFacebookPicture request
																				// the Graph data again with the new session; it gets
																				// its own thread because it makes network calls and
																				// waits for the downloads.
																				fetchFacebookPicture(
																						activity.getApplicationContext(),
																						vars,
																						facebook,
																						finalFBId,
																						listener,
																						null,
																						width,
																						height);
															}
														}).start();
											} catch (Exception error) {

											}
										}

										public void onError(
												DialogError value) {

											SGLog.logInfo(
													TAG,
													"Get facebook picture Facebook re-authorization failed, AUTH_ERROR "
															+ value.getLocalizedMessage());

											// Both dialog failure paths report the same
											// "AUTH_ERROR" code.
											listener.onError("AUTH_ERROR");

										}

										public void onFacebookError(
												FacebookError error) {

											SGLog.logInfo(
													TAG,
													"Get facebook picture Facebook re-authorization failed, AUTH_ERROR "
															+ error.getLocalizedMessage());

											listener.onError("AUTH_ERROR");

										}

									});

						} else {
							SGLog.logInfo(
									TAG,
									"Get facebook picture, failed fetching friend details , Error type"
											+ errorType);
							// Other Graph errors are reported with their type appended to a
							// message.
							listener.onError("Get facebook picture, failed fetching friend details , Error "
									+ errorType);
						}

					} else {

						fetchFacebookPicture(activity,
								vars, facebook, finalFBId, listener, jsonResp,
								width, height);
					}

				} catch (IOException e) {
					// An IOException from the request is reported as "NETWORK_ERROR"; any other
					// failure, such as an unparsable reply, becomes "ERROR".
					SGLog.logInfo(TAG,
							"Acme get facebook picture failed.NETWORK_ERROR");
					e.printStackTrace();
					listener.onError("NETWORK_ERROR");
				} catch (Exception e) {
					SGLog.logInfo(TAG,
							"Acme get facebook picture failed.ERROR");
					e.printStackTrace();
					listener.onError("ERROR");
				}

			}
		}).start();

	}

	/**
	 * Method to fetch the scores of all the friends who has installed the
	 * application. Calls the FLB API and retrieves the scores and then for all
	 * the friends of the Facebook user with scores, will fetch their profile
	 * picture. SGLeaderboard Callback is notified with success or error. The
	 * scores fetched from the LB can be further filtered by passing
	 * appropriate metadata fields.
	 * 
	 * @param activity
	 *            , Current activity
	 * @param facebook
	 *            , Facebook
	 * @param vars
	 *            , SGSharedVars
	 * @param includedMetaFields
	 *            , Map of metadata fields with values to be included
	 * @param excludedMetaFields
	 *            , Map of metadata fields with values to be excluded
	 * @param listener
	 *            , SGLeaderboard Callback
	 */
	public static void getFriendsScore(final Activity activity,
			final Facebook facebook, final SGSharedVars vars,
			final String eventName, final boolean isHigher, final int width,
			final int height, final Map<String, String> includedMetaFields,
			final Map<String, String> excludedMetaFields,
			final SGLeaderboardListener listener) {

		new Thread(new Runnable() {

			public void run() {
				try {

					Bundle param = new Bundle();

					// Same request fetchFriendsScore makes when given no reply; "installed" marks
					// the friends who have the app.
					param.putString("fields", "installed,picture.height("
							+ height + ").width(" + width + ")");

					String response = facebook.request("me/friends", param);

					JSONObject jsonResp = new JSONObject(response);

					JSONObject error = jsonResp.optJSONObject("error");

					if (error != null) {

						String errorType = error.optString("type");

						// Handled as in getFacebookPicture: re-authorize on an OAuth error, report
						// other error types with their name.
						if (errorType.contentEquals(FB_AUTH_EXCEPTION)) {

							SGLog.logInfo(TAG,
									"Get friends score. FB authorization exception");

							facebook.authorize(activity,
									new String[] { "email" },
									new DialogListener() {

										public void onCancel() {
										}

										public void onComplete(Bundle values) {
											try {

												SGLog.logInfo(
																TAG,
																"Get friends score Facebook re-authorization complete");

																FBSessionStore.save(facebook, activity);

																new Thread(
																		new Runnable() {

																			public void run() {

																				// A null reply makes fetchFriendsScore request the
																				// friend list again with the refreshed session.
																				fetchFriendsScore(
																						activity.getApplicationContext(),
																						null,
																						facebook,
																						vars,
																						eventName,
																						isHigher,
																						width,
																						height,
																						includedMetaFields,
																						excludedMetaFields,
																						listener);
																			}
														}).start();
											} catch (Exception error) {

											}
										}

										public void onError(
												DialogError value) {

											SGLog.logInfo(
													TAG,
													"Get friends score Facebook re-authorization failed, AUTH_ERROR "
															+ value.getLocalizedMessage());

											listener.onError("AUTH_ERROR");

										}

										public void onFacebookError(
												FacebookError error) {

											SGLog.logInfo(
													TAG,
													"Get friends score Facebook re-authorization failed, AUTH_ERROR "
															+ error.getLocalizedMessage());

											listener.onError("AUTH_ERROR");

										}

									});

						} else {
							SGLog.logInfo(TAG,
									"Get friends score, failed fetching friend details , Error type"
											+ errorType);
							listener.onError("Get friends score, failed fetching friend details , Error "
									+ errorType);
						}

					} else {

						// The parsed friend list is handed over so fetchFriendsScore skips its own
						// me/friends request.
						fetchFriendsScore(activity.getApplicationContext(),
								jsonResp, facebook, vars, eventName, isHigher,
								width, height, includedMetaFields,
								excludedMetaFields, listener);
					}

				} catch (IOException e) {
					SGLog.logInfo(TAG,
							"Acme get friends score failed.NETWORK_ERROR");
					e.printStackTrace();
					listener.onError("NETWORK_ERROR");
				} catch (Exception e) {
					SGLog.logInfo(TAG,
							"Acme get friends score failed.ERROR");
					e.printStackTrace();
					listener.onError("ERROR");
				}

			}
		}).start();

	}

	/**
	 * Method to fetch the scores of all the players of the eventName specified.
	 * Calls the LB API and retrieves the scores of all the players. The offset
	 * of scores to be fetched is specified in the SGLBCriteria. SGLeaderboard
	 * Callback is notified with success or error.
	 * 
	 * @param vars
	 *            , SGSharedVars
	 * @param eventName
	 *            , Name of the LB
	 * @param isHigher
	 *            , If the highest score wins, isHigher true else false.
	 * @param listener
	 *            , SGLeaderboard Callback
	 */
	public static void getLeaderboards(final SGSharedVars vars,
			final String eventName, final SGLBCriteria[] criteria,
			final boolean isHigher, final SGLeaderboardListener listener) {

		new Thread(new Runnable() {

			public void run() {
				try {

					// Request body: {"en": event, "lbs": [{"criteria": {"count", "strank",
					// "higher"}, "lbsname"}]}, with the numbers sent as strings and the per-board
					// flag as "1" or "0".
					JSONObject lbRequest = new JSONObject();
					JSONArray lbs = new JSONArray();

					lbRequest.put("en", eventName);

					// A null criteria array throws here and ends as "ERROR"; an empty one sends an
					// empty "lbs" list.
					for (SGLBCriteria critObj : criteria) {

						JSONObject wrapCriteria = new JSONObject();
						JSONObject criteriaObj = new JSONObject();
						criteriaObj.put("count", String.valueOf(critObj.getCount()));
						criteriaObj.put("strank", String.valueOf(critObj.getStartRank()));
						criteriaObj.put("higher", (critObj.isHigher() ? "1" : "0"));

						wrapCriteria.put("criteria", criteriaObj);
						wrapCriteria.put("lbsname", critObj.getLeaderboardName());
						
						lbs.put(wrapCriteria);
						
					}

					lbRequest.put("lbs", lbs);

					// The method-level isHigher goes only into the signed p parameter; each
					// board's order comes from its own criteria.
					HttpResponse resp = SGHttpUtil.execute(constructHttpPost(
							"https://lb.games.example/lb",
							lbRequest, vars, isHigher));

					if (resp.getStatusLine().getStatusCode() == 200) {

						HttpEntity entity = resp.getEntity();

						// A 200 reply without an entity ends with no listener callback.
						if (entity != null) {

							String responseBody = SGSharedUtil.getResponseBody(entity);
							JSONObject lbResponse = new JSONObject(
									responseBody);
							JSONArray lbArray = lbResponse.getJSONArray("lbs");

							List<SGLeaderboard> allLB = new ArrayList<SGLeaderboard>();
							
							for(int i=0;i < lbArray.length();i++) {
								
								JSONObject lbResp = lbArray.getJSONObject(i);
								String name = lbResp.optString("lbsname");
								JSONArray playerArray = lbResp.getJSONArray("players");
								
								List<SGPlayer> players = new ArrayList<SGPlayer>();

								for (int j = 0; j < playerArray.length(); j++) {

									JSONObject scoreObj = playerArray
											.getJSONObject(j);
									SGPlayer player = new SGPlayer();

									player.setFbId(scoreObj.optString("fbid"));
									scoreObj.remove("fbid");

									player.setName(scoreObj.optString("fbname"));
									scoreObj.remove("fbname");

									// Long.valueOf on a missing rank or score ("" from optString)
									// throws NumberFormatException, which fails the whole call as
									// "ERROR".
									player.setRank(Long.valueOf(scoreObj
											.optString("rank")));
									scoreObj.remove("rank");

									player.setScore(Long.valueOf(scoreObj
											.optString("score")));
									scoreObj.remove("score");

									// The four known fields were removed above, so names() lists
									// only the extra fields, or is null when none remain, which
									// the loop guard handles.
									JSONArray names = scoreObj.names();

									Map<String, String> metaData = new HashMap<String, String>();

									// Retrieve the other fields and put them
									// in metadata field
									for (int k = 0; names != null && k < names.length(); k++)
										metaData.put(names.getString(k),
												scoreObj.optString(names
														.getString(k)));

									player.setMetadata(metaData);

									players.add(player);
								}
								
								SGLeaderboard leaderboard = new SGLeaderboard();
								leaderboard.setName(name);
								leaderboard.setPlayers(players);
								
								allLB.add(leaderboard);
								
							}
							
							// Boards are delivered in the order of the response array.
							listener.onFetchLeaderboards(eventName, allLB);

						}

					} else {

						SGLog.logInfo(TAG,
								"Acme get leaderboard failed. BAD_REQUEST");
						// Any status other than 200 is reported as "BAD_REQUEST".
						listener.onError("BAD_REQUEST");
					}

				} catch (IOException e) {
					SGLog.logInfo(TAG,
							"Acme get leaderboard failed. NETWORK_ERROR");
					e.printStackTrace();
					listener.onError("NETWORK_ERROR");
				} catch (Exception e) {
					SGLog.logInfo(TAG,
							"Acme get leaderboard failed. ERROR");
					e.printStackTrace();
					listener.onError("ERROR");
				}

			}
		}).start();

	}

	/**
	 * Method to post the scores to the LB. Application can also specify
	 * metadata fields which have to be associated with the scores. If the
	 * device is offline or the request fails, the score is saved locally.
	 * SGLeaderboard Callback is notified with success or error.
	 * 
	 * @param vars
	 *            , SGSharedVars Object
	 * @param eventName
	 *            , EventName of the LB
	 * @param score
	 *            , Score posted to LB
	 * @param isHigher
	 *            , If the highest score wins, then true else if lowest score
	 *            wins then false.
	 * @param metaFields
	 *            , Map of metadata to be associated with the score.
	 * @param listener
	 *            , SGLeaderboard Callback
	 */
	public static void recordScore(final SGSharedVars vars,
			final String eventName, final long score, final boolean isHigher,
			final Map<String, String> metaFields,
			final SGLeaderboardListener listener) {

		new Thread(new Runnable() {

			public void run() {

				// Declared outside the try so the catch can save what was built.
				JSONObject scoreReq = new JSONObject();

				try {

					// Sent as a string; saveScore later compares these strings as numbers through
					// optLong.
					scoreReq.put("sc", String.valueOf(score));
					scoreReq.put("en", eventName);
					// Player name and ID come from SGSharedVars; with the event name they form the
					// key saveScore merges on.
					scoreReq.put("fbname", vars.getKey("fb_realname"));
					scoreReq.put("fbId", vars.getKey("fb_id"));

					// Metadata is copied into "md" only when the map is non-empty; keys and values
					// stay strings.
					if (metaFields != null && metaFields.size() > 0) {

						JSONObject mdObjs = new JSONObject();

						Iterator<Entry<String, String>> iter = metaFields
								.entrySet().iterator();

						while (iter.hasNext()) {
							Entry<String, String> currEntry = iter.next();
							mdObjs.put(currEntry.getKey(), currEntry.getValue());
						}

						scoreReq.put("md", mdObjs);

					}

					// Offline, the score goes straight to local storage and the listener hears
					// success from saveScore.
					if (!SGSharedUtil.isOnline(vars.getAppContext())) {
						
						saveScore(vars, scoreReq, isHigher, listener);
						
					} else {
						
						HttpResponse resp = SGHttpUtil.execute(constructHttpPost(
								"https://lb.games.example/rs",
								scoreReq, vars, isHigher));

						if (resp.getStatusLine().getStatusCode() == 200) {
							
							// The listener is optional here; a null one simply gets no callback.
							if(listener != null)
								listener.onRecordScoreSuccess();
							
						} else {
							// A non-200 reply is reported as "BAD REQUEST" and the score is not
							// stored locally.
							SGLog.logInfo(
									TAG,
									"Acme leaderboard record score failed, saving score.Invalid server response "
											+ resp.getStatusLine()
													.getStatusCode());
							if(listener != null)
								listener.onError("BAD REQUEST");
							
						}
						
					}

				} catch (Exception e) {
					
					SGLog.logInfo(TAG,
							"Acme leaderboard record score failed, saving score");
					e.printStackTrace();
					
					// Any exception, including a network failure during the post, stores the score
					// for postAllScores.
					saveScore(vars, scoreReq, isHigher, listener);

				}

			}
		}).start();

	}

	/**
	 * Method to post all the saved scores to LB.
	 * 
	 * @param vars
	 *            , SGSharedVars Object
	 */
	public static void postAllScores(final SGSharedVars vars) {

		// Takes and clears the pending array on the caller's thread before the worker starts, so a
		// second call finds nothing to send.
		final String savedScores = getSavedScores(vars);

		if (savedScores.length() != 0) {

			new Thread(new Runnable() {

				public void run() {

					try {

						JSONArray scoreArray = null;

						if (savedScores.length() > 0)
							scoreArray = new JSONArray(savedScores);

						// Copied into a list so sent scores can be removed while iterating.
						List<JSONObject> scoreList = new ArrayList<JSONObject>();

						for (int i = 0; i < scoreArray.length(); i++)
							scoreList.add(scoreArray.getJSONObject(i));

						Iterator<JSONObject> iter = scoreList.iterator();

						while (iter.hasNext()) {

							JSONObject score = iter.next();
							// The flag is kept with the saved score but not sent in it.
							boolean isHigher = score.optBoolean("higher");
							score.remove("higher");

							try {
								HttpResponse resp = SGHttpUtil
										.execute(constructHttpPost(
												"https://lb.games.example/rs",
												score, vars, isHigher));

								if (resp.getStatusLine().getStatusCode() != 200) {
									SGLog.logInfo(
											TAG,
											"Acme leaderboard post score failed. Removing score. Invalid server response "
													+ resp.getStatusLine()
															.getStatusCode());
								}

								// Any reply, even a non-200 one, counts as done and drops the
								// score; only an exception keeps it for another attempt.
								iter.remove();

							} catch (Exception e) {
								SGLog.logInfo(TAG,
										"Acme leaderboard post score failed.");
								e.printStackTrace();
								// Restores the flag so the kept score is stored again with its
								// ranking order.
								score.put("higher", isHigher);
							}

						}

						// Scores still in the list go back through saveScore, merging with any
						// saved meanwhile; the null listener means no callbacks.
						for (JSONObject score : scoreList)
							saveScore(vars, score, score.optBoolean("higher"), null);

					} catch (JSONException e) {
						// A stored value that does not parse as a JSON array is logged and lost,
						// since the key was already cleared.
						SGLog.logInfo(TAG,
								"Acme leaderboard post all scores failed.");
						e.printStackTrace();
					}

				}
			}).start();

		}

	}

	/**
	 * Runnable that fetches one profile picture, writes it to the disk cache and reports the
	 * file's bytes to the listener. The image's own width and height from picData go into
	 * SGPlayerImage, while the file name uses the requested size, the same key scheduleDownload
	 * and isExists check.
	 */
	static class DownloadTask implements Runnable {

		private String fbId;
		private JSONObject picData;
		private SGLeaderboardListener listener;
		private Context mContext;
		/**
		 * Requested size, used only to name the cache file; it can differ from the size the server
		 * returned.
		 */
		private int reqWidth, reqHeight;

		public DownloadTask(Context context, String fbId, int width,
				int height, JSONObject picData, SGLeaderboardListener listener) {
			this.fbId = fbId;
			this.picData = picData;
			this.listener = listener;
			this.mContext = context;

			this.reqHeight = height;
			this.reqWidth = width;

		}

		public void run() {

			// A new client per task; tasks run on scheduleDownload's pool.
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = null;
			String url = picData.optString("url");
			int picWidth = picData.optInt("width");
			int picHeight = picData.optInt("height");

			try {
				
				httpGet = new HttpGet(url);

				HttpResponse httpResponse = httpClient.execute(httpGet);

				// A bad status is turned into an exception so it takes the same cached-file
				// fallback as a network failure.
				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					throw new Exception(
							"Failed to download picture, Invalid HTTP response");
				}

				HttpEntity entity = httpResponse.getEntity();

				if (entity != null) {
					InputStream stream = null;

					try {
						stream = entity.getContent();

						// The body goes to a ".tmp" file renamed only after the stream ends, so
						// isExists and loadContents never see a half-written picture under the
						// final name; the delete clears a leftover from an earlier attempt.
						File tempFile = new File(getDiskCacheDir(mContext)
								+ File.separator + fbId + "-" + reqWidth + "x"
								+ reqHeight + ".tmp");
						tempFile.delete();

						File permFile = new File(getDiskCacheDir(mContext)
								+ File.separator + fbId + "-" + reqWidth + "x"
								+ reqHeight);

						OutputStream output = new BufferedOutputStream(
								new FileOutputStream(tempFile));
						byte data[] = new byte[1024];

						int bytesRead = 0;

						try {
							while ((bytesRead = stream.read(data)) != -1) {
								output.write(data, 0, bytesRead);
							}
						} finally {
							output.close();
						}

						// Reading back the file just written gives the listener the bytes of the
						// cached copy.
						tempFile.renameTo(permFile);

						SGPlayerImage playerImage = new SGPlayerImage(url,
								picWidth, picHeight, loadContents(mContext,
										fbId, reqWidth, reqHeight));
						listener.onFetchProfilePicture(fbId, playerImage, true);

					} catch (Exception e) {
						e.printStackTrace();
						// A failure while writing or reading the file is reported directly,
						// without the cached fallback below.
						listener.onFetchProfilePicture(fbId, null, false);
					} finally {

						if (stream != null) {
							stream.close();
						}
						// consumeContent releases the resources held by the entity.
						entity.consumeContent();
					}
				}

			} catch (Exception e) {
				// Aborting releases the connection if the request was under way.
				if(httpGet != null)
					httpGet.abort();
					
				SGLog.logDebug(TAG, "Failed downloading FB image for FBID "
						+ fbId);
				e.printStackTrace();

				// Fall back to the cached picture, stored under the requested size
				if (isExists(mContext, fbId, reqWidth, reqHeight)) {
					try {
						SGPlayerImage playerImage = new SGPlayerImage(url,
								picWidth, picHeight, loadContents(mContext,
										fbId, reqWidth, reqHeight));
						listener.onFetchProfilePicture(fbId, playerImage, true);
					} catch (IOException e1) {
						e1.printStackTrace();
						// An unreadable cached file still ends as a failure for this fbid.
						listener.onFetchProfilePicture(fbId, null, false);
					}
				} else
					listener.onFetchProfilePicture(fbId, null, false);

			}

		}

	}

	/**
	 * Turns a Graph reply for one user into a one-entry download queue. With a null reply it first
	 * requests "id" and the sized picture itself, as the re-authorization retry needs. The reply
	 * must hold picture.data; that object, with url, width and height, becomes the queue entry,
	 * keyed by the requested fbId rather than the "id" in the reply. Any failure, including a
	 * missing picture, reports "ERROR" and schedules nothing.
	 */
	static void fetchFacebookPicture(Context context, SGSharedVars vars,
			Facebook facebook, String fbId, SGLeaderboardListener listener,
			JSONObject jsonResp, int width, int height) {

		try {

			if (jsonResp == null) {

				Bundle param = new Bundle();

				param.putString("fields", "id,picture.height(" + height
						+ ").width(" + width + ")");

				String response = facebook.request(fbId, param);

				jsonResp = new JSONObject(response);

			}

			JSONObject pic = jsonResp.getJSONObject("picture");

			JSONObject data = pic.getJSONObject("data");

			// Set true so scheduleDownload downloads unless its cache shows the same file already
			// on disk.
			data.put("download", true);
			Map<String, JSONObject> picFields = new HashMap<String, JSONObject>();
			picFields.put(fbId, data);

			SGLeaderboardHelper.scheduleDownload(context, vars, listener,
					picFields, width, height);

		} catch (Exception e1) {
			SGLog.logInfo(TAG, "Acme get facebook picture failed.ERROR");
			e1.printStackTrace();
			listener.onError("ERROR");
		}

	}

	/**
	 * Gets friends' scores for one event, then their pictures. It collects the IDs of friends who
	 * have the app plus the user's own ID, asks the leaderboard service for their scores, filters
	 * them by metadata and reports the players. Picture downloads follow only for the players
	 * returned, and are skipped after an error. A null reply makes it request the friend list
	 * itself.
	 */
	static void fetchFriendsScore(Context context, JSONObject jsonResp,
			Facebook facebook, SGSharedVars vars, String eventName,
			boolean isHigher, int width, int height,
			Map<String, String> includedMetaFields,
			Map<String, String> excludedMetaFields,
			SGLeaderboardListener listener) {

		Map<String, JSONObject> picFields = new HashMap<String, JSONObject>();

		try {

			JSONObject fbMeta = new JSONObject();
			fbMeta.put("en", eventName);

			if (jsonResp == null) {

				Bundle param = new Bundle();

				param.putString("fields", "installed,picture.height(" + height
						+ ").width(" + width + ")");

				String response = facebook.request("me/friends", param);

				jsonResp = new JSONObject(response);

			}

			JSONArray fbFriendList = jsonResp.getJSONArray("data");

			Bundle param = new Bundle();

			param.putString("fields", "installed,picture.height(" + height
					+ ").width(" + width + ")");

			// The user's own profile is fetched and appended so their score is ranked among the
			// friends'.
			String response = facebook.request("me", param);

			fbFriendList.put(new JSONObject(response));

			for (int i = 0; i < fbFriendList.length(); i++) {

				JSONObject friend = fbFriendList.getJSONObject(i);

				// Only users whose "installed" is true enter the map, keyed by their Graph "id",
				// with their picture data as the later download entry.
				if (friend.optBoolean("installed")) {

					JSONObject pic = friend.getJSONObject("picture");

					JSONObject data = pic.getJSONObject("data");
					data.put("download", true);
					picFields.put(friend.optString("id"), data);

				}

			}

			// The appended "me" entry normally accounts for one ID, so exactly one is treated as
			// no friends with the app; the return skips any download.
			if (picFields.size() == 1) {
				listener.onError("Acme get friends score failed. Friend list empty");
				return;
			}

			// The collected IDs are sent as "fl" beside the event name.
			fbMeta.put("fl", new JSONArray(picFields.keySet()));

			// Make a HTTP call to the LB server

			HttpResponse resp = SGHttpUtil.execute(constructHttpPost(
					"https://lb.games.example/flb", fbMeta,
					vars, isHigher));

			List<SGPlayer> friends = null;

			if (resp.getStatusLine().getStatusCode() == 200) {

				HttpEntity entity = resp.getEntity();

				// With no entity or a null listener, no players are built, no callback is made and
				// no pictures are fetched.
				if (entity != null && listener != null) {

					String responseBody = SGSharedUtil.getResponseBody(entity);

					JSONObject fblbResponse = new JSONObject(responseBody);

					JSONArray scoreArray = fblbResponse.getJSONArray("frnds");
					List<JSONObject> frndScores = new ArrayList<JSONObject>();
					List<JSONObject> frndScoresMD = new ArrayList<JSONObject>();

					for (int i = 0; i < scoreArray.length(); i++)
						frndScores.add(scoreArray.getJSONObject(i));

					// Filter the scores based on metadata fields

					if (includedMetaFields != null
							&& includedMetaFields.size() > 0) {

						Iterator<Entry<String, String>> iter = includedMetaFields
								.entrySet().iterator();

						while (iter.hasNext()) {

							Entry<String, String> currEntry = iter.next();
							// Each included field narrows the list further, so all pairs must
							// match: with {"mode":"hard","level":"3"} a score with mode "hard" and
							// level "2" is dropped, as is one lacking either field.
							frndScoresMD.clear();

							for (JSONObject jsonObj : frndScores) {

								String valMD = jsonObj.optString(currEntry.getKey());

								if (valMD.length() > 0
										&& valMD.contentEquals(currEntry.getValue()))
									frndScoresMD.add(jsonObj);

							}

							// frndScoresMD holds the very objects taken from frndScores, so
							// retainAll keeps exactly those that passed.
							frndScores.retainAll(frndScoresMD);

						}

					}

					if (excludedMetaFields != null
							&& excludedMetaFields.size() > 0) {

						Iterator<Entry<String, String>> iter = excludedMetaFields
								.entrySet().iterator();

						while (iter.hasNext()) {

							Entry<String, String> currEntry = iter.next();
							frndScoresMD.clear();

							for (JSONObject jsonObj : frndScores) {

								String valMD = jsonObj.optString(currEntry.getKey());

								// An excluded field drops a score only when present and equal; a
								// score without that field stays.
								if (valMD.length() == 0
										|| !valMD.contentEquals(currEntry.getValue()))
									frndScoresMD.add(jsonObj);

							}

							frndScores.retainAll(frndScoresMD);

						}

					}

					// Construct score with friend data
					friends = new ArrayList<SGPlayer>();

					if (frndScores.size() > 0) {

						for (JSONObject scoreObj : frndScores) {

							SGPlayer player = new SGPlayer();

							player.setFbId(scoreObj.optString("fbid"));
							scoreObj.remove("fbid");

							player.setName(scoreObj.optString("fbname"));
							scoreObj.remove("fbname");

							// As in getLeaderboards, a missing rank or score fails the whole call
							// as "ERROR".
							player.setRank(Long.valueOf(scoreObj
									.optString("rank")));
							scoreObj.remove("rank");

							player.setScore(Long.valueOf(scoreObj
									.optString("score")));
							scoreObj.remove("score");

							JSONArray names = scoreObj.names();

							Map<String, String> metaData = new HashMap<String, String>();

							// Retrieve the other fields and put them in
							// metadata
							// field now
							for (int i = 0; names != null && i < names.length(); i++)
								metaData.put(names.getString(i),
										scoreObj.optString(names.getString(i)));

							player.setMetadata(metaData);

							friends.add(player);

						}
					}

					// Called with an empty list when no score passed the filters.
					listener.onFetchFriendsScore(eventName, friends);

				}

			} else {

				SGLog.logDebug(TAG,
						"Acme get friends score failed.BAD_REQUEST");
				// A non-200 reply leaves friends null, so the picture map is cleared below.
				listener.onError("BAD_REQUEST");
			}

			// Schedule the background download task for every friend based
			// on fbid.

			if (friends != null && !friends.isEmpty()) {

				// Remove the FB Ids for which scores are not present
				Map<String, JSONObject> picFieldstmp = new HashMap<String, JSONObject>();

				// Pictures are fetched only for the players returned, looked up by their "fbid".
				for (SGPlayer player : friends)
					picFieldstmp.put(player.getFbId(),
							picFields.get(player.getFbId()));

				picFields = picFieldstmp;
			} else
				picFields.clear();

		} catch (IOException e) {
			SGLog.logInfo(TAG,
					"Acme get friends score failed.NETWORK_ERROR");
			e.printStackTrace();
			listener.onError("NETWORK_ERROR");
			// Clearing makes the final scheduleDownload return at once after an error.
			picFields.clear();
		} catch (Exception e) {
			SGLog.logInfo(TAG,
					"Acme get friends score failed.ERROR");
			e.printStackTrace();
			listener.onError("ERROR");
			picFields.clear();
		}

		// Runs on the calling thread and waits there until every picture task ends.
		scheduleDownload(context, vars, listener, picFields, width, height);

	}

	/**
	 * Reads the whole cached picture file "<fbid>-<w>x<h>" into memory; a missing file throws
	 * FileNotFoundException from FileInputStream, which callers treat as a failed picture.
	 */
	private static byte[] loadContents(Context context, String fbId,
			int reqWidth, int reqHeight) throws IOException {

		File file = new File(getDiskCacheDir(context) + File.separator + fbId
				+ "-" + reqWidth + "x" + reqHeight);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = new FileInputStream(file);

		byte[] buf = new byte[8192];
		int read = 0;
		try {
			while ((read = fis.read(buf)) != -1) {
				baos.write(buf, 0, read);
			}
		} finally {
			fis.close();
		}
		baos.flush();
		byte[] b = baos.toByteArray();

		baos.close();

		return b;

	}

	/**
	 * Checks the same path loadContents reads; for fbid "42" at 50x50 that is
	 * "<cache>/SG_FB_PICS/42-50x50".
	 */
	private static boolean isExists(Context context, String fbid, int width,
			int height) {

		File file = new File(getDiskCacheDir(context) + File.separator + fbid
				+ "-" + width + "x" + height);

		return file.exists();
	}

	/**
	 * On API 8 and later uses Context.getExternalCacheDir, which returns null when external
	 * storage is unavailable; earlier versions build the app-specific path under external storage
	 * by hand.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getImageExternalCacheDir(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			return context.getExternalCacheDir();
		} else {
			// Before Froyo we need to construct the external cache dir ourselves
			final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
			return new File (Environment.getExternalStorageDirectory().getPath() + cacheDir);
		}
	}

	/**
	 * Chooses the picture cache root: the external cache when storage is mounted and a directory
	 * is returned, otherwise the internal cache. The choice is made on every call, so a picture
	 * written while storage was mounted is looked up elsewhere once it is not.
	 */
	public static File getDiskCacheDir(Context context) {

		String cachePath = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			File externalCacheDir = getImageExternalCacheDir(context);

			if (externalCacheDir != null)
				cachePath = externalCacheDir.getPath();

		}

		if (cachePath == null)
			cachePath = context.getCacheDir().getPath();

		File diskCacheDir = new File(cachePath + File.separator + CACHE_DIR);

		// The result of mkdirs is not checked; it is false both when the folder exists and when
		// creation fails, and a failed creation surfaces later as a file write error.
		diskCacheDir.mkdirs();

		return diskCacheDir;
	}

}
