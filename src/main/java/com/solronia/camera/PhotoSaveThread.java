/*
 * Saves captured frames on a background thread that starts itself in the constructor, fed through
 * a bounded queue. enqueueSave blocks while three requests wait. run takes the head, saves it, and
 * removes it only when done, so a request counts against the limit until it is handled. JPEG
 * requests with a nonzero HDR pass either decode into native buffers and merge into a new image,
 * or are handed with their partner frame to the HDR editor activity. Low light (YUV_420_888, NV16)
 * and plain requests go through saveImage, which inserts the media row and updates the thumbnail.
 */
package com.solronia.camera;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.solronia.snap.cn.R;
import com.solronia.snap.exif.ExifReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

final class PhotoSaveThread extends Thread {
    final PhotoModule photoModule;
    /**
     * Read in run under the monitor: once true, the thread returns when the queue is empty. A
     * thread already waiting there only sees it after a notifyAll on this.
     */
    boolean finished;
    /**
     * Guarded by this. Every add and remove happens in a synchronized block followed by notifyAll,
     * so waiters on both sides check again.
     */
    final ArrayList<SaveRequest> saveQueue;

    public PhotoSaveThread(PhotoModule module) {
        this.photoModule = module;
        this.saveQueue = new ArrayList<>();
        // Started last, after both fields are set.
        this.start();
    }

    /**
     * On success the media entry for saveUri is updated and the thumbnail shows the picture. On
     * failure the entry is removed and handler message 28 is sent, and the request is still
     * dropped from the queue by the caller.
     */
    private void saveImage(byte[] jpegData, Uri saveUri, String title, Location loc, int width, int height,
                           int orientation, int format, int jpegQuality, ExifReader exif) {
        ContentResolver resolver = this.photoModule.mContentResolver;
        if (StorageUtils.insertImage(this.photoModule.activity.getApplicationContext(), resolver, saveUri, title, loc,
                orientation, jpegData, width, height, format, jpegQuality, exif)) {
            FileNameUtils.updateMedia(this.photoModule.activity, saveUri);
            // The thumbnail gets the file path derived from the title.
            this.photoModule.activity.updateThumbnail(false, saveUri, StorageUtils.getFilePath(title));
            return;
        }
        this.photoModule.mHandler.sendEmptyMessage(28);
    }

    public final void enqueueSave(byte[] data, Uri uri, String title, Location loc, int width, int height,
                                  int orientation, int format, int hdrPass) {
        SaveRequest saveRequest;
        // The request is built and queued under one lock. The location is copied, so later changes
        // to the caller's Location do not reach the request.
        synchronized (this) {
            saveRequest = new SaveRequest();
            saveRequest.data = data;
            saveRequest.hdrPass = hdrPass;
            saveRequest.uri = uri;
            saveRequest.title = title;
            saveRequest.location = (loc == null ? null : new Location(loc));
            saveRequest.width = width;
            saveRequest.height = height;
            saveRequest.orientation = orientation;
            saveRequest.format = format;
            // at most three requests wait in the queue
            while (this.saveQueue.size() >= 3) {
                // wait releases the lock so run can remove a request. An interrupt is swallowed
                // and the size is checked again, so enqueueSave returns only once the request is
                // queued.
                try {
                    this.wait();
                } catch (InterruptedException ignored) {

                }
            }
            this.saveQueue.add(saveRequest);
            // Wakes run if it is waiting on an empty queue.
            this.notifyAll();
        }
    }

