/*
 * Opens the camera on each resume and releases it on each pause, and passes every preview frame to
 * a QR reader. The first frame that decodes sets the result and ends the screen. Frames without a
 * code are skipped until one decodes or the user leaves.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Reads camera preview frames and decodes a stop's QR code. The code's text is the stop id,
 * returned with RESULT_OK as the extra "StopId"; leaving the screen cancels.
 */
public class QRCode extends Activity implements Camera.PreviewCallback {

    private Camera camera;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so any exit before a code is read returns a cancel, including Back and a
        // camera failure.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            // An off-screen texture takes the preview, so frames still reach onPreviewFrame
            // although nothing is drawn.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Camera.open returns null on a device without a back-facing camera; the
            // NullPointerException that follows is a RuntimeException and also ends here.
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before release so no frame arrives for a released camera,
            // and nulling the field lets a later onPause skip.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The crop is the whole frame; the default NV21 preview starts with a full-size luminance
        // plane, and only that plane is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra("StopId", text));
            finish();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        } finally {
            // The reader keeps state between decodes, so it is reset after every frame, whether a
            // code was found or not.
            reader.reset();
        }
    }
}
