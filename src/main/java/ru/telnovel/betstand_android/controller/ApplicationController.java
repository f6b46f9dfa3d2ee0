/*
 * Runs the app's session lifecycle. It builds PromiseItem objects that send Volley requests
 * (login, balance, open sessions, update check, logout, game close) and write their results into
 * the shared ApplicationModel, then chains them in PromiseQueue instances whose result sets
 * model.authState through onServerUserState. onApplicationCreate must run first, because it
 * installs the cookie handler, creates sharedManager and restores the stored credentials,
 * new-version record and last update-check time. The timestamps loginLastTime and
 * hardUpdateCheckTime limit re-login to once per eight minutes and update checks to at most once
 * per minute. Most requests carry one tag so cancelRequest can drop them, and a Handler loop polls
 * the balance every five seconds until it rises or the user logs out.
 */
package ru.telnovel.betstand_android.controller;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.Logger;
import ru.telnovel.betstand_android.R;
import ru.telnovel.betstand_android.adapter.ServerVersionParser;
import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventDispatcher;
import ru.telnovel.betstand_android.manager.SharedManager;
import ru.telnovel.betstand_android.model.ApplicationModel;
import ru.telnovel.betstand_android.promise_transport.PromiseItem;
import ru.telnovel.betstand_android.promise_transport.PromiseQueue;
import ru.telnovel.betstand_android.util.FileFinder;
import ru.telnovel.betstand_android.vo.GameVO;
import ru.telnovel.betstand_android.vo.NewVersionVo;

/**
 * Контроллер для общего управления состоянием приложения.
 * @see EventDispatcher EventDispatcher
 * @see ApplicationModel ApplicationModel
 */
public class ApplicationController extends EventDispatcher{
	public ApplicationController(ApplicationModel model) { this.model = model; }
	private ApplicationModel model;
	/**
	 * Set in onApplicationCreate; null before that call, as is sharedManager, which the login and
	 * update-check code write through.
	 */
	public CookieManager appCookieManager;
	public SharedManager sharedManager;
	
	/**
	 * Put on every request here except the one sent by closeGame, so cancelRequest leaves a game
	 * close running.
	 */
	private final String APPLICATION_CONTROLLER_REQUEST_TAG = "APPLICATION_CONTROLLER_REQUEST_TAG";
	private final int BALANCE_MONITOR_UPDATE_DURATION       = 5 * 1000;
	
	/**
	 * Reuses a version that is already downloaded. It only attaches the pending promise and raises
	 * ON_NEW_VERSION, without building or persisting a new record, because the stored one is
	 * reused.
	 */
	private void onNewStorageVersion(final PromiseItem promise) {
		model.newVersion.promise = promise;
		model.dispatchEvent (new BaseEvent("ON_NEW_VERSION"));
	}

	/**
	 * Сохраняет сведения о новой версии в SharedManager.
	 */
	public void rememberNewVersion() {
		sharedManager.applyNewVersion(model.newVersion);
	}
	
	/**
	 * A one-item queue holding only a balance promise; the caller's listener gets its outcome,
	 * while connection errors go to the model's global listener.
	 */
	public void checkAddMoney(PromiseQueue.QueueResultListener listener) {
		PromiseQueue queue = new PromiseQueue();
		queue.addPromise(getBalancePromise());
		queue.setQueuePromiseResultListener(listener);
		queue.setConnectionPromiseListener(model.globalConnectionListener);
		queue.start();
	}
	private Handler balanceMonitorHandler;
	/**
	 * Stays 0 until a login promise succeeds, so the first checkServerState after startup or after
	 * attachNewAuthInfo always sends a login first.
	 */
	private long loginLastTime;
	/**
	 * Loaded from sharedManager in onApplicationCreate, so the one-minute limit also holds across
	 * restarts.
	 */
	private long hardUpdateCheckTime;
	
	/**
	 * 1000 * 60 * 8 = 480000 ms, i.e. eight minutes.
	 */
	private final int LOGIN_TIMELIFE                        = 1000 * 60 * 8;	
	/** Минимальный интервал между проверками обновления приложения. */
	private final int CHECK_UPDATE_DURATION                 = 60 * 1000;

