package com.plugin.jdblePlugin.bluetooth;

import com.plugin.jdblePlugin.callback.BTDeviceConnectStateCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One connect-state callback per T1 address.
 */
public class BTConnectCallbackManager {

	private final Map<String, BTDeviceConnectStateCallback> mCallbacks = new ConcurrentHashMap<String, BTDeviceConnectStateCallback>();

	private static class SingletonFactory {
		static BTConnectCallbackManager instance = new BTConnectCallbackManager();
	}

	public static BTConnectCallbackManager getInstance() {
		return SingletonFactory.instance;
	}

	public void registerBTDeviceConnectCallback(String mac, BTDeviceConnectStateCallback callback) {
		mCallbacks.put(mac, callback);
	}

	public void unRegisterBTDeviceConnectCallback(String mac) {
		mCallbacks.remove(mac);
	}

	public void notifyOnDeviceConnectStateChange(BTDeviceInfo info, Exception e) {
		BTDeviceConnectStateCallback callback = mCallbacks.get(info.getAddress());
		if (callback != null) {
			callback.onConnectStateChange(info, info.getConnectStatus(), e);
		}
	}
}
