/*
 * Shows the camera preview in a dialog and feeds each preview frame to a ZXing QR reader until one
 * frame decodes; the text then goes to the Callback on the UI thread. open() keeps the preview
 * size that onFrame needs. release() is reached both after a decode and from the dialog's dismiss
 * listener, so closing the dialog any way frees the camera.
 */
package ru.cyrofen.app;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Сканер QR-кода: превью камеры в диалоге; каждый кадр (NV21) разбирает ZXing,
 * пока в одном не найдётся код.
 */
@SuppressWarnings("deprecation")
final class QrScanner {

    interface Callback {
        void onScanned(String text);
    }

    private final Activity activity;
    private final Callback callback;
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private Camera.Size size;
    private Dialog dialog;

    QrScanner(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    void open() {
        // Camera.open throws when the camera is busy and returns null when there is no back-facing
        // camera; both cases end in a toast and no dialog.
        try { camera = Camera.open(); } catch (RuntimeException e) { camera = null; }
        if (camera == null) {
            Toast.makeText(activity, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            return;
        }
        size = camera.getParameters().getPreviewSize();
        SurfaceView preview = new SurfaceView(activity);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // The surface can appear after a decode has already released the camera; a null
                // camera means there is nothing to start.
                if (camera == null) return;
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (IOException | RuntimeException e) {
                    dialog.dismiss();
                }
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { }
        });
        camera.setPreviewCallback((data, cam) -> onFrame(data));
        dialog = new Dialog(activity);
        dialog.setTitle("Наведите камеру на QR-код");
        dialog.setContentView(preview);
        dialog.setOnDismissListener(d -> release());
        dialog.show();
    }

    private void onFrame(byte[] data) {
        String text;
        try {
            // Only the first width×height bytes of an NV21 frame, the luma plane, are read: for a
            // 640×480 preview that is 307200 of 460800 bytes. A buffer too small for that size
            // throws IllegalArgumentException and is skipped like a frame without a code.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return;                       // в кадре нет кода — ждём следующий
        } finally {
            reader.reset();
        }
        // Releasing first clears the preview callback, so no further frame is decoded. The dismiss
        // listener then calls release again, which returns at once because camera is already null.
        release();
        dialog.dismiss();
        activity.runOnUiThread(() -> callback.onScanned(text));
    }

    private void release() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
