/*
 * Loads, caches and resizes the app's images (icons, map markers and backgrounds), read from APK
 * assets or from files under the distribution's storage folder. Every public getter goes through
 * the single AssetsLoader held in _loader. That loader resolves '$' and '#' skin paths, can fall
 * back to the external-file loader for '#' paths, and returns null when decoding fails. Map
 * markers are scaled to sizes from the widget configuration and kept in _maps, and car icons are
 * kept as drawables in _draw. An out-of-memory error while decoding shows an alert wired to
 * exitHandler, which finishes the main activity.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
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
import com.mivenex.export.UtilsDialog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class ImageLoader {
	/**
	 * Drawable cache keyed by 'car_' plus the vehicle color and filled by getIconCar; a skin or
	 * skin-color change empties it.
	 */
	public static Map<String, Drawable> _draw = new TreeMap<String, Drawable>();
	/**
	 * Bitmap cache checked by both loaders when bChkCache is true, keyed by the path as passed in;
	 * a hit is returned through Bitmap.createBitmap rather than as the stored entry.
	 */
	public static Map<String, Bitmap> _bitmap = new TreeMap<String, Bitmap>();
	/**
	 * Scaled map marker cache with keys 'history', 'map_<color>' and 'trip_<icon>'; only clear()
	 * empties it, so markers survive skin and skin-color changes.
	 */
	public static Map<String, Bitmap> _maps = new TreeMap<String, Bitmap>();
	/**
	 * Skin color id put in place of '/skin/' in '$' and '#' paths; empty or '0' selects the
	 * default '/0/' folder.
	 */
	public static String _skinColor = "";
	public static String _skin = "";
	
	/**
	 * Marker width in dp, used when the configuration gives no size.
	 */
	final static int width_def = 20;
	final static int map_sacl = 10;
	
	/**
	 * Clears the two caches whose entries depend on the skin color, so the next request reloads
	 * from the new folder.
	 */
	public static void setSkinColor(String clr) {
		_skinColor = clr;
		_bitmap.clear();
		_draw.clear();
	}
	
	public static void setSkin(String skin) {
		_skin = skin;
		_bitmap.clear();
		_draw.clear();
	}
	
	/**
	 * 清除缓存图片数据
	 */
	public static void clear() {
		_draw.clear();
		_bitmap.clear();
		_maps.clear();
	}
	
	/**
	 * Loader contract: subclasses decode a bitmap for a path, and getDrawable wraps it in a
	 * BitmapDrawable with the application resources, or returns null when decoding gave nothing.
	 */
	abstract static class ILoader {
		abstract Bitmap getBitmap(String path, boolean bChkCache);
		
		Drawable getDrawable(String path, boolean bChkCache) {
			Bitmap bmp = getBitmap(path, bChkCache);
			if (bmp != null) {
				return new BitmapDrawable(MyApplication.getInstance().getResources(), bmp);
			} else {
				return null;
			}
		}
	}
	/**
	 * Assets loader behind every public getter; because it extends ExFileLoader, '#' skin paths
	 * can be read from external files.
	 */
	private static ILoader _loader = new AssetsLoader();
	
	/**
	 * Returns the trip-history marker, decoding it once and then serving it from _maps under
	 * 'history'. Height is width*128/58 in integer math, so a 40 px width gives 5120/58 = 88 px.
	 * When either configured dimension is 0, the 20 dp default width is used; the configured
	 * height only takes part in that test.
	 */
	public static synchronized Bitmap getMapHistory(TreeNode aConf) {
		Context ctx = MyApplication.getInstance();
		String such = aConf.get("widget.map.config.trip.image");
		int iW = aConf.getInt("widget.map.config.size.width");
		int iH = aConf.getInt("widget.map.config.size.height");
		int width, heigth; 
		Bitmap bmp = _maps.get("history");
		if (bmp != null) {
			return bmp;
		}
		
		if (iW != 0 && iH != 0) {
			width = DensityUtil.dip2px(ctx, iW);
			heigth = width * 128 / 58;
		} else {
			width = DensityUtil.dip2px(ctx, width_def);
			heigth = width * 128 / 58;
		}

		// Loads without the bitmap cache; scaleBitmap then recycles this source unless it returns
		// it unchanged.
		bmp = _loader.getBitmap(such, false);
		if (bmp != null) {
			bmp = scaleBitmap(bmp, width, heigth);
			if (bmp != null) {
				_maps.put("history", bmp);
			}
		}
		return bmp;
	}
	
	/**
	 * Same sizing and caching as getMapHistory, but the image path widget.map.config.car.<color>
	 * and the key map_<color> follow the vehicle color, so each color is decoded once.
	 */
	public static synchronized Bitmap getMapTrack(TreeNode aConf, TreeNode aVeh) {
		Bitmap bmp;
		Context ctx = MyApplication.getInstance();
		String such;
		int iW = aConf.getInt("widget.map.config.size.width");
		int iH = aConf.getInt("widget.map.config.size.height");
		int width, heigth; 
		String clr = UtilsField.getVeclColor(aVeh);
		String tag = "map_" + clr;
		such = aConf.get("widget.map.config.car." + clr);
		bmp = _maps.get(tag);
		if (bmp != null) {
			return bmp;
		}
		
		if (iW != 0 && iH != 0) {
			width = DensityUtil.dip2px(ctx, iW);
			heigth = width * 128 / 58;
		} else {
			width = DensityUtil.dip2px(ctx, width_def);
			heigth = width * 128 / 58;
		}

		bmp = _loader.getBitmap(such, false);
		if (bmp != null) {
			bmp = scaleBitmap(bmp, width, heigth);
			if (bmp != null) {
				_maps.put(tag, bmp);
			}
		}
		return bmp;
	}

	/**
	 * Square trip icon named by aIcon and cached as trip_<icon>. Its side is 1.5 times the
	 * configured width in pixels, truncated (30 px gives 45), or the 20 dp default when that width
	 * is 0; the height setting is not read.
	 */
	public static synchronized Bitmap getMapTrip(TreeNode aConf, String aIcon) {
		Bitmap bmp;
		Context ctx = MyApplication.getInstance();
		String tag;
		String such;
		int iW = aConf.getInt("widget.map.config.size.width");
		tag = "trip_" + aIcon;
		such = aConf.get("widget.map.config.trip." + aIcon);
		bmp = _maps.get(tag);
		if (bmp != null) {
			return bmp;
		}

		int width;
		if (iW == 0) {
			width = DensityUtil.dip2px(ctx, width_def);
		} else {
			width = (int)(1.5f * DensityUtil.dip2px(ctx, iW));
		}

		bmp = _loader.getBitmap(such, false);
		if (bmp != null) {
			bmp = scaleBitmap(bmp, width, width);
			if (bmp != null) {
				_maps.put(tag, bmp);
			}
		}
		return bmp;
	}

	/**
	 * 显示车辆图标
	 * 
	 * @param aConf, 配置节点
	 * @param aVeh, 车辆节点
	 * @return Drawable
	 */
	public static synchronized Drawable getIconCar(TreeNode aConf, TreeNode aVeh) {
		// Reads the icon path by vehicle color under widget.root.caricon.<color>, then reuses clr
		// as the cache key car_<color>. Only a successful decode is cached, so a missing image is
		// retried on every call.
		Context ctx = MyApplication.getInstance();
		BitmapDrawable ret = null;
		String clr;
		String such;
		clr = UtilsField.getVeclColor(aVeh);
		such = aConf.get("widget.root.caricon." + clr);
		clr = "car_" + clr;
		if (_draw.get(clr) != null) {
			return _draw.get(clr);
		}

		Bitmap bitmap = _loader.getBitmap(such, false);
		if (bitmap != null) {
			ret = new BitmapDrawable(ctx.getResources(), bitmap);
			_draw.put(clr, ret);
		}
		
		return ret;
	}
	
	/**
	 * 根据图片名称，获取图片
	 * 显示Drawable图片
	 * 
	 * @param ctx
	 * @param aConf, 配置节点
	 * @return Drawable
	 */
	public static synchronized Drawable getDrawable(Context ctx, TreeNode aConf) {
		// A non-empty path read from aConf is loaded with the cache check; otherwise a set
		// layer.mode builds a layer from the 'layer' child through DensityUtil.getLayer; with
		// neither, the result is null.
		Context icx = MyApplication.getInstance();
		String such;
		such = aConf.get("");
		if (!such.isEmpty()) {
			return _loader.getDrawable(such, true);
		} else if (!aConf.get("layer.mode").isEmpty()) {
			//非ARGB图
			return DensityUtil.getLayer(aConf.node("layer"));
		} else {
			return null;
		}
	}
	
	/**
	 * 根据图片名称，获取图片
	 * 显示Drawable图片
	 * 
	 * @param ctx
	 * @param ico, 查找路径
	 * @return Drawable
	 */
	public static synchronized Drawable getDrawable(Context ctx, String ico) {
		return _loader.getDrawable(ico, true);
	}
	/**
	 * 根据图片名称，获取图片
	 * 显示Drawable图片
	 * 
	 * @param ctx
	 * @param ico, 查找路径
	 * @param aChk, 检查缓存文件的标志，false不检查缓存，true
	 * @return Drawable
	 */
	public static synchronized Drawable getDrawable(Context ctx, String ico, boolean aChk) {
		return _loader.getDrawable(ico, aChk);
	}

	/**
	 * 根据图片名称，获取图片
	 * 显示Bitmap图片
	 * 
	 * @param ctx
	 * @param ico, 查找路径
	 * @return Bitmap
	 */
	public static synchronized Bitmap getBitmap(Context ctx, String ico) {
		return _loader.getBitmap(ico, true);
	}

	/**
	 * Maps an empty name to the transparent placeholder; aChk chooses whether the bitmap cache is
	 * consulted.
	 */
	public static Bitmap getBitmap(Context ctx, String ico, boolean aChk) {
		if (ico.isEmpty()) {
			return _loader.getBitmap("images/transparent.png", aChk);
		} else {
			return _loader.getBitmap(ico, aChk);
		}
	}

	public static synchronized Drawable getBackground(Context ctx, String bg) {
		return _loader.getDrawable(bg, true);
	}

	/**
	 * Prefixes file with the storage folder of the current distribution; ExFileLoader reads
	 * through this path.
	 */
	private static String getFilePath(String file) {
		return UtilsFile.getPath(Distribute.distribute()) + file;
	}

	/**
	 * 图片根据角度旋转
	 * 显示Bitmap图片
	 * 
	 * @param bitmap
	 * @param angle 旋转角度
	 * @return Bitmap
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
		// Rotates about the centre into a new bitmap and recycles the input, so callers must use
		// only the returned bitmap. An angle of 0 or a null bitmap returns the argument unchanged.
		if (angle != 0 && bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(angle, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			if (bitmap != null)
				bitmap.recycle();
			return output;
		} else {
			return bitmap;
		}
	}

	/**
	 * 图片缩放
	 * 显示Bitmap图片
	 * 
	 * @param bm
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	private static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
		// Scales to exactly the given size, so the aspect ratio can change, and the source bitmap
		// is recycled unless it is itself returned.
		if (bm == null) {
			return null;
		}
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				false);
		if (newbm != bm && !bm.isRecycled()) {
			bm.recycle(); 
		}
		return newbm;
	}

	/**
	 * 加载Assets目录，只读，图片文件
	 *
	 */
	static class AssetsLoader extends ExFileLoader {
		
		public AssetsLoader() {
		}
		
		/**
		 * Resolves skin prefixes before opening the asset. With '$', '/skin/' becomes '/<color>/'
		 * when a non-default color is listed under widget.skin.colors, else '/0/', and the '$' is
		 * dropped: '$img/skin/a.png' with color 2 opens 'img/2/a.png'. With '#' and a listed
		 * color, the external file 'skin/img/2/a.png' is tried first and the same path in assets
		 * if that gives null. An unlisted color makes '#' behave like '$'; other paths open as
		 * given.
		 */
		public Bitmap getBitmap(String path, boolean bChkCache) {
			AssetManager am = null;//asset读取流对象
			String such;
			am = MyApplication.getInstance().getResources().getAssets();//实例化管理资源对象

			if (path.isEmpty()) {
				path = "images/transparent.png";
			}
			Bitmap bmp = null;
			if (bChkCache) {
				bmp = _bitmap.get(path);
				if (bmp != null) {
					return Bitmap.createBitmap(bmp);
				}
			}
			
			if (path.startsWith("$")) {
				boolean bSkin = !_skinColor.isEmpty() && !_skinColor.equals("0")
						&& UtilsApp.gsAppCfg().has("widget.skin.colors." + _skinColor);
				if (bSkin) {
					such = path.replace("/skin/", "/" + _skinColor + "/");
				} else {
					such = path.replace("/skin/", "/0/");
				}
				such = such.substring(1);
			} else if (path.startsWith("#")) {
				boolean bSkin = !_skinColor.isEmpty() && !_skinColor.equals("0")
						&& UtilsApp.gsAppCfg().has("widget.skin.colors." + _skinColor);
				if (bSkin) {
					such = "skin/" + path.replace("/skin/", "/" + _skinColor + "/").substring(1);
					bmp = super.getBitmap(such, bChkCache);
				} else {
					such = path.replace("/skin/", "/0/");
					such = such.substring(1);
				}
			} else {
				such = path;
			}

			// Reached on a cache miss for '$' and plain paths, and for '#' paths whose external
			// file did not decode.
			if (bmp == null) {
				try {
					InputStream is = am.open(such);//读取assets下的文件
					bmp = BitmapFactory.decodeStream(is);//根据文件流解析图片
					is.close();
				} catch (IOException e) {
					// An IO failure only logs the path and leaves the result null.
					Log.e("lzhAssetsUtil", path);
				} catch (OutOfMemoryError e) {
					Log.e("lzhAssetsUtil", e.getStackTrace().toString());
		    		UtilsDialog.showAlert("lang.sys.alert.outofmemory", exitHandler);
				}
			}
			return bmp;
		}
	}

	/**
	 * Bound to the main looper, so handling a message finishes the main activity on the UI thread;
	 * it is handed to the out-of-memory alert.
	 */
	final static Handler exitHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
		    MainActivity._mainAct.finish();
		}
	};
	/**
	 * 加载本地存储目录下的图片文件
	 *
	 */
	static class ExFileLoader extends ILoader {
		
		/**
		 * Same placeholder and cache check as AssetsLoader, but reads from the distribution
		 * storage folder through getFilePath; a missing file or IO error is logged and yields
		 * null.
		 */
		public Bitmap getBitmap(String path, boolean bChkCache) {
			if (path.isEmpty()) {
				path = "images/transparent.png";
			}
			
			Bitmap bmp = null;
			if (bChkCache) {
				bmp = _bitmap.get(path);
				if (bmp != null) {
					return Bitmap.createBitmap(bmp);
				}
			}
				
			try {
				String such = getFilePath(path);
				InputStream is = new FileInputStream(such);
				bmp = BitmapFactory.decodeStream(is);//根据文件流解析图片
				is.close();
			} catch (IOException e) {
				Log.e("lzhAssetsUtil", path);
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				Log.e("lzhAssetsUtil", path);
				e.printStackTrace();
	    		UtilsDialog.showAlert("lang.sys.alert.outofmemory", exitHandler);
			}
			
			return bmp;
		}
	}
}