    @Override
    public final void run() {
        while (true) {
            SaveRequest request;
            synchronized (this) {
                // On an empty queue, notifyAll first wakes any producer, and then the thread
                // either exits if finished or waits. After waking it checks the queue again.
                if (this.saveQueue.isEmpty()) {
                    this.notifyAll();
                    if (this.finished) {
                        return;
                    }
                    try {
                        this.wait();
                    } catch (InterruptedException ignored) {

                    }
                    continue;
                }
                // The head stays in the queue until processing ends, so the limit of three
                // includes the request being saved.
                request = this.saveQueue.get(0);
            }

            // HDR handling applies only to JPEG requests with a nonzero hdrPass. All three
            // stored preferences must parse as integers.
            if (request.hdrPass != 0 && request.format == ImageFormat.JPEG) {

                // A value that does not parse throws NumberFormatException out of run, which ends
                // the thread.
                int hdrContrast = Integer.parseInt(PhotoModule.getPreferenceValue(photoModule, "pref_camera_hdr_contrast_key", R.string.pref_camera_hdr_contrast_default));
                int hdrSaturation = Integer.parseInt(PhotoModule.getPreferenceValue(photoModule, "pref_camera_hdr_saturation_key", R.string.pref_camera_hdr_saturation_default));
                int hdrGContrast = Integer.parseInt(PhotoModule.getPreferenceValue(photoModule, "pref_camera_hdr_globalcontrast_key", R.string.pref_camera_hdr_globalcontrast_default));

                Log.i("CAM_PhotoModule", "HDR Shot" + request.hdrPass + "," + request.width + "x" + request.height);
                String hdrIntermediates = this.photoModule.preferenceGroup.getString("pref_camera_hdr_intermediates_key", "on");

                boolean hdrEditor = this.photoModule.preferenceGroup.isOn("pref_camera_hdr_editor_key", "on");

                // With intermediates kept or the editor on, each HDR frame is first saved as JPEG
                // under a fresh row stamped with the module's imageTimestamp.
                if ("on".equals(hdrIntermediates) || hdrEditor) {

                    this.photoModule.mediaSaver.prepareNewImage(this.photoModule.activity, this.photoModule.imageTimestamp,
                            request.width, request.height, this.photoModule.jpegR, ImageFormat.JPEG);
                    Uri frameUri = this.photoModule.mediaSaver.getUri();
                    String frameTitle = this.photoModule.mediaSaver.getTitle();
                    this.saveImage(request.data, frameUri, frameTitle, request.location, request.width,
                            request.height, request.orientation, ImageFormat.JPEG, photoModule.jpegQuality,
                            null);
                    // In editor mode the first pass only prepares buffers and records its uri and
                    // path before leaving the queue. The second pass launches HDRActivity with
                    // both frames' paths and uris, plus contrast, saturation and JPEG settings as
                    // strings.
                    if (hdrEditor) {
                        boolean startEditor = true;
                        if (request.hdrPass == 1) {
                            PhotoModule.prepareHdrBuffers(this.photoModule);
                            this.photoModule.underUri = frameUri;
                            this.photoModule.underPath = StorageUtils.getFilePath(frameTitle);
                            startEditor = false;
                        }

                        if (!startEditor) {
                            synchronized (this)
                            {
                                this.saveQueue.remove(0);
                                this.notifyAll();
                            }
                            continue;
                        }

                        Intent hdr = new Intent(photoModule.activity, HDRActivity.class);
                        hdr.putExtra("underpath", photoModule.underPath);
                        hdr.putExtra("overpath", StorageUtils.getFilePath(frameTitle));
                        hdr.putExtra("contrast", Integer.toString(hdrContrast));
                        hdr.putExtra("gcontrast", Integer.toString(hdrGContrast));
                        hdr.putExtra("saturation", Integer.toString(hdrSaturation));
                        hdr.putExtra("keep", hdrIntermediates);
                        hdr.putExtra("uri1", photoModule.underUri.toString());
                        hdr.putExtra("uri2", frameUri.toString());
                        hdr.putExtra("orient", Integer.toString(request.orientation));
                        hdr.putExtra("jpegq", Integer.toString(photoModule.jpegQuality));
                        hdr.putExtra("jpegr", Integer.toString(photoModule.jpegR));
                        synchronized (this)
                        {
                            // The request leaves the queue before startActivity, so a blocked
                            // enqueueSave can go on.
                            this.saveQueue.remove(0);
                            this.notifyAll();
                        }
                        Log.i("CAM_PhotoModule", "startActivity");
                        hdr.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        photoModule.activity.startActivity(hdr);
                        continue;
                    }
                }
                // The native merge is reached whenever the editor is off, whether or not the frame
                // was also saved above.
                Bitmap bm = null;
                int pixels = request.height * request.width;
                // yuvSize is 1.5 bytes per pixel: 4000x3000 gives 12,000,000 + 6,000,000 =
                // 18,000,000 bytes.
                int yuvSize = pixels + request.height * request.width / 2;
                Log.i("CAM_PhotoModule", "Create bitmap");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Below API 11 the inNativeAlloc field is set by reflection. Any failure is only
                // logged, and decoding goes on without it.
                if (Build.VERSION.SDK_INT < 11)
                {
                    Class optionsClass = options.getClass();
                    try {
                        Field nativeAllocField = optionsClass.getDeclaredField("inNativeAlloc");
                        nativeAllocField.setAccessible(true);
                        nativeAllocField.setBoolean(options, Boolean.TRUE);
                    } catch (SecurityException e) {
                        Log.i("CAM_PhotoModule", "inNativeAlloc failed:" + e.getMessage());
                    } catch (NoSuchFieldException e) {
                        Log.i("CAM_PhotoModule", "inNativeAlloc failed:" + e.getMessage());

                    } catch (IllegalArgumentException e) {
                        Log.i("CAM_PhotoModule", "inNativeAlloc failed:" + e.getMessage());

                    } catch (IllegalAccessException e) {
                        Log.i("CAM_PhotoModule", "inNativeAlloc failed:" + e.getMessage());

                    }
                }
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                try {
                    bm = BitmapFactory.decodeByteArray(request.data, 0, request.data.length, options);
                } catch (OutOfMemoryError e) {
                    photoModule.mHandler.sendEmptyMessage(25);
                    // The frame is saved as it is, under a row of its own (HDR frames come
                    // without one).
                    request.hdrPass = 0;
                    this.photoModule.mediaSaver.prepareNewImage(this.photoModule.activity, this.photoModule.imageTimestamp,
                            request.width, request.height, this.photoModule.jpegR, ImageFormat.JPEG);
                    request.uri = this.photoModule.mediaSaver.getUri();
                    request.title = this.photoModule.mediaSaver.getTitle();
                }
                // the second HDR pass still needs the original data for its EXIF, and a frame that
                // could not be decoded is saved as it is
                if (request.hdrPass == 1) {
                    request.data = null;
                }
                // check for empty image
                if (request.hdrPass == 1) {
                    // A decoded first frame fills native slot 0 and its bitmap is freed at once. A
                    // null bitmap leaves the buffers untouched.
                    if(bm != null){
                        PhotoModule.prepareHdrBuffers(this.photoModule);
                        Log.i("CAM_PhotoModule", "Bitmap to YUV");
                        PhotoModule.nativeBitmaptoFrame(bm, request.width, request.height, 0);
                        Log.i("CAM_PhotoModule", "Set Image");
                        bm.recycle();
                        bm = null;
                    }
                }

                if (request.hdrPass == 2) {
                    if(bm != null){
                        Log.i("CAM_PhotoModule", "Second Bitmap to YUV");
                        // The second frame fills slot 1 before the merge.
                        PhotoModule.nativeBitmaptoFrame(bm, request.width, request.height,1);
                        bm.recycle();
                        byte[] result = null;
                        Log.i("CAM_PhotoModule", "HDR Process");

                        // The output buffer is allocated on API 11 and up. If the API is older or
                        // allocation fails, the bytes of the file path for the request's title are
                        // passed to nativeHDR instead.
                        if (Build.VERSION.SDK_INT > 10) {
                            try
                            {
                                result = new byte[yuvSize];
                            } catch (OutOfMemoryError e) {
                                result = null;
                            }

                        }

                        // EXIF is read from the JPEG bytes kept for this pass before they are
                        // cleared, and it goes with the merged image.
                        ByteArrayInputStream exifIS = new ByteArrayInputStream(request.data);
                        ExifReader reuseExif = new ExifReader();
                        try {
                            reuseExif.readFrom(exifIS);
                        } catch (IOException e) {
                            // A read failure is only printed, and the reader is still used.
                            e.printStackTrace();
                        }

                        request.data = null;

                        if (result == null) result = StorageUtils.getFilePath(request.title).getBytes();
                        PhotoModule.nativeHDR(result, hdrContrast, PhotoModule.coreCount, hdrSaturation, hdrGContrast, 0, 192);
                        // The merged image gets a new row stamped with the current time and is
                        // saved as NV21.
                        this.photoModule.mediaSaver.prepareNewImage(this.photoModule.activity, System.currentTimeMillis(), request.width,
                                request.height, this.photoModule.jpegR, ImageFormat.JPEG);
                        Uri mergedUri = this.photoModule.mediaSaver.getUri();
                        this.saveImage(result, mergedUri, this.photoModule.mediaSaver.getTitle(), request.location,
                                request.width, request.height, request.orientation, ImageFormat.NV21,
                                this.photoModule.jpegQuality, reuseExif);
                    }
                }



            }

            // An HDR JPEG request matches none of these branches because its hdrPass is nonzero.
            // The exception is a decode failure that reset hdrPass to 0; that frame is saved below
            // as a plain JPEG.
            if (request.format == ImageFormat.YUV_420_888) {
                // The cast requires cameraProxy to be a Camera2ProxyImpl whenever YUV_420_888 is
                // queued.
                Camera2ProxyImpl proxyCamera2 = (Camera2ProxyImpl) this.photoModule.cameraProxy;
                // The saved bytes come from takeLowLightPhoto; request.data is not used.
                byte[] enhanced = proxyCamera2.takeLowLightPhoto();
                this.saveImage(enhanced, request.uri, request.title, request.location,
                        request.width, request.height, request.orientation, request.format,
                        this.photoModule.jpegQuality, null);
            } else if (request.format == ImageFormat.NV16) {
                // NV16 saves the data held by photoModule, not request.data.
                byte[] jpegData = this.photoModule.getJpegData();
                this.saveImage(jpegData, request.uri, request.title, request.location, request.width,
                        request.height, request.orientation, request.format, this.photoModule.jpegQuality,
                        null);
            } else if (request.hdrPass == 0) {
                this.saveImage(request.data, request.uri, request.title, request.location,
                        request.width, request.height, request.orientation, request.format,
                        this.photoModule.jpegQuality, null);
            }

            synchronized (this)
            {
                // Removal and notifyAll come only after the save, which releases a producer
                // blocked at the limit.
                this.saveQueue.remove(0);
                this.notifyAll();
            }
        }
    }
}
