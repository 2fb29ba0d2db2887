/*
 * Encrypts byte arrays and decrypts Base64 text or raw bytes with AES in CBC mode, writing the
 * decrypted output to a file. The constructor builds one key and one IV that every later call
 * reuses, and it exposes the key as Base64 through getAesKey. Each encrypt or decrypt call
 * re-initialises the single shared Cipher before using it, so calls on one instance must not
 * overlap across threads.
 */
package pl.wm.snapclub.helpers;

import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.wm.snapclub.CryptHelper;

public class AESCrypt
{
    private final Cipher cipher;
    private final SecretKeySpec key;
    private AlgorithmParameterSpec spec;

    private String aesKey;

    /**
     * The key is made here and never changes; encrypt and the Base64 decrypt use it, while the
     * byte-array decrypt takes its key from the caller.
     */
    public AESCrypt(String password ) throws Exception
    {
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        key = new SecretKeySpec(keyBytes(password.getBytes()), "AES");

        aesKey = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);

        spec = getIV();
    }

    // A fresh 128-bit AES key: the given bytes only add to the seed of a self-seeded SecureRandom
    private static byte[] keyBytes(byte[] key) throws Exception
    {
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.setSeed(key);
        gen.init(128, secureRandom);
        SecretKey secretKey = gen.generateKey();
        return secretKey.getEncoded();
    }

    /**
     * Returns the same IV on every call, built from the bytes of a fixed string in the platform
     * default charset; cipher initialisation throws if that byte count is not the AES block size.
     */
    public AlgorithmParameterSpec getIV()
    {
        byte[] iv = new String("L\u0158\u00d4(N\u017c\u201e\u00c4av").getBytes();
        return new IvParameterSpec(iv);
    }

    public byte[] encrypt( byte[] plainBytes ) throws Exception
    {
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        return cipher.doFinal(plainBytes);
    }

    public File decrypt( String data, String path ) throws Exception
    {
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        final byte[] encrypted = CryptHelper.decryptBASE64(data);
        byte[] plain = cipher.doFinal(encrypted);

        return bytesToFile(path, plain);
    }

    /**
     * keyFromData is read as the text of a Base64 key, the form getAesKey returns, so a key saved
     * from one instance can decrypt that instance's output here.
     */
    public File decrypt( byte[] data, String path, byte[] keyFromData ) throws Exception
    {
        SecretKeySpec currentKey = new SecretKeySpec(Base64.decode(new String(keyFromData), Base64.DEFAULT), "AES");
        cipher.init(Cipher.DECRYPT_MODE, currentKey, spec);
        byte[] plain = cipher.doFinal(data);

        return bytesToFile(path, plain);
    }

    /**
     * Write failures are only printed to standard output; the File is returned either way, so it
     * may point at a missing or partly written file.
     */
    public static File bytesToFile(String fileNamePath, byte[] plain){
        File file = new File(fileNamePath);
        try (FileOutputStream fos = new FileOutputStream(fileNamePath)) {
            fos.write(plain);
        } catch (FileNotFoundException fileNotFoundException) {
            System.out.println("FileNotFoundException : " + fileNotFoundException);
        }catch (IOException ioException){
            System.out.println("IOException : " + ioException);
        }

        return file;
    }

    public String getAesKey() {
        return aesKey;
    }
}
