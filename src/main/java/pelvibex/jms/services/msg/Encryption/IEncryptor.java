package pelvibex.jms.services.msg.Encryption;

import pelvibex.jms.common.PelvibexException;

import java.io.IOException;

/**
 * Symmetric encryption of message bodies. The algorithm and key are those of the destination
 * (getAlgo/getKey, "AES" or "DES" and a key string); decrypt with the same pair reverses encrypt.
 */
public interface IEncryptor
{
    public byte[] encrypt(byte[] data, String algorithm, String key) throws IOException;

    public byte[] decrypt(byte[] data, String algorithm, String key) throws PelvibexException;
}