	/**
	 * Колбек. Вызывается с задержкой из {@link #onApplicationCreate()}, если нет сохранённых данных авторизации;
	 * запускает проверку обновления приложения.
	 */
	private Runnable onCheckHardUpdateDelayed = new Runnable() {			
		@Override
		public void run() {
			// Marks the user as not logged in before the check, so the UI leaves its initializing
			// state even while the update request is still pending.
			model.authState.setAndUpdateWithoutRetry(ApplicationModel.UNLOGINNED_STATE);
			PromiseItem promise = getHardUpdatePromise();
			promise.init();
		}
	};
	
	
	/**
	 * Колбек. Вызывается когда запрос пользовательского состояния на сервер был завершен.
	 * Устанавливает новое состояние авторизации {@link ApplicationModel#authState ApplicationModel.authState}:
	 * 3, если открыта игра, иначе 2.<br>
	 * Если произошла ошибка, то будет показано Уведомление и установлено состояние 4.
	 */
	private PromiseQueue.QueueResultListener onServerUserState = new PromiseQueue.QueueResultListener() {			
		@Override
		public void onSuccess() {
			if(model.isOpenedGame()) {
				Logger.log("SET AUTH STATE : 3");
				model.authState.setAndUpdateWithoutRetry(ApplicationModel.LOGINNED_OPENEDGAME_STATE);
			} else {
				Logger.log("SET AUTH STATE : 2");
				model.authState.setAndUpdateWithoutRetry(ApplicationModel.LOGINNED_REGULAR_STATE);				
			}

		}
		
		@Override
		public void onFail(String errorMessage) {
			// The queue's error text is shown as is, and the auth state falls back to not logged
			// in, whatever step failed.
			Toast.makeText(ApplicationContext.getInstance(), errorMessage, Toast.LENGTH_LONG).show();
			model.authState.setAndUpdateWithoutRetry(ApplicationModel.UNLOGINNED_STATE);
		}
	};
	/**
	 * Order matters here. The default CookieHandler is installed before any request is sent.
	 * sharedManager is created before checkThatTheSameVersionLaunched and the getters that read
	 * it. The partner code is read before login starts. A login is attempted only when both a
	 * stored username and a stored password are non-empty; otherwise the unlogged state and the
	 * update check follow after 1000 ms.
	 */
	public void onApplicationCreate() {
		appCookieManager = new CookieManager();
		CookieHandler.setDefault(appCookieManager);
		sharedManager = new SharedManager();
		checkThatTheSameVersionLaunched();
		model.newVersion            = sharedManager.getNewVersion();
		hardUpdateCheckTime= sharedManager.getHardUpdateCheckTime();
		String sharedUsername = sharedManager.getUsername();
		String sharedPassword = sharedManager.getPassword();
		checkPartnercode();
		if(sharedUsername.length() > 0 && sharedPassword.length() > 0) {
			loginAndCheckServerState(sharedUsername, sharedPassword);
		} else {
			Handler handler = new Handler();
			handler.postDelayed(onCheckHardUpdateDelayed, 1000);
			
		}
	}
	
