/*
 * Values are written only through Editor.putString, which encrypts each one, and read through
 * getString, which reverses that layout. Both share the key built once in the constructor, so a
 * different ANDROID_ID or package name makes earlier values unreadable, and getString then returns
 * its default. Failures are logged rather than thrown: a failed put leaves the key as it was, and
 * a failed read gives defValue.
 */
package com.renrovan.tubik.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passwords kept in their own preferences file, each value AES-encrypted (CBC, a fresh IV in
 * front of the cipher text, Base64) with a key derived from the package name and ANDROID_ID.
 */
public class SecurePreferences {
    private static final String FILE_SUFFIX = "_secure";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences mPreferences;
    private final SecretKeySpec mKey;

    public SecurePreferences(Context ctx) {
        mPreferences = ctx.getSharedPreferences(ctx.getPackageName() + FILE_SUFFIX, Context.MODE_PRIVATE);
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((ctx.getPackageName() + androidId).getBytes("UTF-8"));
            // Uses the first 16 of the 32 SHA-256 bytes, giving an AES-128 key.
            mKey = new SecretKeySpec(hash, 0, 16, "AES");
        } catch (Exception ex) {
            // A missing digest or charset is rethrown unchecked and stops construction.
            throw new IllegalStateException(ex);
        }
    }

    public String getString(String key, String defValue) {
        String stored = mPreferences.getString(key, null);
        if (stored == null) return defValue;
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are the IV and the rest is the cipher text, the layout
            // that encrypt writes.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
        } catch (Exception ex) {
            Logger.error(this, ex);
            return defValue;
        }
    }

    public Editor edit() {
        return new Editor(mPreferences.edit());
    }

    private String encrypt(String value) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV for each value makes two puts of the same text store different strings.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
        byte[] data = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, data, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public class Editor {
        private final SharedPreferences.Editor mEditor;

        private Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        /** A null value removes the key. */
        public Editor putString(String key, String value) {
            if (value == null) {
                mEditor.remove(key);
            } else {
                try {
                    mEditor.putString(key, encrypt(value));
                } catch (Exception ex) {
                    Logger.error(SecurePreferences.this, ex);
                }
            }
            // Returns the same editor so puts can be chained before commit; nothing is saved until
            // commit.
            return this;
        }

        public boolean commit() {
            // Writes synchronously and returns whether the values reached storage.
            return mEditor.commit();
        }
    }
}
