/*
 * Keeps one process-wide map from device address to BleBean, shared by the connection callbacks.
 * Single calls go through the synchronized map, and getAllBleBean holds the map's lock while
 * copying so callers get a snapshot list that later changes do not affect.
 */
package com.plugin.jdblePlugin.hr.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 记录数据
 */
public class BleBeanManager {
    private Map<String, BleBean> bleBeanMap = Collections.synchronizedMap(new HashMap<String, BleBean>());

    /**
     * Holder class: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonFactory{
        static BleBeanManager instance = new BleBeanManager();
    }
    public static BleBeanManager getInstance(){
        return SingletonFactory.instance;
    }
    /**
     * Returns null when no bean is registered for the address.
     */
    public BleBean getBean(String mac){
        BleBean temp = null;
        if(bleBeanMap.containsKey(mac)){
            temp = bleBeanMap.get(mac);
        }
        return temp;
    }

    public void add(BleBean bean){
        if(bean != null){
            // The key is read once at insertion; changing the bean's mac later does not move its
            // entry.
            String mac = bean.getMac();
            bleBeanMap.put(mac, bean);
        }
    }

    /**
     * Behaves like add: the bean is stored under its current mac, replacing any bean already held
     * for that address.
     */
    public void update(BleBean bean){
        if(bean != null){
            String mac = bean.getMac();
            bleBeanMap.put(mac,bean);
        }
    }

    public void remove(String mac){
        // Null, empty or unknown addresses are ignored.
        if(mac != null && mac.length() > 0 && bleBeanMap.containsKey(mac)){
            bleBeanMap.remove(mac);
        }
    }

    public void clear(){
        if(bleBeanMap != null){
            bleBeanMap.clear();
        }
    }
    public ArrayList<BleBean> getAllBleBean(){
        ArrayList<BleBean> listBleBeans = new ArrayList<BleBean>();
        // Iterating a synchronized map needs its lock.
        synchronized (bleBeanMap) {
            if (bleBeanMap.size()>0 ) {
            	for (BleBean value : bleBeanMap.values()) {
            		listBleBeans.add(value);
    			}
    		}
        }
      return 	listBleBeans;
    }
}
