// Stand-in for the maker's licence server API com.pelvibex.license.BundleLicenseManager (not
// available). It ALWAYS refuses: no licence key, setting or date lets a product pass.
package com.pelvibex.license;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Licence manager of one installation (home directory). Verification reports every registered
 * product as unlicensed: onInvalid with a LicenseException, on a daemon timer thread only, first
 * FIRST_VERIFICATION_DELAY ms after startPeriodicVerificiation is called (so a listener that is
 * still being set up, e.g. a bean not yet registered with its MBean server, is ready for it) and
 * then every VERIFICATION_INTERVAL ms.
 */
public class BundleLicenseManager
{
    /** interval of the periodic verification, in ms */
    public static final long VERIFICATION_INTERVAL = 10000;

    /** delay of the first verification after startPeriodicVerificiation, in ms */
    public static final long FIRST_VERIFICATION_DELAY = 1000;

    // home -> BundleLicenseManager
    private static Hashtable s_instances = new Hashtable();

    private String m_home;
    // product -> Object[] { major version, LicenseListener }
    private Hashtable m_listeners = new Hashtable();
    private Timer m_timer;

    private BundleLicenseManager(String home)
    {
        m_home = home;
    }

    /**
     * @param home installation directory (may be null)
     * @return the manager of that installation
     */
    public static synchronized BundleLicenseManager getInstance(String home)
    {
        String key = String.valueOf(home);
        BundleLicenseManager manager = (BundleLicenseManager) s_instances.get(key);
        if (manager == null)
        {
            manager = new BundleLicenseManager(home);
            s_instances.put(key, manager);
        }
        return manager;
    }

    public synchronized void setLicenseListener(String product, String majorVersion, LicenseListener listener)
    {
        m_listeners.put(product, new Object[] { majorVersion, listener });
    }

    /**
     * Verifies after FIRST_VERIFICATION_DELAY ms, then every VERIFICATION_INTERVAL ms; a repeated
     * call only adds one verification after FIRST_VERIFICATION_DELAY ms.
     */
    public synchronized void startPeriodicVerificiation()
    {
        if (m_timer == null)
        {
            m_timer = new Timer("PelvibexLicenseVerification", true);
            m_timer.schedule(new TimerTask()
            {
                public void run()
                {
                    verify();
                }
            }, FIRST_VERIFICATION_DELAY, VERIFICATION_INTERVAL);
        }
        else
        {
            m_timer.schedule(new TimerTask()
            {
                public void run()
                {
                    verify();
                }
            }, FIRST_VERIFICATION_DELAY);
        }
    }

    /**
     * Refuses every registered product.
     */
    private void verify()
    {
        Hashtable listeners;
        synchronized (this)
        {
            listeners = (Hashtable) m_listeners.clone();
        }
        for (Enumeration e = listeners.keys(); e.hasMoreElements();)
        {
            String product = (String) e.nextElement();
            Object[] entry = (Object[]) listeners.get(product);
            ((LicenseListener) entry[1]).onInvalid(new LicenseException("licence stand-in: no licence for " + product
                    + " " + entry[0] + " under " + m_home));
        }
    }
}
