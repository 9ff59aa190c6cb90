/*
 * Builds the component controllers for a chosen drone type, starts and stops the video stream and
 * the TCP polling timers, and decides the SDK permission level. initWithType has to run before
 * connectToDrone, which starts the native stream and the timers; disconnectToDrone tears both down
 * and nulls the component getters. The initSdk flag makes init and connect refuse while connected.
 * checkPermission pings a host and then fetches an encrypted config from the server or falls back
 * to a cached copy in app-private storage, parses it with parserJson, sets SDK_LEVEL and reports
 * an integer code to the listener.
 */
package dji.sdk.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import dji.sdk.api.Battery.DJIBattery;
import dji.sdk.api.Battery.DJIPhantomBattery;
import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef;
import dji.sdk.api.Camera.DJIPhantomCamera;
import dji.sdk.api.Gimbal.DJIGimbal;
import dji.sdk.api.Gimbal.DJIPhantomGimbal;
import dji.sdk.api.GroundStation.DJIGroundStation;
import dji.sdk.api.GroundStation.DJIPhantomGroundStation;
import dji.sdk.api.MainController.DJIMainController;
import dji.sdk.api.MainController.DJIPhantomMainController;
import dji.sdk.api.RangeExtender.DJIPhantomRangeExtender;
import dji.sdk.api.RangeExtender.DJIRangeExtender;
import dji.sdk.interfaces.DJIGerneralListener;
import dji.sdk.natives.CamShow;
import dji.sdk.tcp.record.DataRecordModel;
import dji.sdk.tcp.relay.RelayCtr;
import dji.sdk.tcp.vision.CamHolderCtr;
import dji.sdk.tcp.vision.VisionCmd;
import dji.sdk.util.AES256Encryption;
import dji.sdk.util.DateUtils;
import dji.sdk.util.WifiStateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.CharBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public class DJIDrone {
	/**
	 * Seconds per day; CheckWriteFileDir multiplies it by 1000 to compare against millisecond date
	 * differences.
	 */
	private static final long OneDayTimeInSeconds = 24 * 60 * 60;
	private static final String STAT_TEST_URL = "203.0.113.9";
	private static DJIBattery mDjiBattery;
	private static DJIGroundStation mDjiGroundStation;
	private static DJICamera mDjiCamera;
	private static DJIMainController mDjiMC;
	private static DJIGimbal mDjiGimbal;
	private static DJIRangeExtender mDjiRangeExtender;
	private static DJIDroneTypeDef.DJIDroneType mDroneType;
	/**
	 * These timers come from the VisionCmd and connect helpers and are kept only so
	 * unInitVisionTcpProtocol can cancel them.
	 */
	private static Timer VisionTcpStateTimer = null;
	private static Timer VisionTcpCameraStateTimer = null;
	private static Timer VisionTcpMcuTimer = null;
	private static Timer VisionTcpPowerTimer = null;
	private static Timer VisionDataRecordTimer = null;
	/**
	 * Level granted by the last permission check; it is set to 1 or 2 only when parserJson accepts
	 * a status-0 config, and failure paths reset it to 0.
	 */
	private static int SDK_LEVEL = 0;
	public static final String TAG = "DJIDrone";
	private static String mJsonString = "{\"sdkconfig\" : {\"sign\" : \"SDKC\",\"registertime\" : \"1410234817\",\"uuid\" : \"00000000-0000-0000-0000-000000000000\",\"appid\" : \"APP_KEY_PLACEHOLDER\",\"sdklevel\" : \"2\",\"status\" : \"1\"}}";
	private static String mServerFakeUrl = "http://sdk-test.example:3001/sdk?";
	private static String mServerUrl = "https://sdk-server.example/sdk?";
	private static String mRequestUrlKey = "REQUEST_AES_KEY_PLACEHOLDER";
	private static final String sdkConfigFileName = "sdkconfig.json";
	/**
	 * True between connectToDrone and disconnectToDrone; initWithType and connectToDrone return
	 * false while it is set.
	 */
	private static boolean initSdk = false;
	private static Context mAppContext;

	private static final String LOG_DIR_NAME = "/DJI_LOG_FILE";
	private final static String MNT = Environment
			.getExternalStorageDirectory().getPath();
	/**
	 * checkDataRecord opens whatever path is stored here, so CheckWriteFileDir has to run first.
	 */
	private static String filePath = "";
	private static RandomAccessFile mDataRecordFile;
	
	/**
	 * Each run appends at most one queued record to the log file.
	 */
	private static class DataRecordTask extends TimerTask {
		@Override
		public void run() {
			checkDataRecord();
		}
	}
	public static Context getContext(){
		return mAppContext;
	}
	/**
	 * Only the MEDIA_MOUNTED state counts, so read-only media reports false.
	 */
	private static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the text before the first dot, or "" for null, empty or dotless names; for example
	 * "log.tar.gz" gives "log".
	 */
	private static String getPrefixFileName(String fileName) {
		if (fileName == null) {
			return "";
		}
		if (fileName.length() == 0) {
			return "";
		}

		int index = fileName.indexOf(".");
		if (index < 0) {
			return "";
		}
		return fileName.substring(0, index);
	}
	
	/**
	 * Creates the log directory if needed, prunes old or unrecognised files, then points filePath
	 * at today's file.
	 */
	private static void CheckWriteFileDir() {
		File destDir = new File(MNT + LOG_DIR_NAME);
		if (!destDir.exists())
			destDir.mkdirs();

		String curDay = DateUtils.getSystemTimeOnlyYMD();
		Date curDate = DateUtils.string2Date(curDay);
		if (destDir.exists()) {
			File[] files = destDir.listFiles();
			if (files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isFile()) {
						String mFilePrefixNameString = getPrefixFileName(file
								.getName());
						Date mFileDate = DateUtils
								.string2Date(mFilePrefixNameString);
						if (mFileDate != null) {
							// keep log files of the last three days only
							long mDiff = curDate.getTime() - mFileDate.getTime();
							// Three days is 259200000 ms; a file named exactly three days back
							// gives an equal difference and is kept, while one four days back is
							// deleted.
							if (mDiff > (OneDayTimeInSeconds * 1000 * 3)) {
								file.delete();
							}
						} else {
							// A name that DateUtils cannot turn into a date is deleted, so any
							// undated file in the directory is removed; directories are skipped by
							// the isFile check above.
							file.delete();
						}
					}
				}
			}
		}

		// The file name is today's date plus ".txt", the same form the prefix parsing above
		// expects on later runs.
		filePath = MNT + LOG_DIR_NAME + "/" + curDay + ".txt";
	}

	/**
	 * Handles only the head of the queue on each call; a record that doPack turns into null is
	 * dropped unwritten so it cannot block the queue, and one whose write throws stays queued for
	 * the next call.
	 */
	private static void checkDataRecord() {
		int mRecordSize = CamHolderCtr.getinstance().getDataRecordQueue()
				.size();
		if (mRecordSize > 0) {
			try {
				mDataRecordFile = new RandomAccessFile(filePath, "rw");
			} catch (FileNotFoundException e) {
				mDataRecordFile = null;
				e.printStackTrace();
			}
			if (null != mDataRecordFile) {
				DataRecordModel mItem = CamHolderCtr.getinstance()
						.getDataRecordQueue().getItem(0);
				if (mItem != null) {
					try {
						byte[] data = CamHolderCtr.getinstance()
								.getDataRecordQueue().doPack(mItem);
						if (data == null) {
							CamHolderCtr.getinstance().getDataRecordQueue()
									.removeItem(0);
						} else {
							// "rw" opens at offset zero, so seeking to the length makes the write
							// append instead of overwrite.
							mDataRecordFile.seek(mDataRecordFile.length());
							mDataRecordFile.write(data, 0, data.length);
							mDataRecordFile.close();
							CamHolderCtr.getinstance().getDataRecordQueue()
									.removeItem(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// This close also covers paths where the write was skipped or threw; closing an
				// already closed file has no effect.
				try {
					mDataRecordFile.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Maps 0..3 to the powers of two 1, 2, 4 and 8, and any other value to 1; for example type 2
	 * gives 4.
	 */
	private static int getVisionUdtResolutionType(int type) {
		int result = 1;
		if (type == 0)
			result = 1;
		else if (type == 1)
			result = 2;
		else if (type == 2)
			result = 4;
		else if (type == 3)
			result = 8;
		return result;
	}

	/**
	 * The native layer is initialised before the stream starts, and the enum value is translated
	 * through getVisionUdtResolutionType.
	 */
	private static void initVisionUdtProtocol(DJICameraSettingsTypeDef.CameraPreviewResolustionType type) {
		CamShow.native_init();
		CamShow.native_startStream(getVisionUdtResolutionType(type.value()));
	}

	/**
	 * Runs in reverse of setup: the stream stops before GL and the native layer are released.
	 */
	private static void unInitVisionUdtProtocol() {
		CamShow.native_stopStream();
		CamShow.native_GLUnInit();
		CamShow.native_unInit();
	}

	private static void initVisionTcpProtocol() {
		// These getinstance calls only create the singletons; their return values are not used.
		CamHolderCtr.getinstance();
		VisionTcpStateTimer = VisionCmd.send_get_fly_contrl_state();
		VisionTcpMcuTimer = VisionCmd.send_getControll_info();
		VisionTcpPowerTimer = VisionCmd.send_get_power();
		VisionTcpCameraStateTimer = VisionCmd.send_getCam_sys();
		RelayCtr.getinstance();
	}

	/**
	 * Each timer is cancelled and nulled so a later connect starts from clean state, and the
	 * singletons are closed last.
	 */
	private static void unInitVisionTcpProtocol() {
		if (VisionTcpStateTimer != null) {
			VisionTcpStateTimer.cancel();
			VisionTcpStateTimer = null;
		}
		if (VisionTcpMcuTimer != null) {
			VisionTcpMcuTimer.cancel();
			VisionTcpMcuTimer = null;
		}
		if (VisionTcpPowerTimer != null) {
			VisionTcpPowerTimer.cancel();
			VisionTcpPowerTimer = null;
		}
		if (VisionTcpCameraStateTimer != null) {
			VisionTcpCameraStateTimer.cancel();
			VisionTcpCameraStateTimer = null;
		}
		if (VisionDataRecordTimer != null) {
			VisionDataRecordTimer.cancel();
			VisionDataRecordTimer = null;
		}
		CamHolderCtr.close();
		RelayCtr.close();
	}

	/**
	 * Always uses the 640x480 15 fps preview and reports success unconditionally.
	 */
	private static boolean connectToVision() {
		initVisionUdtProtocol(DJICameraSettingsTypeDef.CameraPreviewResolustionType.Resolution_Type_640x480_15fps);
		initVisionTcpProtocol();
		return true;
	}

	/**
	 * Relies on the component fields set by initWithType; the components are destroyed before the
	 * stream and TCP link go down, then nulled so the getters return null.
	 */
	private static boolean disconnectToVision() {
		mDjiCamera.destroy();
		mDjiMC.destroy();
		mDjiGimbal.destroy();
		mDjiRangeExtender.destroy();
		mDjiBattery.destroy();
		mDjiGroundStation.destroy();
		unInitVisionUdtProtocol();
		unInitVisionTcpProtocol();
		mDjiCamera = null;
		mDjiMC = null;
		mDjiGimbal = null;
		mDjiRangeExtender = null;
		mDjiBattery = null;
		mDjiGroundStation = null;
		return true;
	}

	/**
	 * The component getters return null before initWithType with the Vision type and after a
	 * disconnect.
	 */
	public static DJICamera getDjiCamera() {
		return mDjiCamera;
	}

	public static DJIMainController getDjiMC() {
		return mDjiMC;
	}

	public static DJIGimbal getDjiGimbal() {
		return mDjiGimbal;
	}

	public static DJIRangeExtender getDjiRangeExtender() {
		return mDjiRangeExtender;
	}

	public static DJIBattery getDjiBattery() {
		return mDjiBattery;
	}
	public static DJIGroundStation getDjiGroundStation() {
		return mDjiGroundStation;
	}

	/**
	 * The six Phantom components are built only for the Vision type; any other type stores the
	 * type and context and still returns true.
	 */
	public static boolean initWithType(Context mContext, DJIDroneTypeDef.DJIDroneType type) {
		boolean result = true;
		if (initSdk == true)
			return false;
		mDroneType = type;
		mAppContext = mContext;
		if (mDroneType == DJIDroneTypeDef.DJIDroneType.DJIDrone_Vision) {
			mDjiCamera = new DJIPhantomCamera();
			mDjiMC = new DJIPhantomMainController();
			mDjiGimbal = new DJIPhantomGimbal();
			mDjiRangeExtender = new DJIPhantomRangeExtender();
			mDjiBattery = new DJIPhantomBattery();
			mDjiGroundStation = new DJIPhantomGroundStation();
		}
		return result;
	}

	/**
	 * Only the Vision type actually connects, but any type sets initSdk, so a second call returns
	 * false until disconnectToDrone.
	 */
	public static boolean connectToDrone() {
		if (initSdk == true)
			return false;
		if (mDroneType == DJIDroneTypeDef.DJIDroneType.DJIDrone_Vision) {
			connectToVision();
		}
		initSdk = true;
		return true;
	}

	public static boolean disconnectToDrone() {
		if (initSdk == false)
			return false;
		if (mDroneType == DJIDroneTypeDef.DJIDroneType.DJIDrone_Vision) {
			disconnectToVision();
		}
		initSdk = false;
		return true;
	}

	/**
	 * Packs the Android ID hash into the high 64 bits and the device-id hash, shifted up 32 bits
	 * and ORed with the SIM serial hash, into the low 64 bits; the "" + prefix turns a null value
	 * into the text "null" so hashCode can be called.
	 */
	private static String getDeviceID(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						mContext.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * Reads the API key from the manifest meta-data; returns "" when the package lookup fails.
	 */
	private static String getAppID(Context mContext) {
		String msg = "";
		try {
			ApplicationInfo appInfo = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
			msg = appInfo.metaData.getString("com.dji.sdk.API_KEY");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * URLEncoder writes spaces as '+', and a literal plus is already escaped as %2B, so the
	 * replace only turns spaces into %20; "a b+c" becomes "a%20b%2Bc". On an error the input comes
	 * back unchanged.
	 */
	private static String StringToURLEncoder(String content) {
		try {
			content = URLEncoder.encode(content, "utf-8");
			content = content.replaceAll("\\+", "%20");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Returns 0 with SDK_LEVEL set for an accepted config, -14 for missing, short or malformed
	 * input, and the mapped negative code for other server statuses.
	 */
	private static int parserJson(Context mContext, String mString,
			String appId, String deviceId) {
		int ret = 0;
		if (mString == null)
			return -14;
		// The prefix {"sdkconfig" alone is 12 characters, so nothing of 11 or fewer can hold a
		// config.
		if (mString.length() <= 11)
			return -14;
		String mPackageName = mContext.getPackageName();
		JSONObject mSdkConfig;
		try {
			mSdkConfig = new JSONObject(mString).getJSONObject("sdkconfig");
			if (mSdkConfig == null)
				return -14;
			String mSign = mSdkConfig.getString("sign");
			String mUUID = mSdkConfig.getString("uuid");
			String mAppid = mSdkConfig.getString("appid");
			String mSdkLevel = mSdkConfig.getString("sdklevel");
			String mStatus = mSdkConfig.getString("status");
			if (mPackageName == null || mSign == null || mUUID == null
					|| mAppid == null || mSdkLevel == null || mStatus == null)
				return -14;
			if (!"SDKC".equalsIgnoreCase(mSign))
				return ret;
			if (mSdkLevel.length() != 1)
				return ret;
			// Non-numeric status or level throws NumberFormatException, which the catch below
			// turns into -14.
			int status = Integer.parseInt(mStatus);
			int level = Integer.parseInt(mSdkLevel);
			// Resetting here means every outcome except an accepted status 0 leaves the level at
			// 0.
			SDK_LEVEL = 0;

			// map the server status to a permission result code
			if (status == 0) {
				// For status 0 the level must be 1 or 2, appid must equal the package name (else
				// -5), and uuid must equal this device's id (else -4); with level "2" and both
				// matching, SDK_LEVEL becomes 2 and 0 is returned.
				if (level != 1 && level != 2)
					return -14;
				else if (!mPackageName.equals(mAppid))
					return -5;
				else if (!mUUID.equals(deviceId))
					return -4;
				else
					SDK_LEVEL = level;
			}

			else if (status == 1) {
				// Statuses 1 to 9 map to fixed negative codes, and 1000 maps to -1000; status 8
				// shares -5 with a package-name mismatch.
				ret = -6;
			} else if (status == 2) {
				ret = -7;
			} else if (status == 3) {
				ret = -11;
			} else if (status == 4) {
				ret = -9;
			} else if (status == 5) {
				ret = -8;
			} else if (status == 6) {
				ret = -12;
			} else if (status == 7) {
				ret = -13;
			} else if (status == 8) {
				ret = -5;
			} else if (status == 9) {
				ret = -10;
			} else if (status == 1000) {
				ret = -1000;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Bad JSON, missing keys and unparsable numbers all end here as -14.
			ret = -14;
			Log.e("DJIDrone",e.getMessage());
		}

		return ret;
	}

	/**
	 * Checks existence by opening the file and closing it right away.
	 */
	private static boolean checkSdkConfigFileExsit(Context mContext) {
		boolean result = false;
		FileInputStream fis = null;
		try {
			fis = mContext.openFileInput(sdkConfigFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fis = null;
		}
		if (fis == null)
			return result;
		else {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			result = true;
		}
		return result;
	}

	/**
	 * Sizes the buffer from available() bytes, which for UTF-8 is at least the character count,
	 * and returns "" when the file is missing or cannot be sized.
	 */
	private static String getSdkConfigFromFile(Context mContext) {
		FileInputStream fis = null;
		CharBuffer cb = null;
		String filecontent = "";
		try {
			fis = mContext.openFileInput(sdkConfigFileName);

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return filecontent;
		}
		if (fis == null)
			return filecontent;
		try {
			cb = CharBuffer.allocate(fis.available());
		} catch (IOException e2) {
			e2.printStackTrace();
			return filecontent;
		}
		InputStreamReader isr;
		try {
			isr = new InputStreamReader(fis, "utf-8");
			try {
				if (cb != null)
					isr.read(cb);
				filecontent = new String(cb.array());
				isr.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return filecontent;
	}

	/**
	 * MODE_PRIVATE replaces any earlier contents; getBytes uses the platform default charset, and
	 * any exception gives false.
	 */
	private static boolean writeSdkConfigToFile(Context mContext,
			String mWriteContent) {
		boolean result = true;
		try {
			FileOutputStream fout = mContext.openFileOutput(sdkConfigFileName,
					Context.MODE_PRIVATE);
			byte[] bytes = mWriteContent.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private static boolean deleteSdkConfigFile(Context mContext) {
		boolean result = false;
		try {
			result = mContext.deleteFile(sdkConfigFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String getContentFromUrl(String url) throws Exception {
		if (url.startsWith("http://")) {
			StringBuilder sb = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 3000);
			HttpResponse response = client.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(entity.getContent(), "UTF-8"),
						256);
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				reader.close();
			}
			return sb.toString();
		} else {
			StringBuilder sb = new StringBuilder();
			java.net.URL mUrl = new URL(url);
			HttpsURLConnection https = (HttpsURLConnection) mUrl
					.openConnection();
			https.setRequestMethod("GET");
			// 6 * 60000 ms is six minutes to connect, and the read timeout below is ten minutes.
			https.setConnectTimeout(6 * 60000);
			https.setReadTimeout(10 * 60000);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					https.getInputStream(), "UTF-8"));
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
			return sb.toString();
		}
	}

	/**
	 * Builds "app_key=..,uuid=..,platform=1,level=2[,packageid=..]", encrypts it, Base64- and
	 * URL-encodes it, then decodes and decrypts the reply with "Android@" plus the app key. It
	 * returns -16 if encryption failed, -14 for an empty, short or non-config reply, otherwise
	 * parserJson's code. The listener is notified here only on 0.
	 */
	private static int getSdkConfigFileFormInternet(Context mContext,
			String mAppID, String mDeviceID, DJIGerneralListener mListener) {
		String mPackageName = mContext.getPackageName();
		String Data = "app_key=" + mAppID + "," + "uuid=" + mDeviceID + ","
				+ "platform=1" + "," + "level=2";
		if (mPackageName != null) {
			Data = Data + "," + "packageid=" + mPackageName;
		}
		String encryptedDataBase64Str = null;
		byte[] encryptedData = null;
		try {
			encryptedData = Data.getBytes();
			encryptedData = AES256Encryption.encrypt(Data.getBytes(),
					mRequestUrlKey);
			encryptedDataBase64Str = new String(Base64.encode(encryptedData));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (encryptedDataBase64Str == null) {
			SDK_LEVEL = 0;
			return -16;
		}
		String mUrl = mServerUrl + "app_key=" + mAppID + "&" + "data="
				+ StringToURLEncoder(encryptedDataBase64Str);
		String mContent = "";
		try {
			mContent = getContentFromUrl(mUrl);
		} catch (Exception e) {
			// A network failure leaves mContent empty, so the steps below end in -14, a code
			// checkPermission treats as a reason to fall back to the cache.
			Log.e("DJIDrone",e.getMessage());
		} 
		// Removes the newlines added by getContentFromUrl so Base64 decoding sees one token.
		mContent = mContent.replace("\n", "");
		String mDecryptedContent = "";
		try {
			final byte[] mContentDataByte = Base64.decode(mContent);
			final byte[] mDecryptedContentData = AES256Encryption.decrypt(
					mContentDataByte, "Android@" + mAppID);
			mDecryptedContent = new String(mDecryptedContentData);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (mDecryptedContent.length() <= 11) {
			SDK_LEVEL = 0;
			return -14;
		} else if (!mDecryptedContent.startsWith("{\"sdkconfig\"")) {
			return -14;
		} else {
			int result;
			result = parserJson(mContext, mDecryptedContent, mAppID, mDeviceID);
			if (result == 0) {
				// cache the still encrypted server answer for offline checks
				if (checkSdkConfigFileExsit(mContext))
					deleteSdkConfigFile(mContext);
				// The cached text is decoded later by the same Base64 and "Android@" decrypt steps
				// in checkSdkConfigFormFile and the offline branch.
				writeSdkConfigToFile(mContext, mContent);
				mListener.onGetPermissionResult(0);
				return 0;
			}
			return result;
		}
	}

	/**
	 * Returns true and notifies 0 only when the cached config parses to 0; otherwise it deletes
	 * the cache, zeroes the level and returns false without notifying, leaving the report to the
	 * caller.
	 */
	private static boolean checkSdkConfigFormFile(Context mContext,
			String mAppID, String mDeviceID, DJIGerneralListener mListener) {
		String mFileContent = getSdkConfigFromFile(mContext);
		String mDecryptedFileContent = "";
		if (mFileContent == null) {
			SDK_LEVEL = 0;
			return false;
		}
		if (mFileContent.equalsIgnoreCase("")) {
			SDK_LEVEL = 0;
			return false;
		}
		try {
			final byte[] mFileContentDataByte = Base64.decode(mFileContent);
			final byte[] mDecryptedFileContentData = AES256Encryption.decrypt(
					mFileContentDataByte, "Android@" + mAppID);
			mDecryptedFileContent = new String(mDecryptedFileContentData);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (parserJson(mContext, mDecryptedFileContent, mAppID, mDeviceID) == 0) {
			mListener.onGetPermissionResult(0);
			return true;
		} else {
			deleteSdkConfigFile(mContext);
			SDK_LEVEL = 0;
			return false;
		}
	}

	public static int getLevel() {
		return SDK_LEVEL;
	}

	public static void checkPermission(Context mContext,
			DJIGerneralListener mListener) throws Exception {
		// The host comes from the "dji.stat.host" system property or STAT_TEST_URL, with a 3000 ms
		// limit; a failed ping selects the offline path.
		boolean result = WifiStateUtil.ping(System.getProperty("dji.stat.host", STAT_TEST_URL), 3000);
		if (!result) {
			// offline: validate against the cached config file
			if (!checkSdkConfigFileExsit(mContext)) {
				mListener.onGetPermissionResult(-1);
				SDK_LEVEL = 0;
			} else {
				String mAppID = getAppID(mContext);
				// The app key must be exactly 24 characters, else -2.
				if (mAppID == null || mAppID.length() != 24) {
					mListener.onGetPermissionResult(-2);
					SDK_LEVEL = 0;
					return;
				}
				if (!AES256Encryption.isValid())
				{
					mListener.onGetPermissionResult(-15);
					SDK_LEVEL = 0;
					return;
				}
				String mDeviceID = getDeviceID(mContext);
				if (mDeviceID == null) {
					mListener.onGetPermissionResult(-17);
					SDK_LEVEL = 0;
					return;
				}
				String mFileContent = getSdkConfigFromFile(mContext);
				String mDecryptedFileContent = "";
				if (mFileContent == null) {
					mListener.onGetPermissionResult(-14);
					SDK_LEVEL = 0;
					return;
				}
				if (mFileContent.equalsIgnoreCase("")) {
					mListener.onGetPermissionResult(-14);
					SDK_LEVEL = 0;
					return;
				}
				try {
					final byte[] mFileContentDataByte = Base64
							.decode(mFileContent);
					final byte[] mDecryptedFileContentData = AES256Encryption
							.decrypt(mFileContentDataByte, "Android@" + mAppID);
					mDecryptedFileContent = new String(
							mDecryptedFileContentData);

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Offline, any parse failure reports -1, the same code as a missing cache, and the
				// cache is deleted.
				if (parserJson(mContext, mDecryptedFileContent, mAppID,
						mDeviceID) == 0)
					mListener.onGetPermissionResult(0);
				else {
					mListener.onGetPermissionResult(-1);
					deleteSdkConfigFile(mContext);
					SDK_LEVEL = 0;
				}
			}
		} else {
			String mAppID = getAppID(mContext);
			if (mAppID == null || mAppID.length() != 24) {
				mListener.onGetPermissionResult(-2);
				SDK_LEVEL = 0;
				return;
			}
			if (!AES256Encryption.isValid())
			{
				mListener.onGetPermissionResult(-15);
				SDK_LEVEL = 0;
				return;
			}
			String mDeviceID = getDeviceID(mContext);
			if (mDeviceID == null) {
				mListener.onGetPermissionResult(-17);
				SDK_LEVEL = 0;
				return;
			}

			int getFormInternetResult = getSdkConfigFileFormInternet(mContext,
					mAppID, mDeviceID, mListener);
			 
			// 0 means the listener was already told inside getSdkConfigFileFormInternet.
			if (getFormInternetResult == 0)
				return;
			else if (getFormInternetResult == -3
					|| getFormInternetResult == -14
					|| getFormInternetResult == -12
					|| getFormInternetResult == -13
					|| getFormInternetResult == -1000) {
				// fall back to the cached config file
				if (checkSdkConfigFileExsit(mContext)) {
					if (!checkSdkConfigFormFile(mContext, mAppID, mDeviceID,
							mListener)) {
						 
						mListener.onGetPermissionResult(getFormInternetResult);
					}
				} else {
					 
					mListener.onGetPermissionResult(getFormInternetResult);
				}
			} else {
				// Any other code, such as -6 for status 1 or -16 for failed encryption, is final:
				// the cache is removed and the code reported.
				if (checkSdkConfigFileExsit(mContext))
					deleteSdkConfigFile(mContext);
				 
				mListener.onGetPermissionResult(getFormInternetResult);
			}
		}
	}
}
