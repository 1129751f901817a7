package com.elvodex.android.utils.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lantaro.core.Appz;
import com.lantaro.core.interfaces.ISubscriptable;
import com.lantaro.core.utils.Atomic;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Turns the camera flashlight on (start) and off (stop). API 23+ uses the torch mode of the
 * CameraManager, older devices keep the back camera open with the torch flash mode.
 * Listeners hear every switch.
 */
public class FlashlightController extends Atomic implements ISubscriptable<FlashlightController.Callback> {

    public interface Callback {
        void onFlashlightChanged(boolean enabled);

        void onFlashlightError();
    }

    /**
     * Forwards Atomic's switches to the controller, which cannot pass itself to the super
     * constructor.
     */
    private static class Relay implements Atomic.Callback {
        FlashlightController mOwner;

        @Override
        public void onStart(Object... args) {
            mOwner.onStart(args);
        }

        @Override
        public void onStop(Object... args) {
            mOwner.onStop(args);
        }
    }

    @NonNull
    private final List<Callback> mCallbacks = new ArrayList<>(2);

    /** Camera kept open for the torch below API 23. */
    @Nullable
    private Camera mCamera;
    @Nullable
    private SurfaceTexture mSurfaceTexture;

    public FlashlightController() {
        this(new Relay());
    }

    private FlashlightController(@NonNull Relay relay) {
        super(relay);
        relay.mOwner = this;
    }

    @Override
    public void registerListener(@NonNull Callback listener) {
        mCallbacks.add(listener);
    }

    @Override
    public void unregisterListener(@NonNull Callback listener) {
        mCallbacks.remove(listener);
    }

    /**
     * A fake controller never lights anything.
     */
    public boolean isFake() {
        return false;
    }

    /**
     * Turns the torch on. Subclasses that override it must call super to light the torch.
     */
    public void onStart(Object... args) {
        if (setTorch(true)) {
            notifyChanged(true);
        } else {
            for (Callback c : new ArrayList<>(mCallbacks)) {
                c.onFlashlightError();
            }
            // Nothing was lit, so the state goes back to off.
            stop();
        }
    }

    /**
     * Turns the torch off. Subclasses that override it must call super.
     */
    public void onStop(Object... args) {
        setTorch(false);
        notifyChanged(false);
    }

    private void notifyChanged(boolean enabled) {
        for (Callback c : new ArrayList<>(mCallbacks)) {
            c.onFlashlightChanged(enabled);
        }
    }

    private boolean setTorch(boolean enabled) {
        final Context context = Appz.getAppContext();
        if (context == null) {
            Timber.w("setTorch(%b): no context", enabled);
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return setTorchM(context, enabled);
            } else {
                return setTorchLegacy(enabled);
            }
        } catch (Exception e) {
            Timber.e(e, "setTorch(%b) failed", enabled);
            releaseCamera();
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean setTorchM(@NonNull Context context, boolean enabled) throws CameraAccessException {
        final CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) {
            return false;
        }
        final String cameraId = findTorchCamera(cm);
        if (cameraId == null) {
            Timber.w("setTorch: no camera with a flash");
            return false;
        }
        cm.setTorchMode(cameraId, enabled);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    private static String findTorchCamera(@NonNull CameraManager cm) throws CameraAccessException {
        String fallback = null;
        for (String id : cm.getCameraIdList()) {
            final CameraCharacteristics cc = cm.getCameraCharacteristics(id);
            final Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flash != null && flash) {
                final Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
                if (fallback == null) {
                    fallback = id;
                }
            }
        }
        return fallback;
    }

    @SuppressWarnings("deprecation")
    private boolean setTorchLegacy(boolean enabled) throws Exception {
        if (!enabled) {
            releaseCamera();
            return true;
        }
        if (mCamera == null) {
            mCamera = Camera.open();
            if (mCamera == null) {
                return false;
            }
        }
        final Camera.Parameters params = mCamera.getParameters();
        final List<String> modes = params.getSupportedFlashModes();
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            releaseCamera();
            return false;
        }
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(params);
        // Some devices light the torch only while a preview runs.
        mSurfaceTexture = new SurfaceTexture(0);
        mCamera.setPreviewTexture(mSurfaceTexture);
        mCamera.startPreview();
        return true;
    }

    @SuppressWarnings("deprecation")
    private void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception ignored) {
                // The preview may not have started.
            }
            mCamera.release();
            mCamera = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }
}
