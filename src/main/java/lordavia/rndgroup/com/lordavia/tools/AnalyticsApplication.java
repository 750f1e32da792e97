/*
 * Sets up crash reporting and three analytics libraries at startup, then sends each app event both
 * to Google Analytics and, as JSON, to EvaAnalyticsService. onCreate fills the static fields
 * (signature hash, proto, client ID) that formBaseJson and sendEventToEva copy into events, so it
 * must run before any event is sent. sendEvent and sendEnterScreen build a small JSON with
 * formJson, report to the tracker, and pass the JSON to sendEventToEva, which adds device fields
 * and GPS state from settingsDAO and starts the service. The migrate methods move data from
 * serialized files and the settings shared preferences into settingsDAO.
 */
package lordavia.rndgroup.com.lordavia.tools;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.DailyLimits;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.services.EvaAnalyticsService;

import com.gameanalytics.sdk.GAErrorSeverity;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsApplication  extends Application {

	/**
	 * Set in onCreate and null until then, so getAppContext and migrateSharedPrefs depend on
	 * onCreate having run.
	 */
	private static Context appContext;
	
	public static Context getAppContext() {
	    return AnalyticsApplication.appContext;
	}
	
	public static final String currentVersionName = "3.1.2";
	public static final boolean isDebug = false;

	public static String proto;
	/**
	 * Keeps its initial value if defineAppSignature fails, and every event then carries that
	 * value.
	 */
	private static String customSignature = ""; // app signature hash
	public final static String deviceBrand = Build.MANUFACTURER; // device brand
	public final static String deviceModel = Build.MODEL; // device model
	/**
	 * Google Analytics client ID, read from the tracker's "&cid" field in onCreate and also used
	 * as the GameAnalytics user ID.
	 */
	public static String hardwareId; // device id

	public Thread.UncaughtExceptionHandler exceptionHandler; // exception handler
	private Tracker mTracker; // analytics tracker
	public JSONObject baseJson; // base json for eva
	public SettingsDAO settingsDAO; // database



	@Override
	public void onCreate() {
		// The null check keeps a handler already assigned to this field instead of building a new
		// one.
		if (exceptionHandler == null) {
			exceptionHandler = new Thread.UncaughtExceptionHandler() {
				// Captured when the handler object is created, before
				// setDefaultUncaughtExceptionHandler installs it, so it refers to the previous
				// default and the handler never calls itself.
				Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
				@Override
				public void uncaughtException(Thread thread, Throwable exception) {
					// The stack trace is rendered to text for GameAnalytics, while YandexMetrica
					// gets the Throwable itself; the previous handler still runs after both
					// reports are made.
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					exception.printStackTrace(pw);
					GameAnalytics.addErrorEventWithSeverity(GAErrorSeverity.Error, sw.toString());
					YandexMetrica.reportUnhandledException(exception);
					if (oldHandler != null) {
						oldHandler.uncaughtException(thread, exception);
					}
				}
			};
		}
		// Installed before super.onCreate so that crashes during the rest of startup are reported
		// too.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		super.onCreate();
		appContext = this;

		// Order matters: signature, proto and hardwareId must be set before configureUserId and
		// formBaseJson read them.
		defineAppSignature(getApplicationContext());
		proto = getResources().getString(R.string.proto);
		// getDefaultTracker creates the tracker on its first call, so this also initializes
		// mTracker.
		hardwareId = getDefaultTracker().get("&cid");

		String apiKey = "YOUR_APPMETRICA_API_KEY";
		YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(apiKey).setLogEnabled()
				.setReportCrashesEnabled(true).setTrackLocationEnabled(true).setCollectInstalledApps(true) .build();
		YandexMetrica.activate(getApplicationContext(), config);
		YandexMetrica.enableActivityAutoTracking(this);

		GameAnalytics.setEnabledInfoLog(false);
		GameAnalytics.setEnabledVerboseLog(false);
		GameAnalytics.configureBuild(currentVersionName);
		GameAnalytics.configureUserId(hardwareId);
		GameAnalytics.setEnabledManualSessionHandling(true);


		// Built after the fields above are set, so it holds a snapshot of their startup values.
		formBaseJson();
		settingsDAO = new SettingsDAO();
	}

	/**
	 * A failing put is swallowed, leaving baseJson with whatever keys were added before it.
	 */
	private void formBaseJson(){
		try {
			baseJson = new JSONObject();
			baseJson.put("signature", customSignature);
			baseJson.put("proto", proto);
			baseJson.put("hardware_id", hardwareId);
			baseJson.put("device_brand", deviceBrand);
			baseJson.put("device_model", deviceModel);
		}
		catch (Exception e){}
	}
	/**
	 * ANALYTICS TOOLS
	 */

	synchronized public Tracker getDefaultTracker() {
		// Lazy creation under the method's lock gives one shared tracker configured from
		// R.xml.global_tracker.
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}

	public void sendEvent(String category, String action, String label) {
		// A null label is left out of both the tracker hit and the JSON.
		final JSONObject jsonObj = formJson(category, action, label);

		Tracker t = getDefaultTracker();
		HitBuilders.EventBuilder e = new HitBuilders.EventBuilder(category, action);
		if (label != null){
			e.setLabel(label);
		}
		t.send(e.build());

		sendEventToEva(jsonObj);
	}

	public void sendEnterScreen(String label){
		// Only the JSON carries the category USER_EVENT_CAT and the action "Enter Screen: "; the
		// tracker records a screen view named by the label.
		final JSONObject jsonObj = formJson(Constants.USER_EVENT_CAT, "Enter Screen: ", label);

		Tracker t = getDefaultTracker();
		// The screen name is set on the shared tracker, so later hits from sendEvent also carry
		// it.
		t.setScreenName(label);
		t.send(new HitBuilders.ScreenViewBuilder().build());

		sendEventToEva(jsonObj);
	}

	/**
	 * Mutates the passed object in place. If any put or settings read throws, the remaining fields
	 * are skipped, but the service is still started with what was added so far.
	 */
	private void sendEventToEva(JSONObject json){
		try {
			json.put(Constants.EVA_APP_SIGNATURE, customSignature);
			json.put(Constants.EVA_APP_PROTO, proto);
			json.put(Constants.EVA_APP_NAME, Constants.EVA_APP_KIDIX);
			json.put(Constants.EVA_HARD_ID, hardwareId);
			json.put(Constants.EVA_APP_VERSION, currentVersionName);
			json.put(Constants.EVA_DEVICE_BRAND, deviceBrand);
			json.put(Constants.EVA_DEVICE_MODEL, deviceModel);
			json.put(Constants.EVA_IS_TESTER, isDebug);

			// Taken when the event is handed off, in milliseconds since the epoch.
			json.put(Constants.EVA_EVENT_TIME, System.currentTimeMillis());
			// Any stored value other than exactly "true" sends false; a null value throws before
			// the key is written, so gps_available and the coordinates are then left out.
			boolean checkGps = settingsDAO.getSettingsValue(Constants.EVA_GPS_AVAILABLE).equals("true");
			json.put(Constants.EVA_GPS_AVAILABLE, checkGps);
			if (checkGps){
				json.put(Constants.LAT, settingsDAO.getSettingsValue("lat"));
				json.put(Constants.LON, settingsDAO.getSettingsValue("lon"));
			}
		}catch (Exception e){}

		// The event reaches the service only as the string extra "stringJsonEvent".
		Intent toService = new Intent(getApplicationContext(), EvaAnalyticsService.class)
				.putExtra("stringJsonEvent", json.toString());
		startService(toService);
	}

	/**
	 * Each argument is added only when non-null; with all three null the result is an empty
	 * object, which sendEventToEva still fills with device fields.
	 */
	private JSONObject formJson(String category, String action, String label){
		JSONObject result = new JSONObject();
		try {
			if (category != null) {result.put(Constants.EVA_CATEGORY, category);}
			if (action != null) {result.put(Constants.EVA_ACTION, action);}
			if (label != null){result.put(Constants.EVA_EVENT_LABEL, label);}
		}
		catch (JSONException e){}
		return result;
	}

	/**
	 * SIGNATURE
	 */

	public void defineAppSignature(Context context) {
		String signature = "";
		try {
			// Only the first signing certificate is used.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			byte[] certBytes = info.signatures[0].toByteArray();
			// The hash input is the certificate bytes followed by the UTF-8 package name, so the
			// same certificate gives a different value for another package. The 20-byte SHA-1
			// digest becomes 27 URL-safe Base64 characters with no padding or newline.
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(certBytes);
			outputStream.write(context.getPackageName().getBytes("UTF-8"));
			byte[] signatureData = outputStream.toByteArray();
			md.update(signatureData);
			signature = Base64.encodeToString(md.digest(), Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
			// Assigned only on success; any failure leaves the previous value.
			customSignature = signature;
		} catch (Exception e) { }
	}

	/**
	 * Runs on an AsyncTask: doInBackground reads three serialized CategoryTimeSettings files from
	 * the times directory in the order games, education, other, and onPostExecute, on the main
	 * thread, stores them in settingsDAO.
	 */
	public void migrateTimeSettings(){
		final AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				ArrayList<CategoryTimeSettings> result = new ArrayList<>();
				try {
					ObjectInputStream objectInputStream;
					FileInputStream fileInputStream = new FileInputStream (
							new File(DirectoryHelper.getDirectoryChild(
									AnalyticsApplication.this, "times") + "/games.txt"));
					objectInputStream = new ObjectInputStream (fileInputStream);
					CategoryTimeSettings gamesTimeMap = (CategoryTimeSettings) objectInputStream.readObject();
					result.add(gamesTimeMap);
					objectInputStream.close();

					fileInputStream = new FileInputStream (
							new File(DirectoryHelper.getDirectoryChild(
									AnalyticsApplication.this, "times") + "/education.txt"));
					objectInputStream = new ObjectInputStream (fileInputStream);
					CategoryTimeSettings educationTimeMap = (CategoryTimeSettings) objectInputStream.readObject();
					result.add(educationTimeMap);
					objectInputStream.close();

					fileInputStream = new FileInputStream (
							new File(DirectoryHelper.getDirectoryChild(
									AnalyticsApplication.this, "times") + "/other.txt"));
					objectInputStream = new ObjectInputStream (fileInputStream);
					CategoryTimeSettings otherTimeMap = (CategoryTimeSettings) objectInputStream.readObject();
					result.add(otherTimeMap);

					objectInputStream.close();
				}
				catch (Exception ex){
					System.out.println("MIGRATE TIME SETTINGS EXCEPTION "+ex.toString());
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object o) {
				// A size of 3 means all three files were read; a failure at any file stops
				// reading, so a partial list writes nothing. The times directory is deleted either
				// way.
				if (((ArrayList<CategoryTimeSettings>)o).size() == 3){
					settingsDAO.updateSetting(Constants.GAMES_TIMES, ((ArrayList<CategoryTimeSettings>)o).get(0).getBytes());
					settingsDAO.updateSetting(Constants.EDU_TIMES, ((ArrayList<CategoryTimeSettings>)o).get(1).getBytes());
					settingsDAO.updateSetting(Constants.OTHERS_TIMES, ((ArrayList<CategoryTimeSettings>)o).get(2).getBytes());
				}
				DirectoryHelper.deleteDir(AnalyticsApplication.this, "times");
			}
		};
		try {
			task.execute((Void)null);
		}
		catch (Exception ex) {
			System.out.println("MIGRATE TIME SETTINGS THREAD EXCEPTION " + ex.toString());
		}
	}

	/**
	 * Same pattern for the single DailyLimits file: a null result from a missing or unreadable
	 * file skips the write, but the limits directory is still removed.
	 */
	public void migrateDailyLimits(){
		final AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				DailyLimits result = null;
				try {
					ObjectInputStream objectInputStream;
					FileInputStream fileInputStream = new FileInputStream (
							new File(DirectoryHelper.getDirectoryChild(
									AnalyticsApplication.this, "limits") + "/limits.txt"));
					objectInputStream = new ObjectInputStream (fileInputStream);
					result = (DailyLimits) objectInputStream.readObject();
					objectInputStream.close();
				}
				catch (Exception ex){
					System.out.println("MIGRATE LIMITS EXCEPTION "+ex.toString());
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object o) {
				if (o != null){
					settingsDAO.updateSetting(Constants.DAILY_LIMITS, ((DailyLimits)o).getBytes());
				}
				DirectoryHelper.deleteDir(AnalyticsApplication.this, "limits");
			}
		};
		try {
			task.execute((Void)null);
		}
		catch (Exception ex) {
			System.out.println("MIGRATE LIMITS THREAD EXCEPTION " + ex.toString());
		}
	}

	/**
	 * Doubles all three limits, so a games limit of 30 becomes 60. UPDATE_TO_26_VERSION is marked
	 * done only when the result is non-null, so a failed read leaves the marker unset.
	 */
	public void migrateDailyLimitsToV26(){
		final AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				DailyLimits result = null;
				try {
					result = (DailyLimits) settingsDAO.getSettingsValue(Constants.DAILY_LIMITS);
					result.setGamesLimit(result.getGamesLimit()*2);
					result.setEduLimit(result.getEduLimit()*2);
					result.setOtherLimit(result.getOtherLimit()*2);
				}
				catch (Exception ex){
					System.out.println("MIGRATE LIMITS TO VER 26 EXCEPTION "+ex.toString());
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object o) {
				if (o != null){
					settingsDAO.updateSetting(Constants.DAILY_LIMITS, ((DailyLimits)o).getBytes());
					settingsDAO.updateSetting(Constants.UPDATE_TO_26_VERSION, "done");
				}
			}
		};
		try {
			task.execute((Void)null);
		}
		catch (Exception ex) {
			System.out.println("MIGRATE LIMITS TO VER 26 THREAD EXCEPTION " + ex.toString());
		}
	}

	/**
	 * Runs synchronously on the calling thread. Each key is copied into settingsDAO under the same
	 * name, with "" for keys that were never stored. settings.xml is deleted only after every copy
	 * succeeds, because any exception jumps past the delete.
	 */
	public void migrateSharedPrefs(){
		try {
			String temp = Preferences.ReadString(appContext, Constants.PASSWORD);
			settingsDAO.updateSetting(Constants.PASSWORD, temp);
			temp = Preferences.ReadString(appContext, Constants.PROMO);
			settingsDAO.updateSetting(Constants.PROMO, temp);
			temp = Preferences.ReadString(appContext, Constants.FIRST_ENTER_TUTOR);
			settingsDAO.updateSetting(Constants.FIRST_ENTER_TUTOR, temp);
			temp = Preferences.ReadString(appContext, Constants.CHOOSE_APPS_TUTOR);
			settingsDAO.updateSetting(Constants.CHOOSE_APPS_TUTOR, temp);

			// These keys come from string resources, so the stored names depend on those resource
			// values.
			temp = Preferences.ReadString(appContext, getResources().getString(R.string.child_Name));
			settingsDAO.updateSetting(getResources().getString(R.string.child_Name), temp);
			temp = Preferences.ReadString(appContext, getResources().getString(R.string.child_Age));
			settingsDAO.updateSetting(getResources().getString(R.string.child_Age), temp);
			temp = Preferences.ReadString(appContext, getResources().getString(R.string.child_Gender));
			settingsDAO.updateSetting(getResources().getString(R.string.child_Gender), temp);
			temp = Preferences.ReadString(appContext, getResources().getString(R.string.email));
			settingsDAO.updateSetting(getResources().getString(R.string.email), temp);

			temp = Preferences.ReadString(appContext, getResources().getString(R.string.wallpaper));
			settingsDAO.updateSetting(getResources().getString(R.string.wallpaper), temp);
			temp = Preferences.ReadString(appContext, Constants.ALL_INSTALLED_APPS);
			settingsDAO.updateSetting(Constants.ALL_INSTALLED_APPS, temp);

			// This is the file that backs the "settings" store of Preferences for this package,
			// the same file prefsExist checks.
			File prefs = new File("/data/data/lordavia.rndgroup.com.lordavia/shared_prefs/settings.xml");
			prefs.delete();
		}
		catch (Exception ex){System.out.println("MIGRATE PREFS EXCEPTION "+ex.toString());}
	}

	/**
	 * Returns true only when shared_prefs exists as a directory and settings.xml inside it exists
	 * and is not a directory.
	 */
	public static boolean prefsExist(){
		boolean exist = false;
		File sharedPrefsDir= new File("/data/data/lordavia.rndgroup.com.lordavia/shared_prefs");
		if(!sharedPrefsDir.exists()||!sharedPrefsDir.isDirectory()) {
			return exist;
		}
		File prefFile = new File(sharedPrefsDir+File.separator+"settings.xml");
		if(prefFile.exists() && !prefFile.isDirectory()) {
			exist = true;
		}
		return exist;
	}
}