	/**
	 * Compares the version name stored in preferences with the installed one. When they differ,
	 * for example stored "1.2" and installed "1.3", it deletes each entry listed in the app's
	 * internal files directory. In every case it then records the installed name, so the wipe runs
	 * once per version change.
	 */
	private void checkThatTheSameVersionLaunched() {
		PackageInfo pInfo = null;
		try {
			pInfo = ApplicationContext.getInstance().getPackageManager().getPackageInfo(ApplicationContext.getInstance().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String currentVersion       = sharedManager.getCurrentVersion();
		if(!currentVersion.equals(pInfo.versionName)) {
			File f = ApplicationContext.getInstance().getFilesDir();
			String[] list = f.list();
			for(int i = 0; i < list.length; i++) {
				(new File(f, list[i])).delete();
			}
			
		}
		sharedManager.applyCurrentVersion(pInfo.versionName);	
	}
	
	/**
	 * The state goes to initializing, and every tagged request is cancelled before the logout
	 * request is sent. As a result, late login, balance or session responses cannot change the
	 * model after logout starts. The URL template receives uid as {0} and sid as {1}.
	 */
	public void logout() {
		model.authState.setAndUpdate(ApplicationModel.INITIALIZING_STATE);
		cancelRequest();
		String LOGOUT_URL_TEMPLATE = ApplicationContext.getInstance().getConfigModel(true).get("LOGOUT_URL_TEMPLATE");
		final String requestString = MessageFormat.format(LOGOUT_URL_TEMPLATE, model.uid ,model.sid);
		Logger.log("logout request string : " + LOGOUT_URL_TEMPLATE);
		PromiseItem promiseItem = new PromiseItem() {				
			@Override
			public void init() {
				super.init();						
				JsonObjectRequest request = new JsonObjectRequest (Request.Method.GET, requestString, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						Logger.log("logout RESULT : " + json.toString());								
						// The model is marked logged out only once the server answers; on error
						// the state stays initializing and the error goes to the global connection
						// listener.
						model.isLoggedIn = false;
						model.authState.setAndUpdate(ApplicationModel.UNLOGINNED_STATE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
					}
				});
				request.setTag (APPLICATION_CONTROLLER_REQUEST_TAG);	
				ApplicationContext.getInstance().getMainRequestQueue().add(request);
			}
		};
		promiseItem.init();
	}
	
	/**
	 * Вызывается для проверки состояния на сервере.<br><br>
	 * Если приложение в состоянии .isLoggedIn, то повторяется авторизация,
	 * если она не обновлялась за LOGIN_TIMELIFE, проверяется обновление приложения,
	 * если оно не проверялось за CHECK_UPDATE_DURATION, затем запрашиваются баланс и Сессии.
	 * Иначе только проверяется обновление приложения, если оно не проверялось за CHECK_UPDATE_DURATION.
	 */
	public void checkServerState() {
		if(model.isLoggedIn) {
			// Queue order: login, only if the last login is more than 480000 ms old; update check,
			// only if the last one is more than 60000 ms old; then balance and sessions. For
			// example, a check 5 minutes after login with the update checked 2 minutes ago queues
			// only balance and sessions.
			model.authState.setAndUpdateWithoutRetry(ApplicationModel.INITIALIZING_STATE);
			PromiseQueue queue = new PromiseQueue();
			
			long curtime = System.currentTimeMillis();			
			if(curtime - loginLastTime > LOGIN_TIMELIFE) {
				queue.addPromise(getLoginPromise (model.username, model.password));
			}
			
			if(curtime - hardUpdateCheckTime > CHECK_UPDATE_DURATION) {
				queue.addPromise(getHardUpdatePromise());
			}
			

			queue.addPromise(getBalancePromise());
			queue.addPromise(getSessionInfoPromise());

			queue.setQueuePromiseResultListener(onServerUserState);
			queue.setConnectionPromiseListener(model.globalConnectionListener);
			queue.start();			
		}
		else {
			long curtime = System.currentTimeMillis();
			if(curtime - hardUpdateCheckTime > CHECK_UPDATE_DURATION) {
				getHardUpdatePromise().init();
			}
		}
	}
	
	/**
	 * Производит следующие действия:<br>
	 * 1. Производит авторизацию
	 * 2. Запрашивает баланс для проверки пользовательского состояния
	 * 3. Запрашивает Сессии
	 * 4. Если требуется, проверяет обновления.<br>
	 * По завершении, если запущена игра, переводит состояние авторизации в 3, в противном случае - в 2.
	 * @param username - имя пользователя
	 * @param password - пароль
	 */
	public void loginAndCheckServerState(final String username, final String password) {		
		// Unlike checkServerState, the login is always queued, and any update check goes last,
		// after balance and sessions. Both paths report to onServerUserState.
		final long curtime = System.currentTimeMillis();
		PromiseQueue queue = new PromiseQueue();
		queue.addPromise(getLoginPromise       (username, password));
		queue.addPromise(getBalancePromise());
		queue.addPromise(getSessionInfoPromise());
		
		if(curtime - hardUpdateCheckTime > CHECK_UPDATE_DURATION) {
			queue.addPromise(getHardUpdatePromise());
		}
		
		queue.setQueuePromiseResultListener(onServerUserState);
		queue.setConnectionPromiseListener(model.globalConnectionListener);
		queue.start();
	}
	
	/**
	 * A lone login promise outside any queue. The caller's listener is added before init sends the
	 * request, and the promise is returned so the caller keeps a handle to it.
	 */
	public PromiseItem fastLogin(String username, String password, PromiseItem.PromiseListener resultListener) {
		PromiseItem promise = getLoginPromise (username, password);
		promise.addListener(resultListener);
		promise.init();
		return promise;
	}
	/**
	 * Останавливает все запросы приложения.
	 */
	public void cancelRequest() {
		// Requests sent by closeGame have no tag and are not affected.
		ApplicationContext.getInstance().getMainRequestQueue().cancelAll(APPLICATION_CONTROLLER_REQUEST_TAG);
	}
	
	/**
	 * Устанавливает данные авторизации в ApplicationModel и переводит состояние авторизации в 2.
	 * @param username - имя пользователя
	 * @param uid      - user id
	 * @param sid      - идентификатор сессии
	 * @param password - пароль
	 */
	public void attachNewAuthInfo(String username, String uid, String sid, String password) {
		// Unlike the login promise, this neither persists the credentials nor stamps
		// loginLastTime, so the next checkServerState re-sends a login.
		model.authState.setAndUpdate(ApplicationModel.LOGINNED_REGULAR_STATE);
		model.isLoggedIn     = true;
		model.username       = username;
		model.password       = password;
		model.uid            = uid;
		model.sid            = sid;
	}
	
	/**
	 * Включает таймер для периодической проверки баланса.
	 * Мониторинг прекращается, когда баланс увеличивается.
	 */
	public void startBalanceMonitoring() {
		// The Handler is bound to the calling thread's Looper. A delay of 0 makes the first
		// balance request run on the next loop pass, and each later one follows every 5000 ms.
		balanceMonitorHandler = new Handler();
		balanceMonitorHandler.postDelayed(onBalanceMonitorUpdate, 0);
	}

	/**
	 * Reads the "ref" asset, if there is one, and joins its lines with no separator, because
	 * readLine drops line ends: "AB" and "CD" become "ABCD". A missing asset, a read error or an
	 * empty file leaves model.partnerCode unchanged. The reader is closed in every case after
	 * opening.
	 */
	private void checkPartnercode() {
		InputStream refInputStream = null;
		try {
			refInputStream = FileFinder.searchAssets("ref");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(refInputStream == null) return;
		
		String line;
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(refInputStream));
	
		StringBuilder refFile = new StringBuilder();
		
		try {
			while((line = reader.readLine()) != null)
				refFile.append(line);
		} catch (IOException e) {
			return;
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		String partnercode = refFile.toString();
		
		if(partnercode.length() > 0)
			model.partnerCode = partnercode;
	}
	
	private Runnable onBalanceMonitorUpdate = new Runnable() {
		@Override
		public void run() {
			// Logging out ends the loop on the next tick, even if the balance never rose.
			if(!model.isLoggedIn) {
				stopBalanceMonitoring();
				return;
			}
			PromiseItem balancePromise = getBalancePromise();
			// The next tick is scheduled right after the request is sent, without waiting for its
			// answer, so a slow response can overlap the next poll.
			balancePromise.init();
			balanceMonitorHandler.postDelayed(onBalanceMonitorUpdate, BALANCE_MONITOR_UPDATE_DURATION);
		};
	};
	/**
	 * Relies on balanceMonitorHandler being set by startBalanceMonitoring; it removes only pending
	 * runs of onBalanceMonitorUpdate.
	 */
	private void stopBalanceMonitoring() {
		balanceMonitorHandler.removeCallbacks(onBalanceMonitorUpdate);
	}
	private PromiseItem getLoginPromise (final String username, final String password) {
		PromiseItem loginPromise = new PromiseItem() {
			@Override
			public void init () {
				super.init();
				String LOGIN_URL_TEMPLATE = ApplicationContext.getInstance().getConfigModel(true).get("LOGIN_URL_TEMPLATE");
				// Both credentials are URI-encoded, so characters such as '&' or spaces cannot
				// break the query; {0} is the username and {1} the password.
				final String LOGIN_REQUEST_STRING = MessageFormat.format(LOGIN_URL_TEMPLATE, Uri.encode(username), Uri.encode(password));				
				JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, LOGIN_REQUEST_STRING, null, new Response.Listener<JSONObject>() {							
					@Override
					public void onResponse(JSONObject json) {
						try {
							// Three failure paths lead to fail: an error_message in the reply;
							// "result" missing, which throws before status is read; and a status
							// other than "ok". On success the time is stamped first, then uid and
							// sid, then the credentials are saved for the next launch.
							if(json.has("error_message")) {
								String error = json.getString("error_message");
								fail(error);
								return;
							}
							Logger.log("Login response status : " + json.optString("status"));
							JSONObject jsonResult = json.getJSONObject("result");
							String status = json.getString("status");
							if(!status.equals("ok")) {
								String error = json.getString("error_message");
								fail(error);
								return;
							}
							
							loginLastTime     = System.currentTimeMillis();
							model.isLoggedIn  = true;
							model.uid         = jsonResult.getString("uid");
							model.sid         = jsonResult.getString("sid");
							model.username    = username;
							model.password    = password;
							sharedManager.applyAuthData(model.username, model.password);
							success();
						} catch (JSONException e) {
							fail (e.toString());
						}	
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						proceedVolleyError(error);
					}
				});
				setVolleyRequest(request);		
				request.setTag(APPLICATION_CONTROLLER_REQUEST_TAG);
				ApplicationContext.getInstance().getMainRequestQueue().add(request);
			}
		};
		
		return loginPromise;
	}
	
	/**
	 * Запрашивает актуальный баланс с сервера.
	 */
	public PromiseItem getBalancePromise() {
		// Can run in a queue, alone from the monitor loop, or via checkAddMoney; each init builds
		// the URL from the current model.sid.
		PromiseItem promise = new PromiseItem() {			
			@Override
			public void init() {
				super.init();
				String GET_BALANCE_URL_TEMPLATE = ApplicationContext.getInstance().getConfigModel(true).get("GET_BALANCE_URL_TEMPLATE");
				String GET_BALANCE_URL          = MessageFormat.format(GET_BALANCE_URL_TEMPLATE, model.sid);
				Logger.log("BALANCE REQUEST : " + GET_BALANCE_URL_TEMPLATE);
				JsonObjectRequest request = new JsonObjectRequest (Request.Method.GET, GET_BALANCE_URL, null, new Response.Listener<JSONObject>() {		
					@Override
					public void onResponse(JSONObject json) {
						Logger.log("BALANCE RESULT : " + json.toString());
						JSONArray jsonRoot;
						try {
							// The amount is read from the second element (index 1) of the "result"
							// array. A status other than "ok" leaves the balance unchanged but
							// still counts as success.
							if(json.getString("status").equals("ok")) {
								jsonRoot = json.getJSONArray("result");
								JSONObject jsonResult = (JSONObject) jsonRoot.get(1);
								Logger.log("new : " + jsonResult.getDouble("amount"));
								
								// The new amount is compared before model.balance is overwritten.
								// Rising from 10.0 to 60.0 ends monitoring, while an equal or
								// lower amount keeps it going.
								if(balanceMonitorHandler != null) {
									if(jsonResult.getDouble("amount") > model.balance) {
										stopBalanceMonitoring();
									}
								}
								model.balance = jsonResult.getDouble("amount");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							fail (e.toString());
							return;
						}
						
						success();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						proceedVolleyError(error);
					}
				});
				request.setTag(APPLICATION_CONTROLLER_REQUEST_TAG);
				ApplicationContext.getInstance().getMainRequestQueue().add(request);
			}
		};
		
		return promise;
	}
	
	/**
	 * Checks the update descriptor against the installed version and, when the server has a newer
	 * one, hands over to onNewServerVersion instead of calling success.
	 */
	private PromiseItem getHardUpdatePromise() {
		PromiseItem promise = new PromiseItem() {				
			@Override
			public void init() {
				super.init();
				// Stamped before any request, so even a failed check counts, and the next one
				// waits at least 60000 ms.
				rememberThatHardUpdateWasChecked();
				final int applicationVersion;
				try {
					PackageInfo pInfo = ApplicationContext.getInstance().getPackageManager().getPackageInfo(ApplicationContext.getInstance().getPackageName(), 0);
					String applicationVersionString = pInfo.versionName;
					applicationVersion              = ServerVersionParser.convertStringToIntegerVersion(applicationVersionString);
				} catch (PackageManager.NameNotFoundException e) {
					// If the installed version cannot be read, the check is skipped and the
					// promise succeeds, so a queue it sits in is not failed by it.
					Toast.makeText(ApplicationContext.getInstance(), R.string.auto_update_cannot_get_version, Toast.LENGTH_LONG).show();
					success();
					return;
				}
				
				String requestString = "https://updates.example/download_install/app_update.xml";
				StringRequest stringRequest = new StringRequest(Request.Method.GET, requestString, new Response.Listener<String>() {				 
					@Override
					public void onResponse(String response) {
						String serverVersionString   = ServerVersionParser.parseVersion(response);
						int serverVersion            = ServerVersionParser.convertStringToIntegerVersion(serverVersionString);
						// A parsed server version of 0 or less is treated as unavailable. It only
						// produces a toast, and the check still ends in success.
						if(serverVersion > 0) {
							Logger.log("serverVersion : " + serverVersion);
							Logger.log("applicationVersion : " + applicationVersion);
							if(serverVersion > applicationVersion) {
								String url  = ServerVersionParser.parseUrl(response);
								// Passes this promise, obtained through getInstance(), to
								// onNewServerVersion and calls no success here. Per that method's
								// doc, the promise is completed after the download.
								onNewServerVersion(getInstance(), serverVersion, url);
							} else {
								success();
							}
						} else {
							Toast.makeText(ApplicationContext.getInstance(), R.string.auto_update_unavailable, Toast.LENGTH_LONG).show();
							success();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A first network error sends the same request once more. If that one also
						// fails, a toast is shown and the promise still succeeds rather than
						// fails.
						String requestString = "https://updates.example/download_install/app_update.xml";
						StringRequest stringRequest = new StringRequest(Request.Method.GET, requestString, new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								String serverVersionString   = ServerVersionParser.parseVersion(response);
								int serverVersion            = ServerVersionParser.convertStringToIntegerVersion(serverVersionString);
								if(serverVersion > 0) {
									if(serverVersion > applicationVersion) {
										String url  = ServerVersionParser.parseUrl(response);
										onNewServerVersion(getInstance(), serverVersion, url);
									} else {
										rememberThatHardUpdateWasChecked();
										success();
									}
								} else {
									Toast.makeText(ApplicationContext.getInstance(), R.string.auto_update_unavailable, Toast.LENGTH_LONG).show();
									rememberThatHardUpdateWasChecked();
									success();
								}
								
							}
						}, new Response.ErrorListener() {
							
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(ApplicationContext.getInstance(), R.string.auto_update_unavailable, Toast.LENGTH_LONG).show();
								success();
							}
						});
						
						stringRequest.setTag(APPLICATION_CONTROLLER_REQUEST_TAG);
						ApplicationContext.getInstance().getMainRequestQueue().add(stringRequest);
					}
				});
				
				stringRequest.setTag(APPLICATION_CONTROLLER_REQUEST_TAG);
				ApplicationContext.getInstance().getMainRequestQueue().add(stringRequest);
				
			}
		};
		
		return promise;
		
	}
	
