/*
 * Runs a camera preview with a shutter button and saves each captured JPEG to a folder on external
 * storage, recording it in the shared settings from CoreFactory.Prefs(). The camera is opened in
 * onResume and released in onPause. The preview starts once both the camera and the preview
 * surface exist, from whichever of onResume or surfaceCreated comes second. The picture callback
 * names, writes and registers the file, then restarts the preview for the next shot. On back it
 * may hand the current workflow to MainActivity's list handler before the screen closes.
 */
package com.peldavia;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.data.ItemContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The in-app camera: a preview and a shutter. Each shot is saved as MainActivity.takePhoto names
 * its files and added to the files to send. Going back with a workflow already chosen
 * (call_extra_wf "1") sends the shots to it as the main screen does.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Opened in onResume and released in onPause; the shutter and the picture callback both use
     * it.
     */
    private Camera mCamera;
    /**
     * Set only between surfaceCreated and surfaceDestroyed; onResume checks it to decide whether
     * the preview can start at once or must wait for surfaceCreated.
     */
    private SurfaceHolder mHolder;

    private final Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy-HH.mm.ss SSS");
            // The file number is one past the shared counter, so a counter of 2 gives a name
            // ending "_3.jpg". The counter is stored only after the write succeeds, so after a
            // failed write the next shot reuses the same number.
            int number = CoreFactory.Prefs().getNum_takePhoto() + 1;
            // With no default folder the shots go to a "Document Navigator" folder under DCIM;
            // otherwise they go to the default folder, taken relative to the external storage
            // root.
            File folder = CoreFactory.Prefs().getDefaultFolder().isEmpty()
                    ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Document Navigator")
                    : new File(Environment.getExternalStorageDirectory(), CoreFactory.Prefs().getDefaultFolder());
            folder.mkdirs();
            // The name is the capture time down to milliseconds, then "_" and the number, so two
            // shots in the same second still get different names.
            File file = new File(folder, sdf.format(new Date()) + "_" + number + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(data);
                out.close();
                // The path is added to the files to send only after the whole image has been
                // written, so a failed write leaves no entry.
                CoreFactory.Prefs().setTakeFiles(file.getPath());
                CoreFactory.Prefs().setNum_takePhoto(number);
                Log.d("DocumentNavigatorMobile", "CameraActivity >> Pic saved: " + file);
            } catch (IOException e) {
                Log.d("Error", "CameraActivity >> Catched Exception: " + e.getMessage());
            }
            // Taking a picture stops the preview, so it is restarted here whether or not the save
            // worked; otherwise the next shutter press would have no live preview.
            mCamera.startPreview();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
        findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCamera.takePicture(null, null, mPicture);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the first back-facing camera; it must be released in onPause, or other apps cannot
        // open it.
        mCamera = Camera.open();
        // If the surface outlived the pause, surfaceCreated will not fire again, so the preview
        // has to be started here.
        if (mHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCamera.release();
    }

    @Override
    public void onBackPressed() {
        // Passes on the workflow only when one was chosen before the camera opened and at least
        // one file is waiting. The item is built from the current workflow's id and name and goes
        // to the main screen reached through its static context.
        if ("1".equals(getIntent().getStringExtra("call_extra_wf")) && !CoreFactory.Prefs().getTakesfile().isEmpty()) {
            ((MainActivity) MainActivity.mainActivityContext).onListFragmentInteraction(
                    new ItemContent.Item(String.valueOf(CoreFactory.Funcs().getWorkflow().getId()), CoreFactory.Funcs().getWorkflow().getName(), null));
        }
        super.onBackPressed();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d("Error", "CameraActivity >> Preview Catched Exception: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept so that onResume can reattach the preview after a pause.
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }
}
