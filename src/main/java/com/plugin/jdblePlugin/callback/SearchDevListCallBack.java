package com.plugin.jdblePlugin.callback;

import com.plugin.jdblePlugin.bluetooth.BTDeviceInfo;

/**
 * finishSearch comes on ACTION_DISCOVERY_FINISHED, and deviceSearch on each ACTION_FOUND.
 */
public interface SearchDevListCallBack {
 /**
  * 开始搜索
  */
  void startSearchDev();
  /**
   * 设备搜索到
   * @param deviceInfo
   * @param rssi
   */
  void deviceSearch(BTDeviceInfo deviceInfo,short rssi);
  /**
   * 设备搜索完成
   */
  void finishSearch();
}
