package com.solronia.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solronia.snap.b.ActivityUtils;
import com.solronia.snap.cn.R;
import com.solronia.snap.ui.GLRootView;

/**
 * The launcher activity. It hosts the photo module, or the panorama controller when
 * pref_pasm_key is "1", over the GL preview, and runs the trial countdown on every start.
 */
public class CameraActivity extends Activity {
    /** The activity in front; camera callbacks post to its UI thread. */
    static CameraActivity activity;

    boolean destroyed;
    boolean trialRunning;
    AlertDialog trialDialog;

    boolean shutterMuted;
    boolean animationEnabled = true;

    GLRootView glRootView;
    PreviewRenderer renderer;
    PanoramaPreview preview;
    FrameLayout root;
    ImageView thumbnail;
    Uri thumbnailUri;

    PhotoModule photoModule;
    PanoramaController panorama;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setup(this);
        activity = this;

        root = new FrameLayout(this);
        setContentView(root);
        glRootView = new GLRootView(this);
        renderer = new PreviewRenderer(glRootView);
        glRootView.setRenderer(renderer);
        glRootView.setRenderMode(GLRootView.RENDERMODE_WHEN_DIRTY);
        root.addView(glRootView);

        if ("1".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_pasm_key", "0"))) {
            panorama = new PanoramaController(this);
        } else {
            photoModule = new PhotoModule(this);
        }

        thumbnail = new ImageView(this);
        thumbnail.setVisibility(View.INVISIBLE);
        root.addView(thumbnail, new FrameLayout.LayoutParams(120, 120, Gravity.BOTTOM | Gravity.END));

        trialRunning = true;
        trialDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.trial_dialog_body)
                .setCancelable(false)
                .show();
        new TrialCountDownTimer(new ActivityHolder(this)).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activity = this;
        if (photoModule != null) {
            photoModule.onResume();
        } else {
            panorama.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (photoModule != null) {
            photoModule.onPause();
        } else {
            panorama.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        if (photoModule != null) {
            photoModule.release();
        } else {
            panorama.release();
        }
        super.onDestroy();
    }

    /**
     * Also called with null when the trial ends, to lay the screen out again without the dialog.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null) {
            super.onConfigurationChanged(newConfig);
        }
        root.requestLayout();
    }

    /**
     * Shows the picture saved at path (its row at uri), small, as panorama's showThumbnail shows its
     * mosaic; save threads call it.
     */
    void updateThumbnail(boolean animate, Uri uri, String path) {
        BitmapFactory.Options small = new BitmapFactory.Options();
        small.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, small);
        small.inJustDecodeBounds = false;
        small.inSampleSize = Math.max(1, small.outWidth / thumbnail.getLayoutParams().width);
        Bitmap picture = BitmapFactory.decodeFile(path, small);
        runOnUiThread(() -> thumbnail.setImageBitmap(picture));
        updateThumbnail(animate, uri);
    }

    /** Shows the thumbnail of the picture saved at uri. */
    void updateThumbnail(boolean animate, Uri uri) {
        thumbnailUri = uri;
        runOnUiThread(() -> {
            thumbnail.setVisibility(View.VISIBLE);
            if (animate) {
                thumbnail.setScaleX(0f);
                thumbnail.setScaleY(0f);
                thumbnail.animate().scaleX(1f).scaleY(1f);
            }
        });
    }

    /** A capture has been handed on for saving; the capture animation may stop. */
    void onJpegReady() {
        synchronized (renderer.lock) {
            renderer.glView.requestRender();
        }
    }

    void onImageSaved(boolean animate, Uri uri) {
        updateThumbnail(animate, uri);
    }
}
