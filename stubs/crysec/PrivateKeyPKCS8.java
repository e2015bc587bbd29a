/*
 * Stand-in for crysec.PrivateKeyPKCS8 of the Phaos SSL toolkit (commercial, not available): a
 * password-encrypted PKCS#8 private key file, decrypted with javax.crypto.
 */
package crysec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PrivateKeyPKCS8
{
    private final PrivateKey m_key;

    /** Reads a DER EncryptedPrivateKeyInfo and decrypts it with the password. */
    public PrivateKeyPKCS8(String password, File file) throws IOException, GeneralSecurityException
    {
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(Files.readAllBytes(file.toPath()));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(info.getAlgName());
        PKCS8EncodedKeySpec spec = info.getKeySpec(factory.generateSecret(new PBEKeySpec(password.toCharArray())));
        m_key = KeyFactory.getInstance(spec.getAlgorithm()).generatePrivate(spec);
    }

    public PrivateKey getKey()
    {
        return m_key;
    }
}
