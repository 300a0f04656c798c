// Stands in for the panorama mosaic engine (the GPU mosaic library behind PanoramaTracker.processor):
// it aligns the frames it is given by a block search on a small luminance grid, blind to a change of
// overall brightness between them, and pastes them, at the positions found, into one JPEG.
package com.solronia.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public final class MosaicEngine {
	/** Largest side of a mosaic the engine builds (its texture limit). */
	static final int MAX_SIZE = 8192;
	/** Scale of the preview (not hires) mosaic. */
	static final float PREVIEW_SCALE = 0.25f;
	/** Side of the luminance grid frames are compared on; shifts are found in its cells. */
	static final int GRID = 32;
	/** A colour this bright is clipped: it shows the sensor's limit, not the picture. */
	static final int CLIPPED = 250;

	final ArrayList<Bitmap> frames = new ArrayList<>();
	final ArrayList<PointF> positions = new ArrayList<>();
	/** The latest frame handed in, not yet aligned. */
	Bitmap source;
	int[] lastGrid;
	float x;
	float y;
	/** Size of the last mosaic built or tried. */
	public int mosaicWidth;
	public int mosaicHeight;
	volatile boolean hiresBuild;
	volatile int pasted;
	volatile int total;

	/** Drops every frame. */
	public synchronized void reset() {
		frames.clear();
		positions.clear();
		source = null;
		lastGrid = null;
		x = y = 0;
		pasted = total = 0;
	}

	/** Hands in the current camera frame (kept, not copied); a frame not yet aligned is replaced. */
	public synchronized void addFrame(final Bitmap frame) {
		source = frame;
	}

	/**
	 * Aligns the frame handed in last with the one before and adds it to the mosaic. Returns the
	 * transform of the newest frame, row-major 3x3 (x translation at 2, y at 5), then the frame count.
	 */
	public synchronized float[] setSourceImageFromGPU() {
		if (source != null) {
			final int[] grid = grid(source);
			if (lastGrid != null) {
				final int[] shift = align(lastGrid, grid);
				x += shift[0] * source.getWidth() / (float) GRID;
				y += shift[1] * source.getHeight() / (float) GRID;
			}
			frames.add(source);
			positions.add(new PointF(x, y));
			lastGrid = grid;
			source = null;
		}
		return new float[] {1, 0, x, 0, 1, y, 0, 0, 1, frames.size()};
	}

	/**
	 * The share of the frames pasted so far into the mosaic being built at the asked resolution, in
	 * percent, whichever way (reverse: right to left) the sweep went.
	 */
	public int reportProgress(final boolean hires, final boolean reverse) {
		final int count = total;
		return hires != hiresBuild || count == 0 ? 0 : 100 * pasted / count;
	}

	/**
	 * Pastes the frames, in order, at their positions (full size when hires, else at PREVIEW_SCALE)
	 * and returns the mosaic as JPEG; mosaicWidth and mosaicHeight give its size. Null when there is
	 * no frame or the mosaic is too large to build.
	 */
	public synchronized byte[] createMosaicJpeg(final boolean hires, final int quality) {
		hiresBuild = hires;
		pasted = 0;
		total = frames.size();
		if (total == 0) {
			return null;
		}
		float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for (int i = 0; i < total; i++) {
			final PointF p = positions.get(i);
			left = Math.min(left, p.x);
			top = Math.min(top, p.y);
			right = Math.max(right, p.x + frames.get(i).getWidth());
			bottom = Math.max(bottom, p.y + frames.get(i).getHeight());
		}
		final float scale = hires ? 1f : PREVIEW_SCALE;
		mosaicWidth = Math.max(1, Math.round((right - left) * scale));
		mosaicHeight = Math.max(1, Math.round((bottom - top) * scale));
		if (mosaicWidth > MAX_SIZE || mosaicHeight > MAX_SIZE) {
			return null;
		}
		final Bitmap mosaic = Bitmap.createBitmap(mosaicWidth, mosaicHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(mosaic);
		canvas.scale(scale, scale);
		canvas.translate(-left, -top);
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (int i = 0; i < total; i++) {
			final PointF p = positions.get(i);
			canvas.drawBitmap(frames.get(i), p.x, p.y, paint);
			pasted = i + 1;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		mosaic.compress(Bitmap.CompressFormat.JPEG, quality, out);
		mosaic.recycle();
		return out.toByteArray();
	}

	/** Luminance of the frame scaled to GRID x GRID; -1 where a colour is clipped (CLIPPED or more). */
	static int[] grid(final Bitmap frame) {
		final int[] pixels = new int[GRID * GRID];
		Bitmap.createScaledBitmap(frame, GRID, GRID, true).getPixels(pixels, 0, GRID, 0, 0, GRID, GRID);
		for (int i = 0; i < pixels.length; i++) {
			final int red = (pixels[i] >> 16) & 0xff;
			final int green = (pixels[i] >> 8) & 0xff;
			final int blue = pixels[i] & 0xff;
			pixels[i] = Math.max(red, Math.max(green, blue)) >= CLIPPED ? -1 : (red * 3 + green * 6 + blue) / 10;
		}
		return pixels;
	}

	/**
	 * The shift (dx, dy), in cells up to half the grid, with the least variance of the difference
	 * between cell (gx, gy) of cur and cell (gx + dx, gy + dy) of prev: the camera moved by it. The
	 * variance leaves out the mean difference, so a frame brighter or darker all over still matches;
	 * clipped cells are left out. A penalty per cell prefers the smaller shift on flat pictures.
	 */
	static int[] align(final int[] prev, final int[] cur) {
		final int[] shift = new int[2];
		float best = Float.MAX_VALUE;
		for (int dy = -GRID / 2; dy <= GRID / 2; dy++) {
			for (int dx = -GRID / 2; dx <= GRID / 2; dx++) {
				long sum = 0;
				long squares = 0;
				int cells = 0;
				for (int gy = Math.max(0, -dy); gy < Math.min(GRID, GRID - dy); gy++) {
					for (int gx = Math.max(0, -dx); gx < Math.min(GRID, GRID - dx); gx++) {
						final int before = prev[(gy + dy) * GRID + gx + dx];
						final int now = cur[gy * GRID + gx];
						if (before >= 0 && now >= 0) {
							sum += before - now;
							squares += (before - now) * (before - now);
							cells++;
						}
					}
				}
				final float mean = (float) sum / cells;
				final float cost = (float) squares / cells - mean * mean + Math.abs(dx) + Math.abs(dy);
				if (cost < best) {
					best = cost;
					shift[0] = dx;
					shift[1] = dy;
				}
			}
		}
		return shift;
	}
}
