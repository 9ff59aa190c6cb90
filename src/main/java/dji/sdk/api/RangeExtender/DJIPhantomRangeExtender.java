/*
 * Controls a Wi-Fi range extender over an SSH session run by a bound terminal service. It reads
 * the extender's repeater and binding settings and rewrites its config file. connectRangeExtender
 * registers a receiver for connect and disconnect broadcasts and binds the service, whose
 * connection callback opens the session bridge. StateHandler turns those broadcasts into delayed
 * steps that parse settings, retry up to three binds and report through the stored callback. Bind,
 * rename and password calls write the config through the bridge's relay, then StateHandler reads
 * it back, compares it and requests a reboot on a match. All connection and settings state is
 * static, so every instance shares it.
 */
package dji.sdk.api.RangeExtender;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.RangeExtender.DJIRangeExtenderMsgTypeDef.RangeExtenderActionResult;
import dji.sdk.interfaces.DJIRangeExtenderActionCallback;
import dji.sdk.tcp.relay.RelayCmd;
import dji.sdk.util.WifiStateUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.connectbot.service.TerminalBridge;
import org.connectbot.service.TerminalManager;

public class DJIPhantomRangeExtender extends DJIRangeExtender {
	public static final String TAG = "DJIPhantomRangeExtender";
	/**
	 * Receiver registered by connectRangeExtender. It is kept so a repeat connect or a disconnect
	 * can unregister it, and disconnect nulls it so it is not unregistered twice.
	 */
	MyReceiver receiver;
	public static final String SSHConnectReceiver = "android.intent.action.sshconnect";
	public static final String SSHDisconnectReceiver = "android.intent.action.sshdisconnect";
	/**
	 * Message codes for StateHandler. Each one is posted with a delay and handled only there.
	 */
	static final int MSG_SSH_CONNECTED = 0;
	static final int MSG_SSH_DISCONNECTED = 1;
	static final int MSG_SSH_NONEED_CONNECT = 2;
	static final int MSG_SSH_PUT_CONFIG_FILE = 3;
	static final int MSG_SSH_READ_CONFIG_FILE = 4;
	static final int MSG_SSH_REBOOT = 5;
	static final int MSG_SSH_RECONNECT = 6;
	
	private Context mContext;
	/**
	 * Counts service binds in the current connect attempt. A new connect and a successful
	 * connection reset it to zero, and it is compared with 3 on disconnect.
	 */
	private static int SshConnectTimes = 0;
	/**
	 * True only when Wi-Fi is active and its SSID starts with the expected prefix, ignoring case.
	 */
	private static boolean NeedBindSSHService = false;
	/**
	 * True while this class has the terminal service bound, so disconnect and the retry path
	 * unbind only after a bind.
	 */
	private static boolean BindSSHServiceFlag = false;
	/**
	 * Set once the session reports connected. While it is false, the getters return empty strings
	 * and the write methods report failure.
	 */
	private static boolean SshConnectFlag = false;
	/**
	 * True when the last parse found a binding (result 2). Rename and password writes then keep
	 * the bound MAC and SSID in a full config instead of writing the default one.
	 */
	private static boolean HaveBindedFlag = false;
	/**
	 * Starts as the phone's current Wi-Fi SSID at connect and is replaced by the value parsed from
	 * the device.
	 */
	private static String WifiReapterSSID = null;
	private static String BindedSsid = null;
	private static String BindedMac = null;
	/**
	 * Requested binding, kept until StateHandler compares it with the re-read config.
	 */
	private static String WifiNewBindSsid = null;
	private static String WifiNewBindMac = null;
	private static String WifiRenameSsid = null;
	/**
	 * Repeater settings parsed on connect. They are re-sent unchanged whenever another setting is
	 * written.
	 */
	private static String WifiReapterTxPower = null;
	private static String WifiReapterEncryption = null;
	private static String WifiReapterKey = null;
	private static String WifiNewPassword = null;
	/**
	 * Write awaiting verification: 1 bind, 2 rename, 3 password. It is set before the config is
	 * written and read by StateHandler after the read-back.
	 */
	private static int mActionType = 0;
	/**
	 * Terminal service obtained in onServiceConnected. It is null before binding and after the
	 * service disconnects.
	 */
	protected TerminalManager bound = null;
	private DJIRangeExtenderActionCallback mActionCallback = null;
	// When set, auto-connect to the requested URI
	protected Uri requested;

