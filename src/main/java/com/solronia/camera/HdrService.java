/*
 * Runs the full-resolution HDR merge in the background from string extras sent by HDRActivity's
 * apply button. Each intent resets the parameters to their defaults and parses what it can. It
 * then decodes both source files at full size into native frames 0 and 1 and sizes the NV21 output
 * buffer from the last decoded frame. Next it sets up storage from the default preferences, runs
 * the native merge and inserts the result as a new image with EXIF data read from the frame-0
 * file. Only when the insert succeeds does it announce the picture and possibly delete the
 * originals.
 */
package com.solronia.camera;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solronia.snap.exif.ExifReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HdrService extends IntentService {
    /**
     * These fields are reassigned at the start of every intent. IntentService handles intents one
     * at a time on a single worker thread, so two intents never share them at once.
     */
    private Uri underUri;
    private Uri overUri;
    
    // HDR processing parameters, set to their defaults for each intent in onHandleIntent
    private int saturation;
    private int contrast;
    private int globalContrast;
    private int scale;
    private int threshold;
    private int jpegQuality;

    private int orientation;
    private int jpegR = 0;
    private boolean keepOriginals = true;
    
    public HdrService() {
        super("HdrService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        // Loads the native libraries before any native call; the activity does the same in its
        // onCreate.
        HDRActivity.loadNativeLibraries();
        Bundle extras = intent.getExtras();

        String underPath = extras.getString("underpath");
        String overPath = extras.getString("overpath");
        // Boolean.parseBoolean gives true only for the text true, ignoring case, so a missing keep
        // extra allows the originals to be deleted.
        keepOriginals = Boolean.parseBoolean(extras.getString("keep"));
        
        // Order the paths by name; overPath gets the one that sorts first
        if (underPath.compareTo(overPath) <= 0) {
            String tempstring = underPath;
            underPath = overPath;
            overPath = tempstring;
        }

        // A URI this intent does not give is unknown, not the one of an earlier intent.
        String uriString = intent.getExtras().getString("uri1");
        underUri = (uriString != null) ? Uri.parse(uriString) : null;
        uriString = intent.getExtras().getString("uri2");
        overUri = (uriString != null) ? Uri.parse(uriString) : null;
        
        // set defaults for HDR processing. Parsing stops at the first missing or non-numeric value,
        // and the remaining fields keep their defaults.
        saturation = 3 * 64;
        contrast = 10 * 4;
        globalContrast = 10;
        scale = 0;
        threshold = 3 * 64;
        jpegQuality = 95;
        orientation = 0;
        try {
            contrast = Integer.parseInt(intent.getExtras().getString("contrast"));
            globalContrast = Integer.parseInt(intent.getExtras().getString("gcontrast"));
            saturation = Integer.parseInt(intent.getExtras().getString("saturation"));
            jpegQuality = Integer.parseInt(intent.getExtras().getString("jpegq"));
            orientation = Integer.parseInt(intent.getExtras().getString("orient"));
            scale = Integer.parseInt(intent.getExtras().getString("scale"));
            threshold = Integer.parseInt(intent.getExtras().getString("threshold"));
        } catch (NumberFormatException e) {
            Log.i("HdrService", "Using Default Parameters");
        }

        // Frame 0 comes from overPath, the path that sorts first, which matches the frame order of
        // HDRActivity's preview. Each bitmap is recycled right after nativeBitmaptoFrame returns,
        // so only one full-size bitmap is held at a time.
        Bitmap bm = HDRActivity.decodeFile(overPath);
        int underWidth = bm.getWidth();
        int underHeight = bm.getHeight();
        Log.i("HdrService", "HDR Frame 0:" + underWidth + "," + underHeight);
        PhotoModule.nativeBitmaptoFrame(bm, underWidth, underHeight, 0);
        bm.recycle();
        
        bm = HDRActivity.decodeFile(underPath);
        // Only the second file's size is kept, for the buffer and for the saved image.
        underWidth = bm.getWidth();
        underHeight = bm.getHeight();
        Log.i("HdrService", "HDR Frame 1:" + underWidth + "," + underHeight);
        PhotoModule.nativeBitmaptoFrame(bm, underWidth, underHeight, 1);
        bm.recycle();
        
        byte[] yuvByteArray = null;
        // On API levels above 10 the YUV buffer is allocated here
        if (Build.VERSION.SDK_INT > 10) {
            try {
                // NV21 size is w*h*3/2, so a 4000x3000 pair needs 12000000 + 6000000 = 18000000
                // bytes. An OutOfMemoryError is swallowed and leaves the buffer null.
                yuvByteArray = new byte[underWidth * underHeight + underWidth * underHeight / 2];
            } catch (OutOfMemoryError oom) {}            
        }
        try {
            // Stops before any storage work if overPath can no longer be opened; the stream is
            // closed at once.
            new FileInputStream(overPath).close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        ExifReader exifReader = new ExifReader();
        try {
            // A failed EXIF read is only logged; the reader is still passed to insertImage.
            exifReader.readExif(overPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // One timestamp feeds both the file name and the new image record.
        long dateTaken = System.currentTimeMillis();
        
        final Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Storage settings come from the app's default preferences, with the given defaults when a
        // key is absent; initStorage runs before any path is generated.
        String storage = prefs.getString("pref_camera_storage_key", "Default");
        String appendDcim = prefs.getString("pref_append_dcim_key", "on");
        prefs.getString("pref_mediastore_key", "off");
        String saf = prefs.getString("pref_saf_key", "off");
        StorageUtils.initStorage(context, storage, appendDcim, saf);
        String title = FileNameUtils.createName(dateTaken);
        if (yuvByteArray == null) // without a YUV buffer, the file path bytes are passed instead
            yuvByteArray = StorageUtils.generateFilepath(title).getBytes();

        Log.i("HdrService", "HDR Process:" + StorageUtils.generateFilepath(title));
        PhotoModule.nativeHDR(yuvByteArray, contrast, PhotoModule.coreCount, saturation, globalContrast, scale, threshold);
        Log.i("HdrService", "HDR Process Finished:");
        // The new image is recorded with the second frame's width and height. insertImage then
        // receives the NV21 buffer, jpegQuality and orientation as parsed.
        Uri uri = StorageUtils.newImage(this, title, dateTaken, underWidth, underHeight, ImageFormat.JPEG);
        
        // The originals are deleted only after the image is written, keeping is off, and both URIs
        // are known. A write that fails removes the new row.
        if (StorageUtils.insertImage(context, getContentResolver(), uri, title, null, orientation, yuvByteArray, underWidth, underHeight, ImageFormat.NV21, jpegQuality, exifReader)) {
            FileNameUtils.notifyNewPicture(this, uri);
                if (!keepOriginals && underUri != null && overUri != null) {
                    StorageUtils.deleteImage(this, underUri);
                    StorageUtils.deleteImage(this, overUri);
                }
        }
    }
}
