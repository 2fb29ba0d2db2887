/*
 * Request body that carries a public key as a Base64 string, built either from a PublicKey's
 * encoded bytes or from a string that is already prepared.
 */
package pl.wm.snapclub.api.request;

import android.util.Log;

import java.security.PublicKey;

import pl.wm.snapclub.CryptHelper;

public class PublicKeyRequest {

    private String pubkey;

    public PublicKeyRequest(PublicKey publicKey) {
        // On any failure the error is logged and pubkey stays null, so the object is still built
        // but carries no key.
        try {
            pubkey = CryptHelper.encryptBASE64(publicKey.getEncoded());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ERROR_PublicKeyRequest", "ENCRYPT_BASE64");
        }
    }

    public PublicKeyRequest(String pubkey) {
        this.pubkey = pubkey;
    }

}
