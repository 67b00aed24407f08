/*
 * Scans a code from the live camera. onCreate registers for the surface, and surfaceCreated opens
 * the camera and starts the preview with this activity as the frame callback. Each frame goes to
 * onPreviewFrame for decoding, and surfaceDestroyed releases the camera. The first decoded frame
 * ends the activity with its text; the back button or a camera failure ends it without setting a
 * result.
 */
package me.welvelor.cos.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import me.welvelor.cos.R;
import me.welvelor.cos.widget.TitleBar;
import me.welvelor.support.utils.LogUtil;

/**
 * Decodes the camera preview frames and answers RESULT_OK with the code's text under "result".
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {
    private static final String TAG = CaptureActivity.class.getSimpleName();

    /**
     * One reader is reused for every frame and reset after each attempt in the finally block.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((TitleBar) findViewById(R.id.title_bar)).setBack(new TitleBar.BackListener() {
            @Override
            public void click() {
                finish();
            }
        });
        ((SurfaceView) findViewById(R.id.sv_capture)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            // This turns only the on-screen preview, not the frame bytes passed to onPreviewFrame.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            LogUtil.e(TAG, "Open camera fail: " + e.getMessage());
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // Clearing the callback before stopPreview and release keeps late frames from reaching
            // a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Reads the whole unrotated frame as a luminance plane of width by height; for example,
        // 1280 by 720 takes the first 921600 bytes of data.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Dropping the callback first stops later frames from being decoded again while finish
            // is pending.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
        } catch (NotFoundException e) {
            // No code in this frame: wait for the next one.
        } finally {
            mReader.reset();
        }
    }
}
