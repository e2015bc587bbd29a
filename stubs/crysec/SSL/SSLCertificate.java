/*
 * Stand-in for crysec.SSL.SSLCertificate of the Phaos SSL toolkit (commercial, not available): a
 * client certificate chain and its private key.
 */
package crysec.SSL;

import java.security.PrivateKey;
import java.util.Vector;

public class SSLCertificate
{
    /** crysec.X509 elements, the certificate itself first and then its issuers. */
    public Vector certificateList = null;

    public PrivateKey privateKey = null;

    public SSLCertificate()
    {
    }
}
