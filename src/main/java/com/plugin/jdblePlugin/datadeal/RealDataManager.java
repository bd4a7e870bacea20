package com.plugin.jdblePlugin.datadeal;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one bean per smoMac, because add() replaces any earlier entry with the same one.
 */
public class RealDataManager {
    private volatile List<RealDataBean> realDataMap = null;

    private RealDataManager() {
        realDataMap = new ArrayList<>();
    }

    public static RealDataManager getInstance() {
        return SingletonFactory.instance;
    }

    /**
     * 脉象mac
     */
    public RealDataBean getBean1(String smoMac) {
        RealDataBean bean = null;
        for (RealDataBean b : realDataMap) {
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
    public RealDataBean getBean2(String hrMac) {
        RealDataBean bean = null;
        for (RealDataBean b : realDataMap) {
            if (b.getHrMac().equals(hrMac)) {
                bean = b;
                break;
            }
        }
        return bean;
    }


    /**
     * A bean that is replaced moves to the end of the list. Unlike update(), this is not
     * synchronized.
     */
    public void add(RealDataBean bean) {
        if (bean != null) {
            String mac = bean.getSmoMac();
            RealDataBean b = getBean1(mac);
            if (b != null) {
                realDataMap.remove(b);
            }
            realDataMap.add(bean);
        }
    }

    public synchronized void update(RealDataBean bean) {
        if (bean != null) {
            String mac = bean.getSmoMac();
            remove(mac);
            add(bean);
        }
    }

    public void remove(String smoMac) {
        if (smoMac != null && smoMac.length() > 0) {
            // When nothing matches, getBean1 gives null and the list is left unchanged.
            realDataMap.remove(getBean1(smoMac));
        }
    }

    public void clear() {
        if (realDataMap != null) {
            realDataMap.clear();
        }
    }

    /**
     * The JVM initialises this holder class once, on the first getInstance() call.
     */
    private static class SingletonFactory {
        static RealDataManager instance = new RealDataManager();
    }

    public void setHrData(String mac, int hr) {
        if (realDataMap.size() > 0) {
            RealDataBean b = getBean2(mac);
            if (b != null) {
                b.setHr(hr);
                // The bean has already been changed in place. update() removes it and re-adds the
                // same object, which moves it to the end.
                update(b);
            }
        }
    }

    public void setSmoData(String mac, int smo) {
        if (realDataMap.size() > 0) {
            RealDataBean b = getBean1(mac);
            if (b != null) {
                b.setSmo(smo);
                update(b);
            }
        }
    }
}