	/**
	 * Bridge for the requested connection, either an already connected one or one opened here. Its
	 * relay carries every config read and write, so it must be non-null before any write.
	 */
	public TerminalBridge requestedBridge;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			bound = ((TerminalManager.TerminalBinder) service).getService();

			// Gives the service this class's disconnect handler, so bridges that close are
			// reported back here.
			bound.disconnectHandler = disconnectHandler;
			bound.setResizeAllowed(true);

			String requestedNickname = null;
			if (requested != null)
				requestedNickname = requested.getFragment();

			// The URI fragment serves as the nickname for looking up an already connected bridge.
			requestedBridge = bound.getConnectedBridge(requestedNickname);

			// If we didn't find the requested connection, try opening it
			if (requestedNickname != null && requestedBridge == null) {
				// If opening fails, the exception is dropped and requestedBridge stays null.
				try {
					requestedBridge = bound.openConnection(requested);
				} catch (Exception e) {
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// tell each bridge to forget about our prompt handler
			synchronized (bound.bridges) {
				// The bridges are walked under their list's lock. Clearing each prompt handler
				// stops the bridges from posting to this object.
				for (TerminalBridge bridge : bound.bridges)
					bridge.promptHelper.setHandler(null);
			}
			bound = null;
			requestedBridge = null;
		}

	};

