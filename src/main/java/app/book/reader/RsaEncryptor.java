/*
 * Encrypts a string with the public key of an X.509 certificate read from the app's assets, and
 * returns the ciphertext as single-line Base64. The caller chooses the cipher transformation and
 * the text encoding, and failures surface as the declared checked exceptions.
 */
package app.book.reader;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor {

    /**
     * Raw bytes of the latest ciphertext; all callers share it and each call overwrites it.
     */
    static byte[] lastEncrypted;

    public static String encryptWithPublicKey(String textToEncrypt, String cert,
                                              String transformation, String encoding,
                                              Context context) throws IOException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        BufferedInputStream input =
                new BufferedInputStream(context.getResources().getAssets().open(
                        cert));
        Certificate certificate;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            certificate = certificateFactory.generateCertificate(input);
        } finally {
            // The asset stream is closed whether or not certificate parsing succeeds.
            input.close();
        }
        PublicKey publicKey = certificate.getPublicKey();
        Cipher rsaCipher = Cipher.getInstance(transformation);
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // The whole text goes through a single doFinal call, so with RSA it must fit in one block
        // for the key size and padding.
        lastEncrypted = rsaCipher.doFinal(textToEncrypt.getBytes(encoding));
        return Base64.encodeToString(lastEncrypted, Base64.NO_WRAP);
    }
}