	/**
	 * Keeps the in-memory time and the stored time equal, so the throttling in checkServerState
	 * and onApplicationCreate agrees.
	 */
	private void rememberThatHardUpdateWasChecked() {
		hardUpdateCheckTime = System.currentTimeMillis();
		sharedManager.applyHardUpdateWasCheckedTime(hardUpdateCheckTime);
	}
	
	/**
	 * @param promise - При успешной загрузке этот промис будет выполнен автоматически.
	 * @param serverVersion - integer версия.
	 * @param url - ссылка для скачивания.
	 */
	private void onNewServerVersion(PromiseItem promise, int serverVersion, String url) {
		// Stays 0 if the package info cannot be read, in which case the stored-version check is
		// skipped and a new record is always built.
		int applicationVersion = 0;
		try {
			PackageInfo pInfo = ApplicationContext.getInstance().getPackageManager().getPackageInfo(ApplicationContext.getInstance().getPackageName(), 0);
			String applicationVersionString = pInfo.versionName;
			applicationVersion              = ServerVersionParser.convertStringToIntegerVersion(applicationVersionString);
			// A stored copy is reused only if it is downloaded, newer than the installed version
			// and no older than the server's. For example, installed 100 with stored 120: server
			// 120 reuses it, while server 130 builds a new record.
			if(
				  model.newVersion != null &&
				  model.newVersion.isDownloadedToStorage &&
				  model.newVersion.versionCode > applicationVersion &&
				  model.newVersion.versionCode >= serverVersion
			  ) {
				onNewStorageVersion(promise);
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		model.newVersion                      = new NewVersionVo();
		model.newVersion.url                  = url;
		model.newVersion.versionCode          = serverVersion;
		// The file name is the text after the last '/': "a/b/app.apk" gives "app.apk". A URL
		// without '/' gives lastIndexOf -1, so substring(0) keeps the whole string.
		model.newVersion.filename             = url.substring(url.lastIndexOf('/') + 1);
		model.newVersion.promise              = promise;
		model.newVersion.isDownloadedToStorage= false;
		// Persisted before the event is dispatched; isDownloadedToStorage starts false, so the
		// next check downloads rather than reuses it.
		rememberNewVersion();
		model.dispatchEvent      (new BaseEvent("ON_NEW_VERSION"));
	}
	
	private PromiseItem getSessionInfoPromise() {
		PromiseItem promise = new PromiseItem() {			
			@Override
			public void init() {
				super.init();
				// Cleared up front, so a reply with no sessions, or an empty "result" array,
				// leaves no game open and onServerUserState chooses the regular logged-in state.
				model.openedGame = null;
				final String GET_SESSIONS_URL_TEMPLATE = ApplicationContext.getInstance().getConfigModel(true).get("GET_SESSIONS_URL_TEMPLATE");
				String url = MessageFormat.format(GET_SESSIONS_URL_TEMPLATE, model.sid, model.uid);
				Logger.log("session request string : " + GET_SESSIONS_URL_TEMPLATE);
				final JsonObjectRequest request = new JsonObjectRequest (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						Logger.log("SESSION RESULT : " + json.toString());	
						try {
							if(json.getString("status").equals("ok") && !json.has("result")) {
								success();
								return;
							}
							
							JSONArray jsonArray = json.getJSONArray("result");
							if(jsonArray.length() > 0) {
								// Only the first session is used. A known GAME_NAME gets a clone
								// of the catalogue entry switched to real mode with the server's
								// GID. An unknown name gets a placeholder GameVO built from nulls,
								// but with the same mode and GID, so isOpenedGame still sees a
								// game.
								JSONObject childObject = (JSONObject) jsonArray.get(0);
								int remoteGid         = childObject.getInt("GID");
								String remoteGameName = childObject.getString("GAME_NAME");
								@SuppressWarnings("unused")
								String remoteSource   = childObject.getString("SOURCE");
								
								GameVO remoteGame = model.getGames(true).get(remoteGameName);
								if(remoteGame != null) {
									model.openedGame = remoteGame.clone();
									model.openedGame.setMode(GameVO.REAL_MODE);
									model.openedGame.setGid(remoteGid);
								}
								
								if(model.openedGame == null) {
									model.openedGame = new GameVO(null, null, null, null, null, null);
									model.openedGame.setMode(GameVO.REAL_MODE);
									model.openedGame.setGid(remoteGid);
								}
							}
						} catch (JSONException e) {
							fail (e.toString());
							return;
						}
						
						success();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						proceedVolleyError(error);
					}
				});
				request.setTag(APPLICATION_CONTROLLER_REQUEST_TAG);
				ApplicationContext.getInstance().getMainRequestQueue().add(request);
			}
		};

		return promise;
	}
	
