/*
 * Builds a TLS SSLContext whose key managers come from a JKS keystore file named DefaultJSSEKeys.
 * The file is read from the directory in the CERTS_DIR system property, or otherwise from a certs
 * directory under FMQ_DIR. On any failure the stack trace is printed and getSecurityContext
 * returns null; checkExecute accepts every socket.
 */
package pelvibex.jmx.connector.fmq.security;

import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.IFMQSecurityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;

public class JSSESecurityManager implements IFMQSecurityManager {

	/**
	 * These are read once when the class loads, so later changes to these system properties are
	 * not seen.
	 */
	static String FMQ_INSTALL_DIR = System.getProperty("FMQ_DIR");
	static String FMQ_CERTS_DIR = System.getProperty("CERTS_DIR");
	static String lookUpDir = FMQ_INSTALL_DIR
			+ File.separator
			+ "profiles"
			+ File.separator
			+ "PelvibexMQ"
			+ File.separator + "certs" + File.separator ;

	public JSSESecurityManager() {

	}

	public Object getSecurityContext() {
		SSLContext sslContext = null;
		try {
			char[] passphrase = System.getProperty("CERTS_KEYSTORE_PASSWORD", "passphrase").toCharArray();
			sslContext = SSLContext.getInstance("TLS");

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			KeyStore ks = KeyStore.getInstance("JKS");
			String fmqCertsDir = FMQ_CERTS_DIR;
			// lookUpDir already ends in a separator, while a CERTS_DIR value has one appended.
			if (fmqCertsDir == null)
				fmqCertsDir = lookUpDir;
			else
				fmqCertsDir += File.separator;
			FileInputStream ksIn = new FileInputStream(fmqCertsDir + "DefaultJSSEKeys");
			// The stream is closed even when load fails, for example on a wrong password.
			try {
				ks.load(ksIn, passphrase);
			} finally {
				ksIn.close();
			}
			// The same passphrase unlocks the keys, so the key and store passwords must match.
			kmf.init(ks, passphrase);

			SecureRandom prng = new SecureRandom();
			// Null trust managers leave server trust to the provider's defaults.
			sslContext
					.init(kmf.getKeyManagers(), null, prng);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			sslContext = null;
		} catch (Exception e) {
		    e.printStackTrace();
		    sslContext = null;
		}

		return sslContext;
	}

	public void checkExecute(Socket socket) throws PelvibexException {

	}

}
