/*
 * Lets the user tune an HDR merge of two exposures before it is saved. onCreate reads the
 * parameters, paths and content URIs from the launching intent, orders the two paths, loads the
 * native libraries and starts a preview run. decodeHdrBitmap builds the preview by scaling both
 * frames so their short side equals maxSize. It passes them to the native merge and turns the NV21
 * output into a bitmap through an in-memory JPEG. The seek bar, checkbox, touch and drag handlers
 * change the shared parameter fields and start new HdrTask runs. Apply sends the current values as
 * string extras to HdrService for the full-size merge, cancel may delete the originals, and both
 * then finish.
 */
package com.solronia.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.solronia.snap.b.ActivityUtils;
import com.solronia.snap.exif.ExifReader;
import com.solronia.snap.cn.R;
import com.solronia.snap.filtershow.editors.ImageEditorListener;
import com.solronia.snap.filtershow.editors.SwapButton;
import com.solronia.snap.ui.GestureListener;
import com.solronia.snap.ui.TouchGestureDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

public class HDRActivity extends Activity
        implements OnClickListener, OnTouchListener,
        OnSeekBarChangeListener, ImageEditorListener, GestureListener {

    SeekBar seekBar;
    CheckBox scaleCheck;
    ImageView applyButton;
    ImageView cancelButton;
    Bitmap resultBitmap;
    ImageView reviewPic;
    int orientation = 0;
    int jpegR = 0;
    /**
     * Target length of the preview's short side; onCreate replaces it with the shorter display
     * dimension.
     */
    private int maxSize = 720;
    /**
     * Defaults, replaced from the intent in onCreate when parsing succeeds. The seek bar maps its
     * 0–100 progress onto these ranges: contrast 0–400, global contrast 0–100, saturation 0–768,
     * threshold 50–270 and scale 1–256, where 0 means scale is off.
     */
    int saturation = 3 * 64;
    int contrast = 10 * 4;
    int globalContrast = 10;
    int scale = 0;
    int threshold = 3 * 64;
    private boolean processing = false;
    private String underPath;
    private String overPath;
    /**
     * Scaled copies kept across preview runs so each source file is decoded once; over is always
     * scaled to under's exact size.
     */
    private Bitmap underBitmap;
    private Bitmap overBitmap;
    private Uri underUri;
    private Uri overUri;
    /**
     * Set by apply and cancel; handlers that check it start no further preview runs once it is
     * true.
     */
    private boolean finished = false;
    /**
     * 0 shows the merged preview, 1 shows the under frame alone and 2 shows the over frame alone;
     * decodeHdrBitmap returns early for 1 and 2.
     */
    private int previewMode = 0;
    private TextView underView;
    private TextView overView;
    int maxOffsetX;
    int minOffsetX;
    int maxOffsetY;
    int minOffsetY;
    int offsetY = 0;
    int offsetX = 0;
    private TouchGestureDetector touchDetector;
    private static int cores;
    SwapButton swapButton;
    /**
     * Id of the popup item whose parameter the seek bar currently edits; onCreate starts it at
     * contrast.
     */
    int selectedParam;
    int displayWidth;
    int displayHeight;
    /**
     * Cleared only when the intent's keep extra is exactly off.
     */
    private boolean keepOriginals = true;
    private boolean pending = false;
    private int jpegQuality = 95;

    /**
     * Below API 11 this sets the non-public inNativeAlloc flag through reflection; on later levels
     * it does nothing. A reflection failure is only logged, and decoding then goes ahead with the
     * options unchanged.
     */
    private static void enableNativeAlloc(Options bitmapOptions) {
        if (Build.VERSION.SDK_INT < 11) {
            try {
                Field field = bitmapOptions.getClass().getDeclaredField("inNativeAlloc");
                field.setAccessible(true);
                field.setBoolean(bitmapOptions, true);
            } catch (SecurityException e) {
                Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
            } catch (NoSuchFieldException e) {
                Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
            }
        }

    }

    /**
     * Decodes at full resolution in ARGB_8888 with no density scaling or dithering, and returns
     * whatever BitmapFactory returns, which is null when the file cannot be decoded.
     */
    public static Bitmap decodeFile(String filename) {
        Options bitmapOptions = new Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inScaled = false;
        bitmapOptions.inDither = false;
        enableNativeAlloc(bitmapOptions);
        return BitmapFactory.decodeFile(filename, bitmapOptions);
    }

    /**
     * cpudetect is loaded before nativeCores and nativeHasNEON are called, and the NEON result
     * chooses which of the two HDR library builds is loaded. Both onCreate and HdrService call
     * this.
     */
    public static void loadNativeLibraries() {
        System.loadLibrary("cpudetect");
        cores = PhotoModule.nativeCores();
        System.loadLibrary("jni_filtershow_filters");
        if (PhotoModule.nativeHasNEON())
            System.loadLibrary("dzhdr-neon");
        else
            System.loadLibrary("dzhdr");
    }

    /**
     * Returns null if either source file fails to decode.
     */
    final Bitmap decodeHdrBitmap() {
        Options bitmapOptions = new Options();
        bitmapOptions.inSampleSize = 1;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inScaled = false;
        bitmapOptions.inDither = false;
        int fwidth = 0;
        int fheight = 0;
        if (underBitmap == null) {
            // This bounds-only pass reads the under file's size without allocating pixels.
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(underPath, bitmapOptions);
            int owidth = bitmapOptions.outWidth;
            int oheight = bitmapOptions.outHeight;
            // The short side becomes maxSize and the long side is scaled in proportion. Because &
            // binds after /, the long side is then rounded down to a multiple of 4. For a
            // 2592x1456 file with maxSize 720, 2592*720/1456 = 1281, which is masked to 1280,
            // giving 1280x720.
            if (owidth > oheight) {
                fwidth = owidth * maxSize / oheight & ~3;
                fheight = maxSize;
            } else {
                fheight = oheight * maxSize / owidth & ~3;
                fwidth = maxSize;
            }
            int reqHeight = fheight;
            int reqWidth = fwidth;
            // Raw height and width of image
            int height = bitmapOptions.outHeight;
            int width = bitmapOptions.outWidth;

            // Each ratio is rounded rather than floored, and the smaller one is used. For
            // 2592x1456 targeting 1280x720, both ratios round to 2, so the file decodes at about
            // 1296x728 before the exact scaling below.
            int inSampleSize = 1;
            if (height > reqHeight || width > reqWidth) {

                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);

                // Choose the smallest ratio as inSampleSize value.
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }
            bitmapOptions.inSampleSize = inSampleSize;
            bitmapOptions.inJustDecodeBounds = false;
            enableNativeAlloc(bitmapOptions);
            Log.i("HDRActivity", "decodeFile:" + bitmapOptions.inSampleSize + ","
                    + bitmapOptions.outWidth + "," + bitmapOptions.outHeight + "," + fwidth + "," + fheight);
            Bitmap newUnscaledUnder = BitmapFactory.decodeFile(underPath, bitmapOptions);
            if (newUnscaledUnder == null)
                return null;
            // The sampled image is drawn with filtering into a bitmap of exactly fwidth x fheight,
            // and the sampled copy is recycled at once.
            underBitmap = Bitmap.createBitmap(fwidth, fheight, newUnscaledUnder.getConfig());
            final Paint paint = new Paint();
            paint.setFilterBitmap(true);
            final Canvas canvas = new Canvas(underBitmap);
            canvas.drawBitmap(newUnscaledUnder,
                    new Rect(0, 0, newUnscaledUnder.getWidth(), newUnscaledUnder.getHeight()),
                    new Rect(0, 0, fwidth, fheight), paint);
            newUnscaledUnder.recycle();
        }
        if (previewMode == 1)
            return underBitmap;
        // From here the under bitmap's size governs both frames, whether under was just built or
        // cached.
        fwidth = underBitmap.getWidth();
        fheight = underBitmap.getHeight();
        if (overBitmap == null) {
            // This reuses bitmapOptions. It holds the sample size computed above in this call, or
            // 1 when under was cached by an earlier call, such as a previewMode 1 run. In both
            // cases the result is scaled to under's size.
            Bitmap newUnscaledOver = BitmapFactory.decodeFile(overPath, bitmapOptions);
            if (newUnscaledOver == null)
                return null;
            overBitmap = Bitmap.createBitmap(fwidth, fheight, newUnscaledOver.getConfig());
            final Paint paint = new Paint();
            paint.setFilterBitmap(true);
            final Canvas canvas = new Canvas(overBitmap);
            canvas.drawBitmap(newUnscaledOver,
                    new Rect(0, 0, newUnscaledOver.getWidth(), newUnscaledOver.getHeight()),
                    new Rect(0, 0, fwidth, fheight), paint);
            newUnscaledOver.recycle();
        }
        if (previewMode == 2)
            return overBitmap;

        Log.i("HDRActivity", "Frame 0:" + fwidth + "," + fheight + "," + underBitmap.getConfig());
        // nativeHDR receives no bitmaps, only the output buffer and the parameters, so both frames
        // are loaded into native slots 0 and 1 first.
        PhotoModule.nativeBitmaptoFrame(underBitmap, fwidth, fheight, 0);
        Log.i("HDRActivity", "Frame 1:" + fwidth + "," + fheight);
        PhotoModule.nativeBitmaptoFrame(overBitmap, fwidth, fheight, 1);

        // NV21 size is a full-resolution luma plane plus a half-size interleaved chroma plane; at
        // 1280x720 that is 921600 + 460800 = 1382400 bytes.
        byte[] yuvData = new byte[fwidth * fheight + fwidth * fheight / 2];
        Log.i("HDRActivity", "HDR Process:" + fwidth + "," + fheight + "," + scale);
        PhotoModule.nativeHDR(yuvData, contrast, PhotoModule.coreCount, saturation,
                globalContrast, scale, threshold);

        Log.i("HDRActivity", "DecodeYUV:" + fwidth + "," + fheight);
        ByteArrayOutputStream jpegOutStream = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(yuvData, ImageFormat.NV21, fwidth, fheight, null);
        // The buffer is compressed to JPEG at quality 85 in memory and decoded back, which turns
        // NV21 into a displayable bitmap; jpegQuality is only sent on to HdrService.
        yuvImage.compressToJpeg(new Rect(0, 0, fwidth, fheight), 85, jpegOutStream);

        return BitmapFactory.decodeByteArray(jpegOutStream.toByteArray(),
                0, jpegOutStream.size());
    }

    @Override
    public final void onPreviewStart() {

    }

    @Override
    public final void onPreviewStop() {

    }

    @Override
    public final void onPreviewCancel() {

    }

    @Override
    public final void onPopupItemSelected(MenuItem item) {

    }

    @Override
    public final void onPopupDismissed(MenuItem item) {

    }

    @Override
    public final boolean onScroll(float dx, float dy) {
        return false;
    }

    @Override
    public final boolean onDrag(float x, float y, float zoom) {
        // This moves the offsets opposite to the drag delta and clamps each into its min/max
        // range. It then starts a preview run with argument false, where the other handlers pass
        // true.
        offsetY -= (int) y;
        if (offsetY < minOffsetY)
            offsetY = minOffsetY;
        if (offsetY > maxOffsetY)
            offsetY = maxOffsetY;
        offsetX -= (int) x;
        if (offsetX < minOffsetX)
            offsetX = minOffsetX;
        if (offsetX > maxOffsetX)
            offsetX = maxOffsetX;

        new HdrTask(this).execute(false);
        return true;
    }

    @Override
    public final boolean onScaleBegin(float focusX, float focusY, float scale) {
        return false;
    }

    @Override
    public final boolean onDown(float x, float y) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        return false;
    }

    @Override
    public final void onZoom(float scale) {
    }

    @Override
    public final boolean onShowPress(float x, float y) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly. A dialog offers save-and-exit or exit, each handled by a
        // separate listener object that receives this activity.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set message and title
        alertDialogBuilder.setMessage(R.string.unsaved)
                .setTitle(R.string.save_before_exit);

        alertDialogBuilder
                .setPositiveButton(R.string.save_and_exit, new SaveAndExitListener(this, this));
        alertDialogBuilder.setNegativeButton(R.string.exit, new ExitListener(this, this));

        alertDialogBuilder.show();
    }

    @Override
    public void onClick(View v) {
        if (v == scaleCheck) {
            // The seek bar is disabled only while it edits scale and the box is unchecked.
            // Checking the box derives scale from the current progress with the same formula as
            // onProgressChanged, so progress 50 gives 50*255/100+1 = 128; unchecking sets scale to
            // 0.
            seekBar.setEnabled(selectedParam != R.id.hdr_scale || scaleCheck.isChecked());
            if (scaleCheck.isChecked())
                scale = seekBar.getProgress() * 255 / 100 + 1;
            else
                scale = 0;
            if (!finished)
                new HdrTask(this).execute(true);
        }
        if (v == applyButton) {

            finished = true;

            // Every value goes out as a string because HdrService parses it back. "keep" is sent
            // as "true"/"false", which the service reads with Boolean.parseBoolean.
            Intent i = new Intent(this, HdrService.class);

            i.putExtra("underpath", underPath);
            i.putExtra("overpath", overPath);
            i.putExtra("contrast", Integer.toString(contrast));
            i.putExtra("gcontrast", Integer.toString(globalContrast));
            i.putExtra("saturation", Integer.toString(saturation));
            i.putExtra("keep", Boolean.toString(keepOriginals));
            // URIs are sent only when known. The service treats a missing one as unknown and then
            // keeps both originals.
            if (underUri != null)
                i.putExtra("uri1", underUri.toString());
            if (overUri != null)
                i.putExtra("uri2", overUri.toString());
            i.putExtra("orient", Integer.toString(orientation));
            i.putExtra("jpegq", Integer.toString(jpegQuality));
            i.putExtra("jpegr", Integer.toString(jpegR));
            i.putExtra("scale", Integer.toString(scale));
            i.putExtra("threshold", Integer.toString(threshold));

            startService(i);

            finish();
        }
        if (v == cancelButton) {

            finished = true;
            synchronized (HDRActivity.class) {
            // Originals are removed only when keeping is off and both URIs are known, and the
            // class lock is held through the deletes and finish().
            if (!keepOriginals && underUri != null && overUri != null) {
                StorageUtils.deleteImage(this, underUri);
                StorageUtils.deleteImage(this, overUri);
            }
            finish();
        }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        ActivityUtils.setup(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(bundle);

        Intent i = getIntent();
        setContentView(R.layout.hdr_editor);
        swapButton = (SwapButton) findViewById(R.id.applyEffect);
        swapButton.setText(getString(R.string.pref_camera_hdr_contrast_title));
        selectedParam = R.id.hdr_contrast;

        final PopupMenu menu = new PopupMenu(this, swapButton);
        menu.getMenuInflater().inflate(R.menu.hdr_popup, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupItemListener(this));
        swapButton.setOnClickListener(new ApplyClickListener(this, menu));
        swapButton.setListener(this);

        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        displayWidth = d.getWidth();
        displayHeight = d.getHeight();

        getActionBar().hide();


        // The preview's short side matches the display's short side, so a 1080x1920 screen gives
        // maxSize 1080.
        if (displayWidth < displayHeight)
            maxSize = displayWidth;
        else
            maxSize = displayHeight;
        // Integer.parseInt throws NumberFormatException on null as well as on bad text. The first
        // missing or bad value therefore stops parsing, and that field and the later ones keep
        // their defaults. orient, scale and threshold are not read here.
        try {
            contrast = Integer.parseInt(i.getExtras().getString("contrast"));
            globalContrast = Integer.parseInt(i.getExtras().getString("gcontrast"));
            saturation = Integer.parseInt(i.getExtras().getString("saturation"));
            jpegQuality = Integer.parseInt(i.getExtras().getString("jpegq"));
        } catch (NumberFormatException e) {
            Log.i("HDRActivity", "Using Default Parameters");
        }

        // Only the exact string off clears keepOriginals; null or any other value keeps the
        // originals.
        String keep = i.getExtras().getString("keep");
        if ("off".equals(keep))
            keepOriginals = false;
        else
            keepOriginals = true;

        applyButton = (ImageView) findViewById(R.id.applyFilter);
        applyButton.setOnClickListener(this);
        cancelButton = (ImageView) findViewById(R.id.cancelFilter);
        cancelButton.setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.primarySeekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // This is the inverse of the contrast mapping in onProgressChanged, so the default 40 puts
        // the bar at 100*40/400 = 10. Integer division can lose a little on the round trip: 45
        // becomes progress 11, which maps back to 44.
        seekBar.setProgress(100 * (contrast - 0) / 400);
        underView = (TextView) findViewById(R.id.ShowUnder);
        overView = (TextView) findViewById(R.id.ShowOver);
        underView.setOnTouchListener(this);
        overView.setOnTouchListener(this);

        scaleCheck = (CheckBox) findViewById(R.id.scale_enable);
        scaleCheck.setOnClickListener(this);
        scaleCheck.setChecked(false);
        reviewPic = (ImageView) findViewById(R.id.review_pic);
        reviewPic.setOnTouchListener(this);


        underPath = i.getExtras().getString("underpath");
        overPath = i.getExtras().getString("overpath");
        // This puts the path that sorts first into underPath. HdrService sorts the other way but
        // uses its overPath as frame 0, so the same file becomes frame 0 in both.
        if (underPath.compareTo(overPath) > 0) {
            String tempstring = underPath;
            underPath = overPath;
            overPath = tempstring;
        }

        touchDetector = new TouchGestureDetector(this, this);
        // A missing path is retried with .jpeg in place of .jpg. Only overPath is checked a second
        // time, and finish() there does not return from onCreate, so the rest of the method still
        // runs.
        if (!(new File(underPath)).exists()) {
            underPath = underPath.replace(".jpg", ".jpeg");
        }
        if (!(new File(overPath)).exists()) {
            overPath = overPath.replace(".jpg", ".jpeg");
            if (!(new File(overPath)).exists()) {
                finish();
            }
        }

        ExifReader exifHelper = null;
        // If the constructor succeeds but readExif throws, the reader is still queried, and a
        // missing tag becomes 0.
        try {
            exifHelper = new ExifReader();
            exifHelper.readExif(underPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Integer exif = 0;
        if (exifHelper != null) {
            Log.i("HDRActivity", "Exif:" + exifHelper);
            exif = exifHelper.getTagIntValue(ExifReader.TAG_ORIENTATION);
            if (exif == null)
                exif = 0;
        }
        // Only the 90 and 270 degree tags change orientation; any other value, 180 included,
        // leaves it at 0. The value goes to HdrService as orient.
        if (exif == ExifInterface.ORIENTATION_ROTATE_90)
            orientation = 90;
        if (exif == ExifInterface.ORIENTATION_ROTATE_270)
            orientation = 270;
        String uriString = i.getExtras().getString("uri1");
        if (uriString != null)
            underUri = Uri.parse(uriString);
        uriString = i.getExtras().getString("uri2");
        if (uriString != null)
            overUri = Uri.parse(uriString);
        Log.i("HDRActivity", "Create:" + underPath + "," + orientation + "," + exif + "," + overPath);
        loadNativeLibraries();

        // The first preview run starts only after the native libraries are loaded.
        if (!finished)
            new HdrTask(this).execute(true);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This changes only the field of the selected parameter and starts no preview;
        // onStopTrackingTouch recomputes the preview when the user lets go. For example, threshold
        // maps progress 50 to 50 + 50*220/100 = 160.
        if (selectedParam == R.id.hdr_contrast)
            contrast = 0 + progress * (400 - 0) / 100;
        if (selectedParam == R.id.hdr_globalcontrast)
            globalContrast = 0 + progress * (100 - 0) / 100;

        if (selectedParam == R.id.hdr_saturation)
            saturation = 0 + progress * (768 - 0) / 100;
        if (selectedParam == R.id.hdr_scale && scaleCheck.isChecked())
            scale = progress * 255 / 100 + 1;
        if (selectedParam == R.id.hdr_threshold)
            threshold = 50 + progress * (270 - 50) / 100;

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!finished)
            new HdrTask(this).execute(true);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Holding the under or over label shows that frame alone, and lifting or cancelling
        // returns to the merged view. Every event starts a new preview run, each move included;
        // single-frame runs return the cached bitmaps without the native merge.
        final int action = event.getAction();
        if (v == underView) {
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                previewMode = 1;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                previewMode = 0;
            if (!finished) {
                new HdrTask(this).execute(true);
            }
            return true;
        }
        if (v == overView) {
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                previewMode = 2;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                previewMode = 0;
            if (!finished) {
                new HdrTask(this).execute(true);
            }
            return true;
        }
        if (v == reviewPic) {
            // Touches on the preview image go to the gesture detector, which was built with this
            // activity as its listener.
            touchDetector.onTouchEvent(event);
            return true;
        }
        return false;
    }
}
