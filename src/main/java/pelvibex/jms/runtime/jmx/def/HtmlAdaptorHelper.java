/*
 * Creates an HTML adaptor server on the given port, registers it in the MBean server under a fixed
 * name, links it to that server and starts it.
 */
package pelvibex.jms.runtime.jmx.def;

import com.sun.jdmk.comm.HtmlAdaptorServer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class HtmlAdaptorHelper {
    public static void startHtmlAdaptor(MBeanServer mbs, int port) throws Exception {
        HtmlAdaptorServer adaptor = new HtmlAdaptorServer(port);
        mbs.registerMBean(adaptor, new ObjectName("HtmlAdaptor:name=default"));
        adaptor.setMBeanServer(mbs);
        adaptor.start();
    }
}