	/**
	 * Закрывает игру.
	 */
	public void closeGame() {
		// model.openedGame must be set before this call, since its mode is read directly. Modes
		// other than real and demo do nothing.
		switch(model.openedGame.getMode()) {
			case GameVO.REAL_MODE:
				String urlTemplate  = ApplicationContext.getInstance().getConfigModel(true).get("BETSOFT_VIEW_CLOSE_URL_TEMPLATE");
				// The GID is turned into a String first, because MessageFormat would format an int
				// with grouping, e.g. 12345 as "12,345".
				final String closeUrl         = MessageFormat.format(urlTemplate,
						String.valueOf(model.openedGame.getGid()),
						ApplicationContext.getInstance().applicationModel.sid);
				Logger.log("closeUrl : " + urlTemplate);
				PromiseItem promise = new PromiseItem() {					
					@Override
					public void init() {
						super.init();
						JsonObjectRequest closeRequest = new JsonObjectRequest(Request.Method.GET, closeUrl, null, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								Logger.log("close response : " + response.toString());
								// The local game is cleared and ON_GAME_CLOSED raised only after
								// the server confirms; on error the game stays open and the error
								// goes to the global connection listener.
								model.openedGame = null;
								model.dispatchEvent(new BaseEvent("ON_GAME_CLOSED"));
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError
									 (proceedVolleyError(error));
							}
						});
						ApplicationContext.getInstance().getMainRequestQueue().add(closeRequest);
					}
				};
				promise.init();

				break;
			case GameVO.DEMO_MODE:
				// Demo games have no server session, so they are closed locally at once.
				model.openedGame = null;
				model.dispatchEvent(new BaseEvent("ON_GAME_CLOSED"));
				break;	
		}
	}

	public void reassembleAfterServerFileSync() {
		
	}
}
