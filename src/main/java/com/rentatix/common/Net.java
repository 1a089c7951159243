/*
 * Bridges a SmartFoxServer client to the native game layer. Static calls from the game open the
 * connection, log in and out, and send extension commands whose JSON payloads are converted into
 * SFSObjects. The single Net instance receives client events in dispatch and forwards them as
 * JSON, either through Native.postNotification or through nativeOnResponse. The shared static
 * sfsClient is created only by connect, so login and send reach the server only after connect has
 * run; release removes the listeners and nulls the client, so the next connect builds a fresh one.
 * The remaining helpers report the current host, port and zone, check reachability through the
 * Android connectivity service, a ping or a short TCP connect, and forward exceptions to a log
 * event.
 */
package com.rentatix.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.rentatix.common.sdk.AOMSDK;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.SFSUser;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;

/**
 * Serves as the event listener registered on the shared client; the instance comes from
 * getInstance, while every other piece of state is static and shared across calls.
 */
public class Net implements IEventListener{

	/**
	 * Created on first use by getInstance and then reused for every listener registration and
	 * removal.
	 */
	private static Net instance = null;
	private static String TAG = "net";
	/**
	 * Default server host for connect; a non-empty ip passed to connect replaces it and stays in
	 * effect for later calls.
	 */
	private static String mIp = "game-server.example";
	private static String mZone = "XGame_aom_test_1";
	/**
	 * Port used by connect; only a positive port argument replaces it.
	 */
	private static int mPort = 6666;
	private static int mPort2 = 6666;
	/**
	 * Read only when connect creates the client, so changing it later has no effect on an existing
	 * client.
	 */
	public static boolean debug = false;
	/**
	 * Null until connect runs, and set back to null by release; every public method checks it
	 * before use.
	 */
	public static SmartFox sfsClient;

	public static String EXTENSION = "sfs_internal_extension";
	/**
	 * Notification names that dispatch and the send and login error paths post to the native
	 * layer.
	 */
	public static String CONNECTION_SUCCESS = "sfs_internal_connect_success";  
	public static String CONNECTION_LOST = "sfs_internal_connect_lost";  
	public static String CONNECTION_ERROR = "sfs_internal_connect_error";    
	public static String CONNECTION_RETRY = "sfs_internal_connect_retry";   
	public static String CONNECTION_RESUME = "sfs_internal_connect_resume";      

	public static String LOGIN_SUCCESS = "sfs_internal_login_success";
	public static String LOGIN_ERROR = "sfs_internal_login_error";
	public static String LOGOUT = "sfs_internal_logout";

	/**
	 * Posted from the udpInit branch of dispatch, depending on that event's success flag.
	 */
	public static String UDP_INIT = "sfs_udp_init";
	public static String UDP_INIT_ERROR = "sfs_udp_init_error";
	public static String SOCKET_ERROR = "sfs_socket_error";
	

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static Net getInstance() {
		if (instance == null)
			instance = new Net();
		return instance;
	}


