/*
 * Builds a TLS SSLContext whose key managers come from a JKS keystore file named DefaultJSSEKeys.
 * getSecurityContext returns that context, or null on any failure, and the JSSE provider handles
 * reject a null context with UnsuccessfulOperationException; checkExecute accepts every socket.
 */
package pelvibex.jms.runtime.sm;

import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.IFMQSecurityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;

public class JSSESecurityManager implements IFMQSecurityManager
{
    /**
     * Both properties are read once, when the class loads, so later changes to them are not seen.
     */
    static String FMQ_INSTALL_DIR = System.getProperty("FMQ_DIR");
    static String FMQ_CERTS_DIR = System.getProperty("CERTS_DIR");

    static String lookUpDir = FMQ_INSTALL_DIR + File.separator + "profiles" + File.separator + "PelvibexMQ" + File.separator + "certs" + File.separator;

    public Object getSecurityContext(){
        SSLContext ctx = null;
        try{
            System.out.println("Using internall............");
            char passphrase[] = System.getProperty("CERTS_KEYSTORE_PASSWORD", "passphrase").toCharArray();
            ctx = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            KeyStore ks = KeyStore.getInstance("JKS");

            // A set CERTS_DIR takes precedence over the FMQ_DIR-based certs folder.
            String certsDirPath = FMQ_CERTS_DIR == null ? lookUpDir : (FMQ_CERTS_DIR + File.separator);
            FileInputStream ksIn = new FileInputStream(certsDirPath + "DefaultJSSEKeys");
            try{
                ks.load(ksIn, passphrase);
            }finally{
                // Closing in finally releases the file even when load throws, for example on a
                // wrong passphrase.
                ksIn.close();
            }

            // The same passphrase unlocks both the keystore and its keys.
            kmf.init(ks, passphrase);

            SecureRandom securerand = new SecureRandom();
            ctx.init(kmf.getKeyManagers(), null, securerand);

        }catch(FileNotFoundException e){
            e.printStackTrace();
            // A missing keystore file leaves the context null rather than half initialised.
            ctx = null;
        }catch(Exception e){
            ctx = null;
            System.out.println(
                FMQI18Nutil.getL10NMsg(JSSESecurityManager.class, "Could_not_initialise_the_Context_object."));
        }
        return ctx;
    }

    public void checkExecute(Socket socket) throws PelvibexException{
    }
}
