/*
 * A single shared, in-memory list of `RealDataBean` entries, kept unique by their smoMac. Entries
 * can also be found by hrMac. `add` replaces any entry with the same smoMac. `setHrData` and
 * `setSmoData` find a bean, change it in place, then call `update`, which removes it and adds it
 * back at the end of the list. Only `update` is synchronized; the other methods work on the
 * `ArrayList` without a lock.
 */
package com.plugin.jdblePlugin.datadeal;

import java.util.ArrayList;
import java.util.List;

public class RealDataManager {
    /**
     * `volatile` covers only the list reference. It does not make changes to the list's contents
     * visible across threads.
     */
    private volatile List<RealDataBean> realDataList = null;

    private RealDataManager() {
        realDataList = new ArrayList<>();
    }

    public static RealDataManager getInstance() {
        return SingletonFactory.instance;
    }

    /**
     * 脉象mac
     */
    public RealDataBean getBeanBySmoMac(String smoMac) {
        // Linear scan that returns the first match or null. `equals` is called on each bean's own
        // smoMac, so every stored bean needs a non-null smoMac.
        RealDataBean bean = null;
        for (RealDataBean b : realDataList) {
            if (b.getSmoMac().equals(smoMac)) {
                bean = b;
                break;
            }
        }
        return bean;
    }

    /**
     * 心电mac
     */
    public RealDataBean getBeanByHrMac(String hrMac) {
        RealDataBean bean = null;
        for (RealDataBean b : realDataList) {
            if (b.getHrMac().equals(hrMac)) {
                bean = b;
                break;
            }
        }
        return bean;
    }


    /**
     * Null is ignored. An entry with the same smoMac is removed first, and the new bean always
     * goes last.
     */
    public void add(RealDataBean bean) {
        if (bean != null) {
            String mac = bean.getSmoMac();
            RealDataBean b = getBeanBySmoMac(mac);
            if (b != null) {
                realDataList.remove(b);
            }
            realDataList.add(bean);
        }
    }

    /**
     * Takes the lock on the manager. The bean ends up as the only entry for its smoMac, at the end
     * of the list.
     */
    public synchronized void update(RealDataBean bean) {
        if (bean != null) {
            String mac = bean.getSmoMac();
            remove(mac);
            add(bean);
        }
    }

    public void remove(String smoMac) {
        if (smoMac != null && smoMac.length() > 0) {
            // When nothing matches, getBeanBySmoMac gives null and the list is left unchanged.
            realDataList.remove(getBeanBySmoMac(smoMac));
        }
    }

    public void clear() {
        if (realDataList != null) {
            realDataList.clear();
        }
    }

    /**
     * The JVM initialises this holder class only when `getInstance` first reads it, which creates
     * the one instance lazily.
     */
    private static class SingletonFactory {
        static RealDataManager instance = new RealDataManager();
    }

    /**
     * The bean is found by hrMac, but `update` re-keys it by smoMac. Because the bean is changed
     * in place, the list already holds the new value before `update` runs.
     */
    public void setHrData(String mac, int hr) {
        if (realDataList.size() > 0) {
            RealDataBean b = getBeanByHrMac(mac);
            if (b != null) {
                b.setHr(hr);
                update(b);
            }
        }
    }

    public void setSmoData(String mac, int smo) {
        if (realDataList.size() > 0) {
            RealDataBean b = getBeanBySmoMac(mac);
            if (b != null) {
                b.setSmo(smo);
                update(b);
            }
        }
    }
}
