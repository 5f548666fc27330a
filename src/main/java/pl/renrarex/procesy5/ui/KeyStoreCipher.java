/*
 * Encrypts and decrypts short strings with an RSA key pair kept in the Android keystore under an
 * alias that the caller picks. encrypt creates the pair the first time an alias is used and
 * encrypts with its public key. decrypt uses the private key of the same alias, and deleteKey
 * removes the pair. Each method loads the keystore again on every call. encrypt and decrypt turn
 * any exception into a printed stack trace and a null result.
 */
package pl.renrarex.procesy5.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

@TargetApi(Build.VERSION_CODES.M)
public final class KeyStoreCipher {
    /** Encrypts the text with the key pair under the alias, creating the pair on first use. */
    public static String encrypt(String alias, String plainText) {
        try {
            KeyStore keyStore = loadKeyStore();
            if (keyStore != null) {
                if (!keyStore.containsAlias(alias)) {
                    try {
                        // The pair's self-signed certificate is valid from now until one year from
                        // now.
                        Calendar calendar = Calendar.getInstance();
                        Date time = calendar.getTime();
                        calendar.add(Calendar.YEAR, 1);
                        // The pair is 2048-bit RSA with public exponent 65537, usable for both
                        // encryption and decryption with PKCS#1 padding and without user
                        // authentication.
                        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)).setBlockModes("CBC").setDigests("SHA-256", "SHA-384", "SHA-512").setEncryptionPaddings("PKCS1Padding").setCertificateNotBefore(time).setCertificateNotAfter(calendar.getTime()).setUserAuthenticationRequired(false).build();
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                        generator.initialize(spec);
                        generator.generateKeyPair();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Cipher cipher = createCipher();
                // The public key is read from the certificate of the pair stored under the alias.
                cipher.init(Cipher.ENCRYPT_MODE, (RSAPublicKey) ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getCertificate().getPublicKey());
                // Base64.NO_WRAP keeps the output on one line. decrypt must decode with the same
                // flag. getBytes and new String in decrypt both use the platform default
                // charset.
                return Base64.encodeToString(cipher.doFinal(plainText.getBytes()), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static KeyStore loadKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            e.printStackTrace();
        }
        return keyStore;
    }

    public static void deleteKey(String alias) {
        try {
            loadKeyStore().deleteEntry(alias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    public static String decrypt(String alias, String cipherText) {
        try {
            // Null or empty cipher text returns null without opening the keystore.
            if (!TextUtils.isEmpty(cipherText)) {
                KeyStore keyStore = loadKeyStore();
                if (keyStore != null) {
                    PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getPrivateKey();
                    Cipher cipher = createCipher();
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // This yields the transformation "RSA/NONE/PKCS1Padding", which both directions share, so
        // text encrypted here can be decrypted here.
        return Cipher.getInstance(String.format("%s/%s/%s", new Object[]{"RSA", "NONE", "PKCS1Padding"}));
    }
}
