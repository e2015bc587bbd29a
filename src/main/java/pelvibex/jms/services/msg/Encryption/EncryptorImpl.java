package pelvibex.jms.services.msg.Encryption;

import pelvibex.jms.common.PelvibexException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts with the JCE cipher named by the algorithm (its default mode and padding, e.g.
 * DES/ECB/PKCS5Padding). The cipher key is the SHA-256 digest of the key string (UTF-8), cut to
 * the key size of the algorithm, so any string serves as a key.
 */
public class EncryptorImpl implements IEncryptor
{
    public EncryptorImpl()
    {
    }

    public byte[] encrypt(byte[] data, String algorithm, String key) throws IOException
    {
        try
        {
            return getCipher(Cipher.ENCRYPT_MODE, algorithm, key).doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("ENCRYPTION_EXCEPTION_IN_DESIMPL: " + e, e);
        }
    }

    public byte[] decrypt(byte[] data, String algorithm, String key) throws PelvibexException
    {
        try
        {
            return getCipher(Cipher.DECRYPT_MODE, algorithm, key).doFinal(data);
        }
        catch (Exception e)
        {
            throw new PelvibexException(EncryptorImpl.class, "DECRYPTION_EXCEPTION_IN_DESIMPL", e);
        }
    }

    private Cipher getCipher(int mode, String algorithm, String key) throws GeneralSecurityException, IOException
    {
        // DES takes 8 key bytes, triple DES 24; other ciphers get 16.
        int keyLength = 16;
        if (algorithm.equalsIgnoreCase("DES"))
            keyLength = 8;
        else if (algorithm.equalsIgnoreCase("DESede") || algorithm.equalsIgnoreCase("TripleDES"))
            keyLength = 24;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(mode, new SecretKeySpec(digest, 0, keyLength, algorithm));
        return cipher;
    }
}
