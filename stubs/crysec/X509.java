/*
 * Stand-in for crysec.X509 of the Phaos SSL toolkit (commercial, not available): an X.509
 * certificate, here a java.security.cert.X509Certificate.
 */
package crysec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509
{
    private final X509Certificate m_certificate;

    /** Reads a DER (or PEM) encoded certificate. */
    public X509(File file) throws IOException, CertificateException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            m_certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        finally
        {
            in.close();
        }
    }

    /** MD5 digest of the encoded certificate, as in the toolkit's root-CA fingerprints. */
    public byte[] getFingerprint() throws CertificateEncodingException, NoSuchAlgorithmException
    {
        return fingerprint(m_certificate);
    }

    /** Stand-in helper (not a toolkit member): the JDK certificate, for crysec.SSL. */
    public X509Certificate getCertificate()
    {
        return m_certificate;
    }

    /** Stand-in helper (not a toolkit member): MD5 fingerprint of any certificate. */
    public static byte[] fingerprint(X509Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException
    {
        return MessageDigest.getInstance("MD5").digest(certificate.getEncoded());
    }
}
