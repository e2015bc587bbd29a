/*
 * Prepares client-side SSL settings for the crysec library once, in the constructor. These are a
 * client certificate chain and an encrypted private key read from DER files in the certs
 * directory, one cipher suite, and a set of trusted root CA fingerprints. getSecurityContext hands
 * out that same SSLParams object on every call, and checkExecute accepts every socket.
 */
package pelvibex.jmx.connector.fmq.security;

import crysec.PrivateKeyPKCS8;
import crysec.SSL.SSLCertificate;
import crysec.SSL.SSLParams;
import crysec.Utils;
import crysec.X509;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.IFMQSecurityManager;

import java.io.File;
import java.net.Socket;
import java.util.Vector;

public class PhaosSecurityManager implements IFMQSecurityManager {

	/**
	 * Decoded from hex once at class load and shared by every instance.
	 */
	static final byte[][] rootCAfingerprints = {
		Utils.fromHexString("115632b0c42739458d5cf441895f1c72"),
		Utils.fromHexString("28f15436d20b02d0cc9890b1bf2c2839"),
		Utils.fromHexString("10ab84ffc0363ff64e031d35167a7975")
	};
	static String FMQ_INSTALL_DIR = System.getProperty("FMQ_DIR");
	static String FMQ_CERTS_DIR = System.getProperty("CERTS_DIR");
	static String lookUpDir = FMQ_INSTALL_DIR
			+ File.separator
			+ "profiles"
			+ File.separator
			+ "PelvibexMQ"
			+ File.separator + "certs" + File.separator ;
	
	private SSLParams sslParams;
	public PhaosSecurityManager() {
		try {
			sslParams = new SSLParams();
			sslParams.setDebug(true);
			SSLCertificate clientCert = new SSLCertificate();
			String certsDir = FMQ_CERTS_DIR;
			if(certsDir == null) certsDir = lookUpDir;
			else certsDir += File.separator;
			// The chain lists the client certificate first, then the CA certificate.
			clientCert.certificateList = new Vector();
			clientCert.certificateList.addElement(new X509(new File(certsDir + "dsa-client-cert.der")));
			clientCert.certificateList.addElement(new X509(new File(certsDir + "dsa-ca-cert.der")));
			// The key file is encrypted; its password comes from CERTS_KEY_PASSWORD, with a
			// built-in fallback.
			clientCert.privateKey = new PrivateKeyPKCS8(System.getProperty("CERTS_KEY_PASSWORD", "test"), new File(certsDir + "enc-dsa-client-key.der")).getKey();			
			sslParams.setClientCert(clientCert);
			
			// Only this one suite code is offered.
			short[] cipherSuites = {0x0013};
			sslParams.setClientCipherSuites(cipherSuites);

			// Trusted root CA fingerprints
			sslParams.setRootCAFingerprints(rootCAfingerprints);
		} catch (Exception e) {
		    System.out.println("Unable to create SSL parameters: exiting");
		    e.printStackTrace();
		    // Rethrown unchecked so that construction fails outright instead of leaving sslParams
		    // null.
		    throw new RuntimeException(e);
		}
	}
	
	public Object getSecurityContext() {
		return sslParams;
	}

	public void checkExecute(Socket socket) throws PelvibexException {

	}

}
