package pl.wm.snapclub;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Holds the device's RSA key pair and what the server hands back for it: its public key, the
 * crypt token and a private key. Snap AES keys travel wrapped with these keys.
 */
public class CryptHelper {
    private static final String RSA = "RSA/ECB/PKCS1Padding";

    private final KeyPair keyPair;
    private String spk;
    private String token;
    private String sprivate;

    /**
     * Makes a new 2048-bit key pair, which takes a while, so callers build it off the main thread.
     */
    public CryptHelper() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    public static String encryptBASE64(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] decryptBASE64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * The device public key, X.509 encoded, in Base64.
     */
    public String getStringPublicKey() {
        PublicKey publicKey = keyPair.getPublic();
        return encryptBASE64(publicKey.getEncoded());
    }

    public void setSpk(String spk) {
        this.spk = spk;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSprivate(String sprivate) {
        this.sprivate = sprivate;
    }

    public String getToken() {
        return token;
    }

    /**
     * Encrypts with the server's public key, which the key exchange has set.
     */
    public byte[] encryptBySerwerKey(byte[] data) throws Exception {
        PublicKey serverKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decryptBASE64(spk)));
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.ENCRYPT_MODE, serverKey);
        return cipher.doFinal(data);
    }

    /**
     * Decrypts what was encrypted with the device public key.
     */
    public byte[] decryptByPrivateKey(byte[] data) throws Exception {
        PrivateKey privateKey = keyPair.getPrivate();
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }
}