	/**
	 * Routes each client event by its type name, compared case-insensitively, to a notification;
	 * event types with no matching branch are only logged.
	 */
	@Override
	public void dispatch(BaseEvent event) throws SFSException {
		Log.i(TAG, String.format("recv %s timestamp %d",event.getType(), System.currentTimeMillis()));
		if (event.getType().equalsIgnoreCase("extensionResponse")) {
			Map<String, Object> arg = event.getArguments();
			
			// Merges the command name into the response params, with an android_end timestamp that
			// pairs with the android_start stamp that send puts on outgoing requests.
			if (arg.containsKey("cmd") && arg.containsKey("params")) {
				ISFSObject params = (ISFSObject)arg.get("params");
				params.putUtfString("cmd", (String)arg.get("cmd"));
				params.putLong("android_end", System.currentTimeMillis());
				arg.put("params", params);
			}
			// The whole argument map, including any keys other than cmd and params, is serialized
			// through HashMapToJSON and handed to the native callback rather than posted as a
			// notification.
			nativeOnResponse(HashMapToJSON(arg));
		} else if (event.getType().equalsIgnoreCase("connectionLost")) {
			// If building the JSON payload fails, the exception is swallowed and no notification
			// is posted.
			try {
				Map<String, Object> arguments = event.getArguments();
				JSONObject params = new JSONObject();
				params.put("reason", arguments.get("reason"));
				Native.postNotification(CONNECTION_LOST, params);
			} catch (JSONException e) {

			}
		} else if (event.getType().equalsIgnoreCase("OnDisconnect")) {
			// OnDisconnect and OnError come from the socket-level listeners added in addListeners;
			// they reuse the CONNECTION_LOST and CONNECTION_ERROR names with fixed reason strings.
			try {
				JSONObject params = new JSONObject();
				params.put("reason", "socket_disconnect");
				Native.postNotification(CONNECTION_LOST, params);
			} catch (JSONException e) {

			}
		} else if (event.getType().equalsIgnoreCase("socketError")) {
			try {
				JSONObject params = new JSONObject();
				params.put("error", "sfs_socket_error");
				Native.postNotification(CONNECTION_ERROR, params);
			} catch (JSONException e) {

			}
		}  else if (event.getType().equalsIgnoreCase("OnError")) {
			try {
				JSONObject params = new JSONObject();
				params.put("error", "socket_error");
				Native.postNotification(CONNECTION_ERROR, params);
			} catch (JSONException e) {

			}
		} else if (event.getType().equalsIgnoreCase("connection")) {
			// A successful connection posts CONNECTION_SUCCESS with no payload; a failure forwards
			// the library's error argument under "error".
			if (event.getArguments().get("success").equals(true)) {
				Native.postNotification(CONNECTION_SUCCESS);
			} else {
				try {
					Map<String, Object> arguments = event.getArguments();
					JSONObject params = new JSONObject();
					params.put("error", arguments.get("error"));
					Native.postNotification(CONNECTION_ERROR, params);
				} catch (JSONException e) {

				}
			}

		} else if (event.getType().equalsIgnoreCase("connectionRetry")) {
			Native.postNotification(CONNECTION_RETRY);
		} else if (event.getType().equalsIgnoreCase("connectionResume")) {
			Native.postNotification(CONNECTION_RESUME);
		} else if (event.getType().equalsIgnoreCase("loginError")) {
			// The full argument map is converted, so an SFSUser argument reaches the native side
			// as a nested object of its properties.
			Map<String, Object> arg = event.getArguments();
			onResponse(LOGIN_ERROR, arg);
		} else if (event.getType().equalsIgnoreCase("login")) {
			Map<String, Object> arg = event.getArguments();
			onResponse(LOGIN_SUCCESS, arg);
		} else if (event.getType().equalsIgnoreCase("logout")) {
			Map<String, Object> arg = event.getArguments();
			onResponse(LOGOUT, arg);
		} else if (event.getType().equalsIgnoreCase("udpInit")) {
			// An event whose arguments lack a success key counts as a failure and posts
			// UDP_INIT_ERROR.
			if (event.getArguments().containsKey("success") && (Boolean)event.getArguments().get("success") == true) {
				Native.postNotification(UDP_INIT);
			}else{
				Native.postNotification(UDP_INIT_ERROR);
			}
		} else if (event.getType().equalsIgnoreCase("socketError")) {
			Map<String, Object> arg = event.getArguments();
			onResponse(SOCKET_ERROR, arg);
		}
	}
	

	/**
	 * Called by connect right after removeListeners, so each event type is registered once per
	 * connect and events are not dispatched twice.
	 */
	private void addListeners() {
		if (sfsClient != null) {
			sfsClient.addEventListener("connection", this);
			sfsClient.addEventListener("connectionLost", this);
			sfsClient.addEventListener("connectionRetry", this);
			sfsClient.addEventListener("connectionResume", this);
			sfsClient.addEventListener("socketError", this);
			sfsClient.addEventListener("extensionResponse", this);
			sfsClient.addEventListener("login", this);
			sfsClient.addEventListener("loginError", this);
			sfsClient.addEventListener("logout", this);
           
            sfsClient.addEventListener("publicMessage", this);
            sfsClient.addEventListener("connectionAttemptHttp", this);
			// These two listeners sit on the socket object inside the client's socket engine,
			// which must already exist when this runs.
			sfsClient.getSocketEngine().getSocket().addEventListener("OnError", this);
			sfsClient.getSocketEngine().getSocket().addEventListener("OnDisconnect", this);
		}
	}

	private void removeListeners() {
		if (sfsClient!= null) {
			// Clears every listener on the client, not only the ones added in addListeners.
			sfsClient.removeAllEventListeners();
		}
	}


	private static void onResponse(String cmd, Map<String, Object> response) {
		 Native.postNotification(cmd, HashMapToJSON(response));
    }

