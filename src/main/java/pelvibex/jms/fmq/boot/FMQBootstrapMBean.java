/*
 * MBean component that ties the server to license checking. The constructor registers the
 * component as the license listener for "MQ" at the build's major version and then starts periodic
 * verification. From then on the license manager reports back through onValid, onWarning,
 * onInvalid or onExpiry. A valid license gets a further check against a runtime data jar, and
 * every invalid or expired result ends with the container server being shut down through the MBean
 * server.
 */
package pelvibex.jms.fmq.boot;

import com.pelvibex.license.BundleLicenseManager;
import com.pelvibex.license.DefaultLicenseListenerImpl;
import com.pelvibex.license.PelvibexLicenseManagerImpl;
import com.pelvibex.license.LicenseException;
import com.pelvibex.license.LicenseInfo;
import com.pelvibex.license.LicenseListener;
import com.pelvibex.util.I18NUtil;

import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.jmx.ComponentMBean;

import java.io.File;

import javax.management.ObjectName;

public class FMQBootstrapMBean extends ComponentMBean implements LicenseListener
{
    public FMQBootstrapMBean()
    {
        BundleLicenseManager manager = BundleLicenseManager.getInstance(System.getProperty("PELVIBEX_HOME"));

        // The listener is registered before periodic verification starts, so the first check
        // already has a receiver for its result.
        manager.setLicenseListener("MQ", IPelvibexBuildConstants.MQ_MAJOR_VERSION,this);

        manager.startPeriodicVerificiation();
    }

    public boolean isLicensed() {
        return true;
    }

    public String getLicensedName() {
        return "MQ";
    }

    public String getLicensedVersion() {
        return "8.1";
    }

    public int getLicensedMajorVersion() {
        // Parses the build constant, and throws NumberFormatException if it is not a plain
        // integer.
        return Integer.parseInt(IPelvibexBuildConstants.MQ_MAJOR_VERSION);
    }

    public Object getResource()
    {
        return this;
    }

    /**
     * Validates against fmq-runtime-data.jar in PELVIBEX_HOME/fmq/lib/common. A LicenseException
     * goes through onInvalid to a shutdown, and other exceptions are dropped.
     */
    public void onValid(LicenseInfo info)
    {
        try
        {
            // The lib/common directory is built from the home-directory system property with
            // platform separators, then the jar name is passed separately.
            DefaultLicenseListenerImpl.validateLicenseUsingLicenseData(info, System.getProperty("PELVIBEX_HOME") + File.separator + "fmq" +
                        File.separator + "lib" + File.separator + "common", "fmq-runtime-data.jar");
        }
        catch (LicenseException e)
        {
            this.onInvalid(e);
        }
        catch (Exception e){}
    }

    /**
     * An invalid license is handled exactly like an expired one, which leads to shutdown.
     */
    public void onInvalid(LicenseException exception)
    {
        onExpiry(exception);
    }

    public void onWarning(String message)
    {
        // The title is looked up outside the try, so only failures in showing the dialog are
        // ignored and a warning never stops the server.
        String title = I18NUtil.getMessage(FMQBootstrapMBean.class, "warn.license.alert");

        try
        {
            PelvibexLicenseManagerImpl.showMessageDialog(message, title);
        }
        catch (Exception e)
        {

        }
    }

    public void onExpiry(LicenseException exception)
    {
        // The stack trace and the shutdown notice are printed before shutdown starts, so the
        // reason appears in the output.
        exception.printStackTrace();
        System.out.println(I18NUtil.getMessage(FMQBootstrapMBean.class, "info.license.shutdown"));

        shutdownContainerServer();
    }

    private void shutdownContainerServer()
    {
        try
        {
            // Invokes shutdown only when a container server MBean is registered under this name;
            // an error while building the name or invoking is printed and then swallowed.
            if (m_mBeanServer.isRegistered(new ObjectName(
                    "Container.CoreComponents:Name=ContainerServer")))
                m_mBeanServer.invoke(new ObjectName(
                        "Container.CoreComponents:Name=ContainerServer"), "shutdown", null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
