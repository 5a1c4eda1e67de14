// Stand-in for the unidentified encrypted-preferences library the decompiled code names y0.a_2
// (App.customPrefs): values are kept as strings in the SharedPreferences file of the given name,
// AES-GCM encrypted with a key derived from the secret by PBKDF2 when encrypt is true.
package y0;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class a_2 {

    private static final int IV_LENGTH = 12;

    private final SharedPreferences prefs;
    private final SecretKey key;

    public a_2(Context context, String name, String secret, boolean encrypt) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            key = encrypt ? deriveKey(secret, name) : null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored value as a string, or defaultValue when the key is absent. */
    public Object get(String key, Object defaultValue) {
        String stored = prefs.getString(key, null);
        return stored == null ? defaultValue : decrypt(stored);
    }

    public String getString(String key, String defaultValue) {
        return (String) get(key, defaultValue);
    }

    /** Stores the value's string form; a null value removes the key. */
    public void put(String key, Object value) {
        if (value == null) {
            remove(key);
        } else {
            prefs.edit().putString(key, encrypt(String.valueOf(value))).apply();
        }
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    private static SecretKey deriveKey(String secret, String salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
        byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }

    private String encrypt(String plain) {
        if (key == null) {
            return plain;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        if (key == null) {
            return stored;
        }
        try {
            byte[] in = Base64.getDecoder().decode(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
