/*
 * Fingerprint backend for API 23+, built on FingerprintManager, KeyguardManager and the Android
 * keystore. hasEnrolled is guarded by the USE_FINGERPRINT permission. sync uses it to switch the
 * stored keyguard mode to fingerprint when fingers are enrolled. startListen needs a callback set
 * first and reports an insecure lock screen or missing enrollment through it. The keystore helpers
 * create an AES/CBC key requiring user authentication, initialise an encrypting Cipher with it,
 * and encrypt a fixed message whose bytes go to the callback. stopListen drops the services,
 * keystore, cipher and callback.
 */
package com.lantaro.core.utils.fingerprint.M;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lantaro.core.Appz;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.PermissionUtils;
import com.lantaro.core.utils.fingerprint.ICallback;
import com.lantaro.core.utils.fingerprint.IFingerprint;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Fingerprint support based on the platform FingerprintManager (API 23+).
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintM implements IFingerprint {
  /**
   * Error codes passed as the first argument of ICallback.onError.
   */
  private static final int EC_HAS_KEYGUARD_NO_SECURE = 2;
  private static final int EC_HAS_NO_ENROLLED_FINGERPRINTS = 3;
  private static final int EC_HAS_NO_PERMISSION = 1;
  private static final int EC_FAILED_TO_ENCRYPT = 4;
  private static final String TAG = FingerprintM.class.getSimpleName();

  /**
   * Keystore alias under which createKey stores the AES key and initCipher reads it back.
   */
  private static final String KEY_NAME = "my_key";
  /**
   * Fixed plaintext encrypted by tryEncrypt; its ciphertext is what the callback receives.
   */
  private static final String SECRET_MESSAGE = "Very secret message";
  FingerprintManager mFingerprintManager;
  private ICallback mCallback;
  Cipher mCipher;
  KeyStore mKeyStore;
  KeyGenerator mKeyGenerator;
  KeyguardManager mKeyguardManager;

  /**
   * Needs mKeyguardManager, which startListen sets and stopListen clears; between those calls it
   * throws NullPointerException.
   */
  public boolean isKeyguardSecure() {
    return mKeyguardManager.isKeyguardSecure();
  }

  @Override
  public boolean hasEnrolled(@NonNull Context context) {
    Context appContext = context.getApplicationContext();
    // Overwrites the shared field, so the manager is available again even after stopListen cleared
    // it.
    mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    boolean has;
    // Without the permission, this returns false instead of querying the manager.
    if (hasPermission(appContext)) {
      Log.d(TAG, "hasPermission()");
      has = mFingerprintManager.hasEnrolledFingerprints();
    } else {
      Log.d(TAG, "hasNotPermission()");
      has = false;
    }
    return has;
  }

  private boolean hasPermission(Context context) {
    return PermissionUtils.hasPermission(context, Manifest.permission.USE_FINGERPRINT);
  }

  @Override
  public void setCallback(ICallback callback) {
    mCallback = callback;

  }

  @Override
  public void onSystemUnlock() {
  }

  @Override
  public void sync() {
    final Context context = Appz.getAppContext();
    // Writes only when fingers are enrolled and fingerprint mode is off, so repeated calls do not
    // rewrite the settings. This method never turns fingerprint mode off.
    if(hasEnrolled(context) && !Cfg.getInstance().isFingerprintMode()) {
      Cfg.getInstance().put(context,
          "keyguard_mode", Integer.valueOf(Cfg.KEYGUARD_MODE_FINGERPRINT));
      Cfg.getInstance().put(context, "fingerprint_scanner", Integer.valueOf(Cfg.FINGERPRINT_SCANNER_HAS));
    }

  }

  @Override
  public void startListen(Context context) {
    // Without a callback there is nowhere to report errors, so nothing is checked.
    if (mCallback != null) {
      mKeyguardManager = (KeyguardManager) context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
      mFingerprintManager =
          (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
      // This is checked before enrollment, so when both conditions fail only
      // EC_HAS_KEYGUARD_NO_SECURE is reported.
      if (!isKeyguardSecure()) {
        // Show a message that the user hasn't set up a fingerprint or lock screen.
        mCallback.onError(EC_HAS_KEYGUARD_NO_SECURE,
            "Secure lock screen hasn't set up.\n"
                + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
        return;
      }
      // hasEnrolled also returns false without the permission, so a missing permission surfaces as
      // this enrollment error.
      if (!hasEnrolled(context)) {
        mCallback.onError(EC_HAS_NO_ENROLLED_FINGERPRINTS,
            "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint");
        return;
      }
    }

  }

  @Override
  public void stopListen() {
    // The next startListen has to reacquire the system services; isKeyguardSecure throws until it
    // does.
    mFingerprintManager = null;
    mKeyguardManager = null;
    this.mKeyStore = null;
    this.mCipher = null;
    setCallback(null);
  }


  /**
   * Initialize the {@link Cipher} instance with the created key in the {@link #createKey()}
   * method.
   *
   * @return {@code true} if initialization is successful, {@code false} if the lock screen has
   * been disabled or reset after the key was generated, or if a fingerprint got enrolled after
   * the key was generated.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private boolean initCipher() {
    // Requires mKeyStore to have been obtained, as createKey does, and a key stored under
    // KEY_NAME.
    boolean result = true;
    try {
      mKeyStore.load(null);
      SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
      mCipher.init(Cipher.ENCRYPT_MODE, key);
    } catch (KeyPermanentlyInvalidatedException e) {
      result = false;
    } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
        | NoSuchAlgorithmException | InvalidKeyException e) {
      // Any other keystore or cipher failure is rethrown unchecked.
      throw new RuntimeException("Failed to init Cipher", e);
    }
    return result;
  }


  private void onPassed() {
    tryEncrypt();
  }


  private void tryEncrypt() {
    try {
      // Needs mCipher initialised for encryption and a non-null mCallback. getBytes uses the
      // platform default charset.
      byte[] encrypted = mCipher.doFinal(SECRET_MESSAGE.getBytes());
      mCallback.onPassed(encrypted);
    } catch (BadPaddingException | IllegalBlockSizeException e) {
      mCallback.onError(EC_FAILED_TO_ENCRYPT, "Failed to encrypt the data with the generated key. ");
      Log.e(TAG, "Failed to encrypt the data with the generated key."
          + e.getMessage());
    }
  }

  /**
   * Creates a symmetric key which can only be used after the user has
   * authenticated with fingerprint.
   */
  public void createKey() {
    // The keystore is obtained once and reused until stopListen clears it.
    if (this.mKeyStore == null) {
      try {
        this.mKeyStore = KeyStore.getInstance("AndroidKeyStore");
      } catch (KeyStoreException e) {
        throw new RuntimeException(e);
      }
    }
    try {
      // The AndroidKeyStore must be loaded with a null parameter before it is read or written.
      mKeyStore.load(null);
      // The generator is cached across calls, and the init below reconfigures it on each one.
      if (mKeyGenerator == null) {
        mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      }

      // Generating under KEY_NAME replaces any key stored under that alias.
      mKeyGenerator.init(new

          KeyGenParameterSpec.Builder(KEY_NAME,
          KeyProperties.PURPOSE_ENCRYPT |
              KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
          // Require the user to authenticate to authorize every use of the key
          .setUserAuthenticationRequired(true)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
          .build());
      // Stores the key inside the AndroidKeyStore; it is later fetched by alias, not returned
      // here.
      mKeyGenerator.generateKey();
    } catch (NoSuchAlgorithmException
        | NoSuchProviderException
        | InvalidAlgorithmParameterException
        | CertificateException
        | IOException exc) {
      // Checked crypto failures surface to callers as RuntimeException.
      throw new RuntimeException(exc);
    }
  }

}