	private static String HashMapToJSON(Map<String, Object> response){
		// Goes through an SFSObject so that the typed values in event maps serialize with the
		// library's own JSON writer.
		return HashMapToSFSObject(response).toJson();
		
	}

	/**
	 * Copies each map entry into a typed SFSObject slot chosen by its runtime class; values of
	 * unsupported classes are logged and left out of the result.
	 */
	private static ISFSObject HashMapToSFSObject(Map<String, Object> response){
		ISFSObject object = new SFSObject();
		Set<String> keys = response.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object value = response.get(key);
			if (value instanceof Boolean)
			{
				object.putBool(key, (Boolean)value);
				
			}else if (value instanceof Double){
				object.putDouble(key, (Double)value);
			}else if (value instanceof Float){
				object.putFloat(key, (Float)value);
			}else if (value instanceof Long){
				object.putLong(key, (Long)value);
			}else if (value instanceof Integer){
				object.putInt(key, (Integer)value);
			}else if (value instanceof ISFSObject){
				object.putSFSObject(key, (ISFSObject)value);
			}else if (value instanceof ISFSArray){
				object.putSFSArray(key, (ISFSArray)value);
			}else if (value instanceof SFSUser){
				
				SFSUser user = (SFSUser)value;
				// A user is converted recursively from its properties map, so for example {"user":
				// SFSUser} becomes {"user": {…properties…}}.
				object.putSFSObject(key, HashMapToSFSObject(user.getProperties()));
			}else if (value instanceof String){
				object.putUtfString(key, (String)value);
			}else{
				Log.i("cocos2d-x java", "HashMapToSFSObject missed class "+ value.getClass().getName());
			}
		}
		return object;
	}

	public static boolean isConnected() {
		return (sfsClient != null && sfsClient.isConnected());
	}

	/**
	 * An empty ip or a port of zero or less keeps the previous target, so connect(null, 0)
	 * reconnects to the last host and port that were used.
	 */
	public static void connect(String ip, int port) {
		if(!TextUtils.isEmpty(ip))
			mIp = ip;
		if(port > 0)
			mPort = port;
		// Removing the listeners before adding them again keeps a reused client from delivering
		// each event twice.
		getInstance().removeListeners();
		if (sfsClient == null) {
			sfsClient = new SmartFox(debug); 
			sfsClient.setDebug(debug);
		}
		// 注册监听事件
		getInstance().addListeners();
		try {
			// Checks whether the library's handshake class is visible through this thread's
			// context class loader; if it is not, the loader that loaded SmartFox is installed so
			// that later lookups on this thread can find the library's classes.
			Class.forName("sfs2x.client.controllers.system.ResHandshake", true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			Thread.currentThread().setContextClassLoader(sfsClient.getClass().getClassLoader());
		}
		sfsClient.connect(mIp, mPort);
	}

	public static void disconnect() {
		// If disconnect throws, release is skipped and the client stays set; reset calls release
		// again for that case.
		try {
			if (sfsClient != null)
				sfsClient.disconnect();
			release();
		} catch (Exception e) {

		}
	}

	/**
	 * Only sends the request; the result comes back as a logout event, which dispatch turns into a
	 * LOGOUT notification.
	 */
	public static void logout() {
		try {
			if (sfsClient != null)
				sfsClient.send(new LogoutRequest());
		} catch (Exception e) {

		}
	}

	public static void login(String username, String passwd, String zone, String json) {
		if(sfsClient == null) {

		} else {
			try {
				// Invalid JSON yields an empty params object instead of an error; a
				// NullPointerException during send drops the client and posts CONNECTION_ERROR
				// with no payload.
				sfsClient.send(new LoginRequest(username, passwd, zone, fromJSONToSFSObject(json)));
			} catch (NullPointerException e) {
				release();
				Native.postNotification(CONNECTION_ERROR);
			}
		}
	}

	public static void send(String cmd, String json) {
		if(sfsClient == null) {

		} else {
			try {
				  ISFSObject object = fromJSONToSFSObject(json);
				  // message_id and android_start share the same millisecond value, so two sends in
				  // the same millisecond carry the same id, and matching keys in the caller's JSON
				  // are overwritten.
				  Long now = System.currentTimeMillis();
				  object.putLong("message_id", now);
				  object.putLong("android_start", now);
				  sfsClient.send(new ExtensionRequest(cmd, object));
			} catch (NullPointerException e) {
				release();
				Native.postNotification(CONNECTION_ERROR);
			}

		}
	}


	public static void send(String cmd, ISFSObject object) {
		if (sfsClient == null) {
		} else {
			try {
				// Sends the object as given, without the message_id or timestamp keys that the
				// JSON overload adds.
				sfsClient.send(new ExtensionRequest(cmd, object));
			} catch (NullPointerException e) {
				release();
				Native.postNotification(CONNECTION_ERROR);
			}

		}
	}

	/**
	 * Any parse failure, such as "" or "abc", yields an empty SFSObject, so the request still goes
	 * out with no parameters.
	 */
	private static ISFSObject fromJSONToSFSObject(String json){
		ISFSObject object;
		try{
			object = fromJSONObjectToSFSObject(new JSONObject(json));
		}catch(JSONException e){
			object = new SFSObject();
		}
		return object;
	}

	/**
	 * Converts elements by runtime class, recursing into nested arrays and objects; a JSON null
	 * falls through to the logging branch and is dropped, so [1,null,2] becomes [1,2] and later
	 * indices shift.
	 */
	private static ISFSArray fromJSONArrayToSFSArray(JSONArray jsonArray){
		ISFSArray array = new SFSArray();
		try{
			for(int i = 0; i<jsonArray.length(); ++i){
				Object value = jsonArray.opt(i);
				if(value instanceof Boolean)
				{
					array.addBool(jsonArray.optBoolean(i, false));
				}else if(value instanceof Double){
					array.addDouble(jsonArray.optDouble(i, 0));
				}else if(value instanceof Float){
					array.addFloat((Float)value);
				}else if(value instanceof Long){
					array.addLong(jsonArray.optLong(i, 0));
				}else if(value instanceof Integer){
					array.addInt(jsonArray.optInt(i, 0));
				}else if(value instanceof JSONArray){
					array.addSFSArray(fromJSONArrayToSFSArray(jsonArray.optJSONArray(i)));
				}else if(value instanceof JSONObject){
					array.addSFSObject(fromJSONObjectToSFSObject(jsonArray.optJSONObject(i)));
				}else if(value instanceof String){
					array.addUtfString(jsonArray.optString(i, ""));
				}else{
					Log.i("cocos2d-x java", "fromJSONArrayToSFSArray missed class "+ value.getClass().getName());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	
		return array;
	
	}

	/**
	 * Example: {"a":1,"b":"x","c":[true]} becomes int a, UTF string b and an array c holding one
	 * bool; null values are logged and their keys omitted.
	 */
	private static ISFSObject fromJSONObjectToSFSObject(JSONObject jsonObject){
		ISFSObject object = new SFSObject();
		try{
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object value = jsonObject.get(key);
				if (value instanceof Boolean)
				{
					object.putBool(key, jsonObject.optBoolean(key,false));

				}else if (value instanceof Double){
					object.putDouble(key, jsonObject.optDouble(key, 0));
				}else if (value instanceof Float){
					object.putFloat(key, (Float)value);
				}else if (value instanceof Long){
					object.putLong(key, jsonObject.optLong(key, 0));
				}else if (value instanceof Integer){
					object.putInt(key, jsonObject.optInt(key, 0));
				}else if (value instanceof JSONArray){
					object.putSFSArray(key, fromJSONArrayToSFSArray(jsonObject.optJSONArray(key)));
				}else if (value instanceof JSONObject){
					object.putSFSObject(key, fromJSONObjectToSFSObject(jsonObject.optJSONObject(key)));
				}else if (value instanceof String){
					object.putUtfString(key, jsonObject.optString(key, ""));
				}else{
					Log.i("cocos2d-x java", "fromJSONObjectToSFSObject missed class "+ value.getClass().getName());
				}
			}
		}catch(Exception e){

		}
	
		return object;

	}

	/**
	 * Returns "" when there is no client or the lookup throws; getPort and getZone fall back in
	 * the same way to 0 and "".
	 */
	public static String getIp(){
		try {
			if (sfsClient != null) {
				return sfsClient.getCurrentIp();
			}
		} catch (Exception e) {

		}
		return "";
	}

	public static int getPort(){
		try {
			if (sfsClient != null) {
				return sfsClient.getCurrentPort();
			}
		} catch (Exception e) {

		}
		return 0;
	}

	public static String getZone(){
		try {
			if (sfsClient != null) {
				return sfsClient.getCurrentZone();
			}
		} catch (Exception e) {

		}
		return "";
	}

	public static boolean isNetworkReachable() {
		boolean isNetworkReachable = false;
		try {
			// Any exception, including a missing activity, is reported as unreachable.
			isNetworkReachable = AOEUtil.isNetworkAvailable(AOMSDK.getActivity());
		} catch (Exception e) {

		}
		return isNetworkReachable;
	}

	public static boolean isNetworkReachableViaWiFi() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) AOMSDK.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// True only when the active network is Wi-Fi; having no active network or any
			// exception gives false.
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null
				&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	public static boolean isNetworkReachableViaWWAN() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) AOMSDK.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Same check as the Wi-Fi variant, but for the mobile network type.
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null
				&& (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

      	public static boolean hasUser() {
		boolean isHasUser = false;
		try {
			if ((sfsClient != null)) {
				// Counts users known to the client's user manager, which is false before any login
				// adds one.
				isHasUser = sfsClient.getUserManager().getUserCount() > 0;
			}
		} catch (Exception e) {

		}
		return isHasUser;
	}

	public static boolean hasUser(String userName) {
		boolean isHasUser = false;
		try {
			if ((sfsClient != null)) {
				// Matches by user name in the client's user manager; a missing client or an
				// exception gives false.
				isHasUser = sfsClient.getUserManager().containsUserName(userName);
			}
		} catch (Exception e) {

		}
		return isHasUser;
	}

	public static String getDeviceUUID(){
		return DeviceUUID.obtain(Cocos2dxActivity.getContext()).getDeviceUUID();
	}

	public static String getModel(){
		return Build.MODEL;
	}

	public static void killConnection() {
		try {
			if ((sfsClient != null)) {
				// Unlike disconnect, this leaves sfsClient and its listeners in place.
				sfsClient.killConnection();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Runs one ping and blocks the caller until it exits; only exit status 0 counts as reachable,
	 * and any exception gives false.
	 */
	public static boolean isHostReachable(String host) {
		boolean reachable = false;
		Process process = null;
		try {
			// host is passed as a single argument so it cannot add options to the command
			process = Runtime.getRuntime().exec(new String[] {"ping", "-c", "1", host});
			int returnVal = process.waitFor();
			reachable = (returnVal == 0);
		}catch (IOException e){

		}catch (InterruptedException ie){
			
		} catch (Exception e) {

		} finally {
			// Closes the child's streams, and ends it if the wait was cut short
			if (process != null) {
				process.destroy();
			}
		}
		return reachable;
	}

	public static boolean isSocketReachable(String host, int port) {
		boolean reachable = false;
		Socket s = null;
		try {
			s = new Socket();
			SocketAddress sockaddr = new InetSocketAddress(host, port);
			// Waits up to 500 ms for the TCP connect; the socket is closed right away, so the
			// result only reports whether the connection was accepted.
			s.connect(sockaddr, 500);
			reachable = true;
		}catch (IOException e){
			
		}catch (Exception e) {

		}finally {
			if(s != null) {
				try {
					s.close();
				}catch (IOException e){

				}catch (Exception e) {

				}
			}
		}
		return reachable;
	}

	public static void logError(Exception e){
		// Errors are reported only while the client is connected; the report goes through
		// AOMSDK.sendLogEvent, not through the SmartFox client.
		if (isConnected() && e !=null && sfsClient != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("message", e.getMessage());
                // Stores the full stack trace text from ExceptionUtils, together with the message
                // and the device UUID.
                params.put("trace", (e.getStackTrace() != null) ? ExceptionUtils.getStackTrace(e) : "");
                params.put("uuid", DeviceUtil.getDeviceUUID());
                AOMSDK.sendLogEvent("error", params);
            } catch (Exception ex) {
            }
        }
	}

	/**
	 * Instance entry point that forwards to the static reset.
	 */
	public void onDestroy() {
		reset();
	}
	
	private static void release() {
		// Listeners are removed before the reference is dropped; afterwards login and send do
		// nothing until connect creates a new client.
		getInstance().removeListeners();
		sfsClient = null;
	}

	public static void reset() {
		disconnect();
		// Runs again so that the client is dropped even when disconnect threw before reaching its
		// own release.
		release();
	}


	/**
	 * Receives the JSON built by dispatch for extension responses.
	 */
	public static native void nativeOnResponse(String json);
}
