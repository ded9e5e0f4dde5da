/*
 * Loads vehicle, trip and car marker images, scales the markers to a square pixel size taken from
 * the map config, and caches the results in static maps. Each public getter builds a file path and
 * a cache key from the config node and the device node, returns a cached entry if there is one,
 * and otherwise loads through the shared AssetsLoader. AssetsLoader resolves skin-colored paths
 * from the current _skinColor and can hand a path to its file-reading parent. The skin setters
 * clear only _bitmap and _draw, so scaled markers in _maps stay until clear() is called.
 */
package com.mivenex.map;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsFile;
import com.mivenex.export.UtilsDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class MapImage {

	static final int map_sacl = 10;
	/**
	 * Default marker side in dp, used when the configured size is zero.
	 */
	static final int width_def = 30;

	/**
	 * Car icon drawables keyed "car_" plus the vehicle color; emptied whenever the skin or skin
	 * color changes.
	 */
	public static Map<String, Drawable> _draw = new TreeMap<String, Drawable>();
	/**
	 * Source bitmaps that the loaders look up only when called with reuse set to true, handing
	 * back a copy of the hit.
	 */
	public static Map<String, Bitmap> _bitmap = new TreeMap<String, Bitmap>();
	/**
	 * Scaled marker bitmaps keyed "map_…", "trip_…" or a bare color; only clear() empties this
	 * map.
	 */
	public static Map<String, Bitmap> _maps = new TreeMap<String, Bitmap>();
	public static String _skinColor = "";
	public static String _skin = "";

	public static void setSkinColor(String s) {
		_skinColor = s;
		_bitmap.clear();
		_draw.clear();
	}

	public static void setSkin(String s) {
		_skin = s;
		_bitmap.clear();
		_draw.clear();
	}

	public static void clear() {
		_draw.clear();
		_bitmap.clear();
		_maps.clear();
	}

	/**
	 * Builds the marker path as config prefix + icon number + "_" + state + ".png": dicon "3" and
	 * devst "2" give prefix + "3_2.png", and with no current device this becomes "1_0". A
	 * non-numeric icon leaves num at 1.
	 */
	public String getImage() {
		TreeNode dev = UtilsField.curdev();

		String icon = "1", state = "0";
		if (dev != null) {
			icon = dev.get("dicon");
			state = dev.get("lloc.devst");
		}
		if (icon.isEmpty() || icon.equals("0"))
			icon = "1";

		int num = 1;
		try {
			num = Integer.parseInt(icon);
		} catch (Exception e) {
		}

		String path = UtilsApp.gsAppCfg().get("widget.map.config.car.image")
				+ num + "_" + state + ".png";
		return path;
	}

	/**
	 * Always uses state 1, so dicon "4" gives file path + "4_1.png" and cache key "map_4_1". The
	 * square side is width in dp when both width and height are non-zero, otherwise 30 dp, so
	 * height only decides which branch runs. A failed load returns null and caches nothing, so the
	 * next call tries again.
	 */
	public static synchronized Bitmap getMapHistory(TreeNode mapcfg,
			TreeNode dev) {

		MyApplication _ctx = MyApplication.getInstance();
		String path = mapcfg.get("widget.map.config.car.image");
		int width = mapcfg.getInt("widget.map.config.size.width");
		int height = mapcfg.getInt("widget.map.config.size.height");

		String icon = dev.get("dicon");
		if (icon.isEmpty() || icon.equals("0"))
			icon = "1";
		String key = icon + "_1";
		String skey = "map_" + key;

		String file = path + key + ".png";

		if (_maps.get(skey) != null)
			return _maps.get(skey);

		int sac = 0;
		if (width != 0 && height != 0) {
			sac = DensityUtil.dip2px(_ctx, width);
		} else {
			sac = DensityUtil.dip2px(_ctx, width_def);
		}

		// reuse is false, so _bitmap is not consulted; scaleBitmap then recycles this loaded
		// original.
		Bitmap bitmap = _loader.getBitmap(file, false);
		if (bitmap != null) {
			bitmap = scaleBitmap(bitmap, sac, sac);
			if (bitmap != null) {
				_maps.put(skey, bitmap);
			}
		}

		return bitmap;
	}

	/**
	 * Sizes the marker like getMapHistory, but keys it on the image name from getDevImg rather
	 * than the raw icon.
	 */
	public static synchronized Bitmap getMapTrack(TreeNode mapcfg, TreeNode dev) {

		MyApplication _ctx = MyApplication.getInstance();
		String key = UtilsField.getDevImg(dev);
		String path = mapcfg.get("widget.map.config.car.image");
		int width = mapcfg.getInt("widget.map.config.size.width");
		int height = mapcfg.getInt("widget.map.config.size.height");

		String skey = "map_" + key;
		String file;
		// With an empty path the cache key is the bare color with no "map_" prefix, so it cannot
		// clash with keyed image names.
		if (!path.isEmpty()) {
			file = path + key + ".png";
		} else {
			// without an image path the vehicle color is both the cache key and the config key
			skey = UtilsField.getVeclColor(dev);
			file = mapcfg.get("widget.map.config.car." + skey);
		}

		if (_maps.get(skey) != null)
			return _maps.get(skey);

		int sac = 0;
		if (width != 0 && height != 0) {
			sac = DensityUtil.dip2px(_ctx, width);
		} else {
			sac = DensityUtil.dip2px(_ctx, width_def);
		}

		Bitmap out, bitmap = _loader.getBitmap(file, false);
		if (bitmap != null) {
			out = scaleBitmap(bitmap, sac, sac);
			if (out != null) {
				_maps.put(skey, out);
			}
		} else {
			// The transparent fallback is returned unscaled and uncached, so a missing image is
			// looked up again on every call.
			out = _loader.getBitmap("images/transparent.png", false);
		}

		return out;
	}

	/**
	 * Trip markers are cached as "trip_" + id and scaled to 1.5 times the configured width: if
	 * dip2px turns 20 dp into 40 px, the side is 60 px. A zero width gives the plain 30 dp
	 * default, without the 1.5 factor.
	 */
	public static synchronized Bitmap getMapTrip(TreeNode mapcfg, TreeNode dev,
			String id) {

		MyApplication _ctx = MyApplication.getInstance();
		UtilsField.getDevImg(dev);
		String file = mapcfg.get("widget.map.config.trip." + id);
		int width = mapcfg.getInt("widget.map.config.size.width");

		String skey = "trip_" + id;

		if (_maps.get(skey) != null)
			return _maps.get(skey);

		int sac = 0;
		if (width == 0)
			sac = DensityUtil.dip2px(_ctx, width_def);
		else
			sac = (int) (DensityUtil.dip2px(_ctx, width) * 1.5f);

		Bitmap bitmap = _loader.getBitmap(file, false);
		if (bitmap != null) {
			bitmap = scaleBitmap(bitmap, sac, sac);
			if (bitmap != null) {
				_maps.put(skey, bitmap);
			}
		}

		return bitmap;
	}

	/**
	 * Wraps the unscaled car icon for the vehicle color in a BitmapDrawable and caches it in
	 * _draw; a failed load returns null and is not cached.
	 */
	public static synchronized Drawable getIconCar(TreeNode mapcfg, TreeNode dev) {

		Drawable map = null;
		Context _ctx = MyApplication.getInstance();
		String key = UtilsField.getVeclColor(dev);
		String file = mapcfg.get("widget.root.caricon." + key);
		String skey = "car_" + key;

		if (_draw.get(skey) != null)
			return _draw.get(skey);

		Bitmap bitmap = _loader.getBitmap(file, false);
		if (bitmap != null) {
			map = new BitmapDrawable(_ctx.getResources(), bitmap);
			_draw.put(skey, map);
		}

		return map;
	}

	/**
	 * Prefixes the relative image path with the directory UtilsFile gives for the current
	 * distribution.
	 */
	private static String getFilePath(String path) {
		return UtilsFile.getPath(Distribute.distribute()) + path;
	}

	/**
	 * Stretches to exactly newWidth x newHeight without keeping the aspect ratio. The origin is
	 * recycled afterwards unless it is itself returned, so callers must drop their reference to it.
	 */
	private static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
		if (origin == null) {
			return null;
		}
		int height = origin.getHeight();
		int width = origin.getWidth();
		// The axes scale separately: a 64x32 origin with target 48x48 gets factors 0.75 and 1.5.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				false);
		if (newBM != origin && !origin.isRecycled()) {
			origin.recycle();
		}
		return newBM;
	}

	/**
	 * Every getter loads through this single instance, so asset lookups and skin-color resolution
	 * share one code path.
	 */
	private static ILoader _loader = new AssetsLoader();

	/**
	 * Main-looper handler given to the out-of-memory alert; any message it receives finishes the
	 * main activity.
	 */
	static Handler h1 = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			MainActivity._mainAct.finish();
		}
	};

	/**
	 * Loader contract: getDrawable wraps whatever getBitmap returns and yields null when that
	 * bitmap is null.
	 */
	abstract static class ILoader {
		abstract Bitmap getBitmap(String path, boolean reuse);

		Drawable getDrawable(String path, boolean reuse) {
			final Bitmap bitmap = getBitmap(path, reuse);
			Drawable draw = null;
			if (bitmap != null) {
				final Resources res = MyApplication.getInstance()
						.getResources();
				draw = new BitmapDrawable(res, bitmap);
			}
			return draw;
		}
	}

	/**
	 * Reads images from the distribution's file directory. An empty path falls back to the
	 * transparent image, and read or decode failures are logged so the method returns null.
	 */
	static class ExFileLoader extends ILoader {

		Bitmap getBitmap(String path, boolean reuse) {
			Bitmap out = null;

			if (path.isEmpty())
				path = "images/transparent.png";

			if (reuse) {
				out = MapImage._bitmap.get(path);
				if (out != null)
					return Bitmap.createBitmap(out);
			}

			try {
				String file = getFilePath(path);
				FileInputStream fis = new FileInputStream(file);
				out = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (FileNotFoundException e) {
				Log.e("lzhAssetsUtil", path);
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("lzhAssetsUtil", path);
				e.printStackTrace();
			} catch (OutOfMemoryError e) {

				Log.e("lzhAssetsUtil", path);
				e.printStackTrace();
				// Out of memory raises an alert wired to h1, which finishes the main activity.
				UtilsDialog.showAlert("lang.sys.alert.outofmemory",
						h1);
			}

			return out;
		}
	}

	/**
	 * Reads from APK assets. A "$" prefix is stripped and the "/skin/" segment becomes the
	 * skin-color folder, or "0" when no color is set or the color is not configured:
	 * "$images/skin/a.png" with configured color "2" gives "images/2/a.png".
	 */
	static class AssetsLoader extends ExFileLoader {

		Bitmap getBitmap(String path, boolean reuse) {
			Bitmap out = null;
			AssetManager assetManager = MyApplication.getInstance()
					.getResources().getAssets();

			if (path.isEmpty())
				path = "images/transparent.png";
			String file = path;

			if (reuse) {
				out = MapImage._bitmap.get(file);
				if (out != null)
					return Bitmap.createBitmap(out);
			}

			if (file.startsWith("$")) {
				if (_skinColor.isEmpty() || _skinColor.equals("0") ||
						!UtilsApp.gsAppCfg().has("widget.skin.colors." + _skinColor))
					file = file.replace("/skin/", "/0/").substring(1);
				else
					file = file.replace("/skin/", "/" + _skinColor + "/")
							.substring(1);
			} else if (file.startsWith("#")) {
				// For "#" with a configured color, "#images/skin/a.png" becomes
				// "skin/images/2/a.png" and is read first as an external file.
				if (_skinColor.isEmpty() || _skinColor.equals("0") ||
						!UtilsApp.gsAppCfg().has("widget.skin.colors." + _skinColor)) {
					file = file.replace("/skin/", "/0/").substring(1);
				} else {
					file = file.replace("/skin/", "/" + _skinColor + "/");
					file = "skin/" + file.substring(1);
					out = super.getBitmap(file, reuse);
				}
			}

			try {
				// If the external skin file was not found, the same rewritten path is tried as an
				// asset; plain paths without a prefix are opened as given.
				if (out == null) {
					InputStream fis = assetManager.open(file);
					out = BitmapFactory.decodeStream(fis);
					fis.close();
				}
			} catch (IOException e) {
				Log.e("lzhAssetsUtil", path);
			} catch (OutOfMemoryError e) {
				Log.e("lzhAssetsUtil", e.getStackTrace().toString());
				UtilsDialog.showAlert("lang.sys.alert.outofmemory",
						h1);
			}
			return out;
		}
	}
}
