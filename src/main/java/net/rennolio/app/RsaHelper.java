/*
 * Wraps javax.crypto RSA in ECB mode with PKCS#1 padding. encrypt parses a PEM public key on every
 * call; decrypt takes a ready PrivateKey.
 */
package net.rennolio.app;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 padding: encrypts for a public key given as PEM text, decrypts with a private key.
 */
public class RsaHelper
{
    public byte[] encrypt(byte[] data, String publicKeyPem) throws Exception
    {
        // Strips the BEGIN/END lines and all whitespace, leaving the Base64 of an X.509 encoded
        // key: the form MainActivity builds for its own public key.
        String body = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Encrypts one block only. With a 2048-bit key and PKCS#1 padding, data may be at most 256
        // - 11 = 245 bytes; longer input makes doFinal throw.
        return cipher.doFinal(data);
    }

    public byte[] decrypt(byte[] data, PrivateKey privateKey) throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }
}
