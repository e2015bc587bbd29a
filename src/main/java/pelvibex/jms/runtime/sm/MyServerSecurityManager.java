package pelvibex.jms.runtime.sm;

import crysec.PrivateKeyPKCS8;
import crysec.SSL.SSLCertificate;
import crysec.SSL.SSLParams;
import crysec.Utils;
import crysec.X509;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.IFMQSecurityManager;

import java.io.File;
import java.net.Socket;
import java.util.Vector;

/**
 * @exclude
 *
 * A default implementation of <code>FMQSecurityManager</code> interface to handle secured connections.
 *
 * This class implements <code>FMQSecurityManager</code>. This provides basic security support for the connections
 * made to the server.
 *
 *@see IFMQSecurityManager
 */
public class MyServerSecurityManager implements IFMQSecurityManager {
  /**
   * DEBUG variable defines whether to print the debug statements.
   * */

  private static final boolean DEBUG = false;

  /**
   * SSLParams sslParams contains parameter paramters like client certificate, cipher suites etc.
   * 
   * @see IFMQSecurityManager
   * 
   * */
  private SSLParams sslParams;
  /**
   * rootCAfingerprints defines the root CA fingerprints needed for establishing secured connection.
   * */
  static final byte[][] rootCAfingerprints =
      {Utils.fromHexString("115632b0c42739458d5cf441895f1c72"),
       Utils.fromHexString("28f15436d20b02d0cc9890b1bf2c2839"),
       Utils.fromHexString("10ab84ffc0363ff64e031d35167a7975")};
  
  static String FMQ_INSTALL_DIR = System.getProperty("FMQ_DIR");
  static String FMQ_CERTS_DIR = System.getProperty("CERTS_DIR");

  static String lookUpDir = FMQ_INSTALL_DIR + File.separator + "profiles" + File.separator + "PelvibexMQ" + File.separator + "certs" + File.separator;

    /**
     * Default constructor
     */
    public MyServerSecurityManager() {
        try {
          sslParams = new SSLParams();
          sslParams.setDebug(true);
          SSLCertificate clientCert = new SSLCertificate();
          clientCert.certificateList = new Vector();

          String certsDirPath = FMQ_CERTS_DIR == null ? lookUpDir : (FMQ_CERTS_DIR + File.separator);
          clientCert.certificateList.addElement(new X509(new File(certsDirPath + "dsa-client-cert.der")));
          clientCert.certificateList.addElement(new X509(new File(certsDirPath + "dsa-ca-cert.der")));
          clientCert.privateKey = new PrivateKeyPKCS8(System.getProperty("CERTS_KEY_PASSWORD", "test"), new File(certsDirPath + "enc-dsa-client-key.der")).getKey();

          sslParams.setClientCert(clientCert);
          // single supported cipher suite, id 0x0013
          short cipherSuites[] = {(short) 0x0013};
          sslParams.setClientCipherSuites(cipherSuites);
          sslParams.setRootCAFingerprints(rootCAfingerprints);
        } catch (Exception e) {
          System.out.println(FMQI18Nutil.getL10NMsg(MyServerSecurityManager.class, "Unable_to_create_SSL_parameters_exiting"));
          e.printStackTrace();
          throw new RuntimeException(e);
        }
    }

  private static byte[] readFingerprint(String filename) {
    try {
      return new X509(new java.io.File(filename)).getFingerprint();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

  }

    /** Returns the SSL parameters used as the security context.
     */
    public java.lang.Object getSecurityContext()
    {
        return sslParams;
    }


    /** Accepts every connection.
     */
    public void checkExecute(java.net.Socket sock) throws PelvibexException {
    }

}