	protected Handler disconnectHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj is expected to be a TerminalBridge, and only a bridge already awaiting close
			// is passed on.
			TerminalBridge bridge = (TerminalBridge) msg.obj;
			if (bridge.isAwaitingClose()) {
				closeBridge(bridge);
			}
		}
	};
	
	private static boolean checkLevel1IsValid(){
		
		// Returns true unconditionally, so the level guards in the public methods never exit
		// early.
		return true;
	}
	
	private static boolean checkLevel2IsValid(){
		if(DJIDrone.getLevel() == 2){
			return true;
		}
		return false;
	}
	
	private void closeBridge(final TerminalBridge bridge) {
		
	}
	
	/*--------wifi name suit check---------*/
	private boolean RepeaterSsidCheck(String ssid){
		// Whole-string match on letters, digits and underscore. "Ab_1" passes, "Ab-1" fails, and
		// an empty string matches.
		String strPattern = "[A-Z0-9a-z_]*";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(ssid);
		return m.matches();
	}
	
	private boolean RepeaterPasswordCheck(String password){
		// Whole-string match on letters and digits only. "abc12345" passes, while "abc 1234" fails
		// on the space.
		String strPattern = "[A-Z0-9a-z]*";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(password);
		return m.matches();
	}
	
	
	public class MyReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) { 
        		String recvAction = intent.getAction();
        		// Actions are compared ignoring case. Either broadcast becomes a StateHandler
        		// message one second later, and any other action is ignored.
        		if(SSHConnectReceiver.equalsIgnoreCase(recvAction)){
        			StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_CONNECTED), 1000);
        		}else if(SSHDisconnectReceiver.equalsIgnoreCase(recvAction)){
        			StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_DISCONNECTED), 1000);
        		}
        }
        
    }
    /*------------public method------------*/
    @Override
    public void destroy() {
        return;
    }
    
    @Override
	public int getRangeExtenderPowerLevel(){
		return checkLevel1IsValid() == false ? -1 : RelayCmd.get_repeater_power();
	}
    
    @Override
    public void connectRangeExtender(Context context, DJIRangeExtenderActionCallback mCallback){
    	if(checkLevel1IsValid() == false){
    		return;
    	}
    	boolean wificonnected;
    	// Unregisters a receiver left by an earlier connect, so only one is registered at a time.
    	if (receiver != null) {
    		mContext.unregisterReceiver(receiver);
    	}
    	mContext = context;
    	// Resets the retry state so this connect starts a fresh three-attempt cycle.
    	BindSSHServiceFlag = false;
        SshConnectFlag = false;
        SshConnectTimes = 0;
        // The fragment of this URI is the nickname looked up when the service connects.
        requested = Uri.parse("ssh://root@192.168.1.2:22/#root@192.168.1.2:22");
        
        receiver = new MyReceiver();   
        IntentFilter filter = new IntentFilter();  
        filter.addAction(SSHConnectReceiver);   
        filter.addAction(SSHDisconnectReceiver);
        mContext.registerReceiver(receiver, filter); 
        
        // Binds only when Wi-Fi is active and the SSID has the expected prefix. Otherwise a
        // no-connect message reports failure after 200 ms.
        wificonnected = WifiStateUtil.isWifiActive(mContext);
        String wifissid = "";
        if(!wificonnected){
        	NeedBindSSHService = false;
        }else{
        	wifissid = WifiStateUtil.getWifiSSID(mContext);
        	if(wifissid != null){
        		if(wifissid.toLowerCase().startsWith("phantom")){
        			NeedBindSSHService = true;
        		}else{
        			NeedBindSSHService = false;
        		}
        	}else{
        		NeedBindSSHService = false;
        	}
        }
        
        if(!NeedBindSSHService){
        	StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_NONEED_CONNECT), 200);
        }else{
        	// BIND_AUTO_CREATE starts the service if needed. This counts as the first attempt, so
        	// SshConnectTimes becomes 1.
        	context.bindService(new Intent(context, TerminalManager.class), connection, Context.BIND_AUTO_CREATE);
        	WifiReapterSSID  = wifissid;
            BindSSHServiceFlag = true;
            SshConnectTimes ++;
        }
        // StateHandler later reports the connect result to this stored callback.
        mActionCallback = mCallback;
    }
        
    @Override
    public void disconnectRangeExtender(Context context, DJIRangeExtenderActionCallback mCallback){
    	if(checkLevel1IsValid() == false){
    		return;
    	}
    	mContext = context;
    	// Tears down only after a bind, and ignores failures from disconnect and unbind.
    	if(BindSSHServiceFlag){
	        try{
	        	if (requestedBridge != null) {
	        		requestedBridge.dispatchDisconnect(true);
	        	}
	        	mContext.unbindService(connection);
	        } catch(Exception e){
	        	
	        }
        }
        if (receiver != null) {
        	mContext.unregisterReceiver(receiver);
        	receiver = null;
        }
        mActionCallback = mCallback;
        // Success is reported even if the teardown failed, and mCallback must be non-null.
        mActionCallback.onResult(RangeExtenderActionResult.DisConnect_Result_Successed);
    }
    
    @Override
	public String getCurrentBindingMAC(){
		if(checkLevel1IsValid() == false){
    		return "";
    	}
		// Returns an empty string until connected. Once connected it returns the parsed binding,
		// which is null if no binding was ever parsed.
		if(SshConnectFlag){
			return BindedMac;
		}else{
			return "";
		}	
	}
    @Override
	public String getCurrentBindingSSID(){
		if(checkLevel1IsValid() == false){
    		return "";
    	}
		if(SshConnectFlag){
			return BindedSsid;
		}else{
			return "";
		}	
	}
	@Override
	public String getRangeExtenderWifiPassword(){
		if(checkLevel1IsValid() == false){
    		return "";
    	}
		if(SshConnectFlag){
			return WifiReapterKey;
		}else{
			return "";
		}	
	}
	
	@Override
	public void bindRangeExtenderWithCameraMAC(String macAddr, String ssid, DJIRangeExtenderActionCallback mCallback){
		if(checkLevel1IsValid() == false){
    		return;
    	}
		// Fails at once if not connected or if either argument is null.
		if(!SshConnectFlag || macAddr == null || ssid == null){
			mCallback.onResult(RangeExtenderActionResult.Bind_Result_Failed);
			return;
		}
		mActionType = 1;
		mActionCallback = mCallback;
		WifiNewBindSsid = ssid;
		WifiNewBindMac = macAddr;
		// With encryption "none" the stored key is passed as is; otherwise it is wrapped as an
		// option key line. The current SSID, power and encryption are re-sent, so only the binding
		// changes.
		if("none".equalsIgnoreCase(WifiReapterEncryption)){
			requestedBridge.relay.WriteConfigFile(macAddr, ssid, WifiReapterSSID, WifiReapterTxPower, WifiReapterEncryption, WifiReapterKey);
		}else{
			requestedBridge.relay.WriteConfigFile(macAddr, ssid, WifiReapterSSID, WifiReapterTxPower, WifiReapterEncryption, "option key '" + WifiReapterKey + "'");
		}
		// Gives the write 1.5 s before StateHandler reads the config back and verifies it.
		StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_PUT_CONFIG_FILE), 1500);
	}
	
	@Override
	public void renameSsidOfRangeExtender(String newSsid, DJIRangeExtenderActionCallback mCallback){
		if(checkLevel1IsValid() == false){
    		return;
    	}
		if(!SshConnectFlag || newSsid == null){
			mCallback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
    		return;
		}
		// The action type and callback are set before validation, so the later verification step
		// reports to this callback.
		mActionType = 2;
		mActionCallback = mCallback;
		WifiRenameSsid = newSsid;
		// The new SSID must start with the required prefix (case-sensitive), be at most 32
		// characters and use only letters, digits and underscore. Any failure reports
		// Rename_Result_Failed without writing.
		if(!WifiRenameSsid.startsWith("Phantom_")){
			mCallback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
			return;
		}
		if(WifiRenameSsid.length() > 32){
			mCallback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
			return;
		}
		if(!RepeaterSsidCheck(WifiRenameSsid)){
			mCallback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
			return;
		}
		// A missing power value is sent as "0".
		if(WifiReapterTxPower == null){
			WifiReapterTxPower = "0";
		}
		if("none".equalsIgnoreCase(WifiReapterEncryption)){
			// With a binding, the full config keeps the bound MAC and SSID. Without one, the
			// default config is written with the new name.
			if(HaveBindedFlag){
				requestedBridge.relay.WriteConfigFile(BindedMac, BindedSsid, WifiRenameSsid, WifiReapterTxPower, WifiReapterEncryption, WifiReapterKey);
			}else{
				requestedBridge.relay.WriteDefaultConfigFile(WifiRenameSsid, WifiReapterTxPower, WifiReapterEncryption, WifiReapterKey);
			}
		}else{
			if(HaveBindedFlag){
				requestedBridge.relay.WriteConfigFile(BindedMac, BindedSsid, WifiRenameSsid, WifiReapterTxPower, WifiReapterEncryption, "option key '" + WifiReapterKey + "'");
			}else{
				requestedBridge.relay.WriteDefaultConfigFile(WifiRenameSsid, WifiReapterTxPower, WifiReapterEncryption, "option key '" + WifiReapterKey + "'");
			}
		}
		StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_PUT_CONFIG_FILE), 1500);
	}
	
	@Override
	public void setRangeExtenderWifiPassword(String password, DJIRangeExtenderActionCallback mCallback){
		if(checkLevel1IsValid() == false){
    		return;
    	}
		if(!SshConnectFlag || password == null){
			mCallback.onResult(RangeExtenderActionResult.SetPassword_Result_Failed);
    		return;
		}
		mActionType = 3;
		mActionCallback = mCallback;
		WifiNewPassword = password;
		// An empty password switches encryption to "none" and sends the empty key raw, skipping
		// the length and character checks.
		if("".equalsIgnoreCase(WifiNewPassword)){
			if(WifiReapterTxPower == null){
				WifiReapterTxPower = "0";
			}
			if(HaveBindedFlag){
				requestedBridge.relay.WriteConfigFile(BindedMac, BindedSsid, WifiReapterSSID, WifiReapterTxPower, "none", WifiNewPassword);
			}else{
				requestedBridge.relay.WriteDefaultConfigFile(WifiReapterSSID, WifiReapterTxPower, "none", WifiNewPassword);
			}
		}else{
			// A non-empty password needs 8 to 16 characters: "abcd1234" (8) passes, "abc1234" (7)
			// fails.
			if(WifiNewPassword.length() > 16 || WifiNewPassword.length() < 8){
				mCallback.onResult(RangeExtenderActionResult.SetPassword_Result_Failed);
	    		return;
			}
			if(!RepeaterPasswordCheck(WifiNewPassword)){
				mCallback.onResult(RangeExtenderActionResult.SetPassword_Result_Failed);
	    		return;
			}
			if(WifiReapterTxPower == null){
				WifiReapterTxPower = "0";
			}
			if(HaveBindedFlag){
				// A valid password sets encryption to psk2 and wraps the key as an option key
				// line.
				requestedBridge.relay.WriteConfigFile(BindedMac, BindedSsid, WifiReapterSSID, WifiReapterTxPower, "psk2", "option key '" + WifiNewPassword + "'");
			}else{
				requestedBridge.relay.WriteDefaultConfigFile(WifiReapterSSID, WifiReapterTxPower, "psk2", "option key '" + WifiNewPassword + "'");
			}
		}
		StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_PUT_CONFIG_FILE), 1500);
	}
	
	
	
	/**
	 * Runs every state step on the thread whose looper created it. Because it overrides
	 * dispatchMessage, it acts on msg.what alone.
	 */
	private Handler StateHandler = new Handler(){
		@Override
        public void dispatchMessage(Message msg)
        {
			
			if(msg.what == MSG_SSH_CONNECTED){
				int parserInfoFlag = 0;
				// Marks the session connected and resets the retry count before parsing. A parse
				// exception leaves the flag at 0, so no settings change, yet success is still
				// reported.
				SshConnectFlag = true;
				SshConnectTimes = 0;
				try{
					parserInfoFlag = requestedBridge.relay.parserReapterInfo();
				}catch (Exception e){
				}
				// Parse result 1 means repeater settings without a binding, and 2 means settings
				// plus a binding. The stored settings are replaced to match.
				if(parserInfoFlag == 1){
					HaveBindedFlag = false;
					WifiReapterSSID = requestedBridge.relay.getRepeaterSSID();
					WifiReapterTxPower = requestedBridge.relay.getRepeaterTxPower();
					WifiReapterEncryption = requestedBridge.relay.getRepeaterEncryption();
					WifiReapterKey = requestedBridge.relay.getRepeaterKey();
				}else if(parserInfoFlag == 2){
					HaveBindedFlag = true;
					BindedSsid = requestedBridge.relay.getBindedSSID();
					BindedMac = requestedBridge.relay.getBindedMac();
					WifiReapterSSID = requestedBridge.relay.getRepeaterSSID();
					WifiReapterTxPower = requestedBridge.relay.getRepeaterTxPower();
					WifiReapterEncryption = requestedBridge.relay.getRepeaterEncryption();
					WifiReapterKey = requestedBridge.relay.getRepeaterKey();
				}
				SshConnectFlag = true;
				if(mActionCallback != null){
					mActionCallback.onResult(RangeExtenderActionResult.Connect_Result_Successed);
				}				
			}else if(msg.what == MSG_SSH_DISCONNECTED){
				// Retry trace: the first bind sets the count to 1 and each reconnect adds 1. After
				// the third bind's disconnect the count is 3, so failure is reported.
				if(SshConnectTimes >= 3){
					SshConnectTimes = 0;
					SshConnectFlag = false;
					if(mActionCallback != null){
						mActionCallback.onResult(RangeExtenderActionResult.Connect_Result_Failed);
					}
				}else if(BindSSHServiceFlag){//reconnect to repeater;
					// The flag is cleared before unbinding, so a second disconnect broadcast
					// during the 1.5 s wait matches neither branch and does nothing.
					BindSSHServiceFlag = false;
					SshConnectFlag = false;
					if (requestedBridge != null) {
						requestedBridge.dispatchDisconnect(true);
					}
			        try{
			        	mContext.unbindService(connection);
			        } catch(Exception e){
			        	
			        }
					StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_RECONNECT), 1500);
				}
			}else if(msg.what == MSG_SSH_NONEED_CONNECT){
				SshConnectFlag = false;
				if(mActionCallback != null){
					mActionCallback.onResult(RangeExtenderActionResult.Connect_Result_Failed);
				}
			}else if(msg.what == MSG_SSH_PUT_CONFIG_FILE){
				// Asks the relay to read the config back, then parses it one second later.
				requestedBridge.relay.ReadConfigFile();
				StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_READ_CONFIG_FILE), 1000);
			}else if(msg.what == MSG_SSH_READ_CONFIG_FILE){
				int parserInfoFlag = requestedBridge.relay.parserReapterInfo();
				if(mActionType == 1){//bind
					// A bind succeeds only if a binding is parsed and both its SSID and MAC equal
					// the requested ones, ignoring case. The stored binding is then updated and a
					// reboot is requested after the success callback.
					if(parserInfoFlag == 2){
						String BindSsidAfter = requestedBridge.relay.getBindedSSID();
						String BindMacAfter = requestedBridge.relay.getBindedMac();
						if(BindSsidAfter != null && BindMacAfter != null && WifiNewBindSsid.equalsIgnoreCase(BindSsidAfter) && WifiNewBindMac.equalsIgnoreCase(BindMacAfter)){
							BindedSsid = BindSsidAfter;
							BindedMac = BindMacAfter;
							if(mActionCallback != null){
								mActionCallback.onResult(RangeExtenderActionResult.Bind_Result_Successed);
							}
							requestedBridge.relay.SetRebootCmd();
						}else{
							if(mActionCallback != null){
								mActionCallback.onResult(RangeExtenderActionResult.Bind_Result_Failed);
							}
						}
					}else{
						if(mActionCallback != null){
							mActionCallback.onResult(RangeExtenderActionResult.Bind_Result_Failed);
						}
					}
				}else if(mActionType == 2){//rename
					// Accepts either parse result and compares the repeater SSID with the
					// requested name, ignoring case. A match reports success and then requests a
					// reboot.
					if(parserInfoFlag == 1 || parserInfoFlag == 2){
						String RepeaterSSID = requestedBridge.relay.getRepeaterSSID();
						if(WifiRenameSsid != null && RepeaterSSID != null && RepeaterSSID.equalsIgnoreCase(WifiRenameSsid)){
							if(mActionCallback != null){
								mActionCallback.onResult(RangeExtenderActionResult.Rename_Result_Successed);
							}
							requestedBridge.relay.SetRebootCmd();
						}else{
							if(mActionCallback != null){
								mActionCallback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
							}
						}
					}else{
						if(mActionCallback != null){
							mActionCallback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
						}
					}
				}else if(mActionType == 3){//setpassword
					// As with rename, the parsed key must equal the requested password, ignoring
					// case. An empty password can match only if the relay reports an empty key.
					if(parserInfoFlag == 1 || parserInfoFlag == 2){
						String key = requestedBridge.relay.getRepeaterKey();
						if(WifiNewPassword != null && key != null && key.equalsIgnoreCase(WifiNewPassword)){
							if(mActionCallback != null){
								mActionCallback.onResult(RangeExtenderActionResult.SetPassword_Result_Successed);
							}
							requestedBridge.relay.SetRebootCmd();
						}else{
							if(mActionCallback != null){
								mActionCallback.onResult(RangeExtenderActionResult.SetPassword_Result_Failed);
							}
						}
					}else{
						if(mActionCallback != null){
							mActionCallback.onResult(RangeExtenderActionResult.SetPassword_Result_Failed);
						}
					}
				}
			}else if(msg.what == MSG_SSH_REBOOT){
				
			}else if(msg.what == MSG_SSH_RECONNECT){
				// Rebinds only if no connection arrived in the meantime. Each rebind adds one to
				// the attempt count.
				if(!SshConnectFlag){
					mContext.bindService(new Intent(mContext, TerminalManager.class), connection, Context.BIND_AUTO_CREATE);
					BindSSHServiceFlag = true;
					SshConnectTimes ++;
				}
			}			
        }
	};
	
}
