/*
 * Replays a recorded track. setPath filters the raw points into _path and the ordered key list
 * _lst, adding converted coordinates and a running distance to each. next() then moves a position
 * along the list in _div steps per segment. All state is static and shared, and lat(), mlat(),
 * rotate(), speed() and the other getters return what the last next() or setPath computed.
 */
package com.mivenex.Utils;

import com.mivenex.map.MapUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UtilsMapPath {
	static final int PLAY_DIV_NUM = 10;
	public static TreeNode _path = new TreeNode();
	/**
	 * Index in _lst of the current segment's start; _divPos counts the steps taken within that
	 * segment, out of _div.
	 */
	private static int _lstPos = 0;
	public static int _divPos = 0;
	public static int _div = PLAY_DIV_NUM;
	public static int _speed = 0;
	public static int _tdt = 0;    //当前转速
	public static double _mileage = 0; //当前里程
	public static double _lat = 0;
	public static double _lng = 0;
	public static double _mlat = 0;
	public static double _mlng = 0;
	/**
	 * Output of toMars, which callers copy right away.
	 */
	public static double _cmlat = 0;
	public static double _cmlng = 0;
	public static double _rotate = 0;	//车辆的角度
	public static double _rotate2 = 0;	//车辆的角度
	/**
	 * Counts point advances in a cycle of 0 to 3; next() reports 1 while it is 0.
	 */
	public static int _setCenter = 0;
	public static int _running = 0;
	public static List<String> _lst = new ArrayList<>();

	public static TreeNode path()
	{
		return _path;
	}

	/**
	 * Points come in enumerator(-14) order. Leading points with both coordinates within 1e-6 of
	 * zero are dropped. Later points are dropped when both coordinates are within 1e-5 of zero, or
	 * when they repeat the last kept point (latitude within 1e-6, longitude within 1e-5). Each
	 * kept point gets "mt"/"mg" from toMars and "mi", the distance summed from the first kept
	 * point, with two decimals.
	 */
	public static void setPath(TreeNode path)
	{
		_div = PLAY_DIV_NUM;
		Set<String> klst = path.enumerator(-14);
		_path.clear();
		_lst.clear();

		// Playback starts at 5 steps per segment, replacing the value set above.
		_div = 5;

		_rotate = 0;
		_divPos = 0;
		_lstPos = 0;
		_path.setType(18);
		double  olat = 0, olng = 0;
		boolean bFirst = true;
		double lod = 0;
		for (String key : klst) {
			TreeNode node = path.node(key);
			if (bFirst) {
				olat = node.getDouble("t");
				olng = node.getDouble("g");

				if (Math.abs(olat) >= 0.000001 || Math.abs(olng) >= 0.000001)
				{
					TreeNode nn = _path.node(key);
					nn.copy(node);
					_lst.add(key);
					toMars(olat, olng);
					nn.set("mt", "" + _cmlat);
					nn.set("mg", "" + _cmlng);
					nn.set("mi", "0");
					bFirst = false;
					lod = 0;
				}
				continue;
			}

			double nlat, nlng;
			nlat = node.getDouble("t");
			nlng = node.getDouble("g");
			if (Math.abs(nlat) < 0.00001 && Math.abs(nlng) < 0.00001) continue;
			if (Math.abs(olat - nlat) < 0.000001 && Math.abs(nlng - olng) < 0.00001) continue;
			TreeNode nn = _path.node(key);
			nn.copy(node);
			_lst.add(key);
			lod += MapUtils.getDistance(olat, olng, nlat, nlng);
			toMars(nlat, nlng);
			nn.set("mt", "" + _cmlat);
			nn.set("mg", "" + _cmlng);
			nn.set("mi", String.format(Locale.US, "%.2f", lod));
			olat = nlat;
			olng = nlng;
		}

		// Places the vehicle at the first kept point with its recorded heading "d"; an empty
		// result zeroes everything.
		Iterator<String> it = _path.enumerator(-14).iterator();
		_lstPos = 0;
		_divPos = 0;
		if (it.hasNext()) {
			String key = it.next();
			TreeNode node = _path.node(key);
			_lat = node.getDouble("t");
			_lng = node.getDouble("g");
			_rotate = node.getFloat("d");
			toMars(_lat, _lng);
			_mlat = _cmlat;
			_mlng = _cmlng;
		} else {
			_lat = 0;
			_lng = 0;
			_rotate = 0;
			_mlat = 0;
			_mlng = 0;
		}
	}

	/**
	 * Positions past the end clamp to the last point, which is -1 on an empty path; negative input
	 * passes unchanged.
	 */
	public static void setPos(int pos)
	{
		if (pos < _path.size()) {
			_lstPos = pos;
			_divPos = 0;
		} else {
			_lstPos = _path.size() - 1;
			_divPos = 0;
		}
	}

	public static int pos()
	{
		return _lstPos;
	}

	public static void setRunning(int run)
	{
		_running = run;
	}

	public static int running()
	{
		return _running;
	}

	public static int maxPos()
	{
		return _lst.size();
	}

	/**
	 * A larger _div means more next() calls per segment, so slower movement; it is kept between 2
	 * and 18.
	 */
	public static void setSpeed(int sp)
	{
		_div = _div + sp;
		if (_div < 2) _div = 2;
		if (_div > 18) _div = 18;
	}

	/**
	 * Past the end this returns 0, and a negative pos makes _lst.get throw, as in the other path
	 * accessors.
	 */
	public static double pathLat(int pos)
	{
		if (pos < _lst.size()) {
			TreeNode p = _path.node(_lst.get(pos));
			return p.getDouble("t");
		}
		return 0;
	}

	public static double pathLng(int pos)
	{
		if (pos < _lst.size()) {
			TreeNode p = _path.node(_lst.get(pos));
			return p.getDouble("g");
		}
		return 0;
	}

	public static double pathMLat(int pos)
	{
		if (pos < _lst.size()) {
			TreeNode p = _path.node(_lst.get(pos));
			return p.getDouble("mt");
		}
		return 0;
	}

	public static double pathMLng(int pos)
	{
		if (pos < _lst.size()) {
			TreeNode p = _path.node(_lst.get(pos));
			return p.getDouble("mg");
		}
		return 0;
	}

	public static double pathRotate(int pos)
	{
		if (pos < _lst.size()) {
			TreeNode p = _path.node(_lst.get(pos));
			return p.getDouble("d");
		}
		return 0;
	}

	/**
	 * A move with only latitude rising gives 0, only longitude rising gives 90, and only longitude
	 * falling gives -90.
	 */
	public static double getAngle(double latA,double lonA,double latB,double lonB){
		double o=Math.atan2((lonB-lonA),(latB-latA))*180/Math.PI;
		return o;
	}

	/**
	 * Fewer steps per segment means faster playback; down() caps at PLAY_DIV_NUM, below setSpeed's
	 * 18.
	 */
	public static void up()
	{
		--_div;
		if (_div < 1) _div = 1;
	}

	public static void down()
	{
		++_div;
		if (_div > PLAY_DIV_NUM) _div = PLAY_DIV_NUM;
	}

	/**
	 * Position is linear between points: with _div 5 and _divPos 2, going from 30.00 to 30.01
	 * gives 30.004. Segments whose ends coincide are skipped. Returns -1 once the current point is
	 * the last, otherwise 1 while _setCenter is 0 and 0 if not.
	 */
	public static int next()
	{
		if (_lst.isEmpty())
		{
			_lat = 0;
			_lng = 0;
			_rotate = 0;
			return 0;
		}
		++_divPos;
		if (_divPos >= _div)
		{
			++_lstPos;
			_divPos = 0;
			++_setCenter;
		}
		while (_lstPos + 1 < _lst.size())
		{
			TreeNode sp = _path.node(_lst.get(_lstPos));
			TreeNode ep = _path.node(_lst.get(_lstPos + 1));
			double slat, slng, elat, elng;
			slat = sp.getDouble("t");
			slng = sp.getDouble("g");
			elat = ep.getDouble("t");
			elng = ep.getDouble("g");
			_rotate = getAngle(slat, slng, elat, elng);
			if (Math.abs(slat - elat) < 0.000001 && Math.abs(elng - slng) < 0.000001)
			{
				++_lstPos;
				continue;
			}
			_lat = slat + (elat - slat) * _divPos / _div;
			_lng = slng + (elng - slng) * _divPos / _div;
			_speed = sp.getInt("s");
			_tdt = sp.getInt("u");
			try {
				// If reading "mi" throws NumberFormatException, the mileage shows 0.
				_mileage = sp.getDouble("mi");
			} catch (NumberFormatException ex)
			{
				_mileage = 0;
			}
			toMars(_lat, _lng);
			_mlat = _cmlat;
			_mlng = _cmlng;
			break;
		}

		if (_lstPos + 1 >= _lst.size())
		{
			return -1;
		}
		// Every fourth point advance wraps the counter to 0, and 1 is then returned until the next
		// advance.
		if (_setCenter > 3) _setCenter = 0;
		return (_setCenter == 0 ? 1 : 0);
	}

	public static int setCenter()
	{
		return _setCenter;
	}

	public static double lat()
	{
		return _lat;
	}

	public static double lng()
	{
		return _lng;
	}

	public static double mlat()
	{
		return _mlat;
	}

	public static int speed()
	{
		return _speed;
	}

	public static double mileage()
	{
		return _mileage;
	}

	public static int tdt()
	{
		return _tdt;
	}

	public static double mlng()
	{
		return _mlng;
	}

	/**
	 * Subtracts 90, so a move with only longitude rising, bearing 90, gives 0.
	 */
	public static double rotate()	//开始方向不是当前0.0处
	{
		return _rotate - 90;
	}

	/**
	 * Adds offsets from MapUtils.transformLat/transformLon, scaled by latitude-based terms, unless
	 * MapUtils.outOfChina returns true, in which case the input is copied unchanged.
	 */
	static void toMars(double wgLat, double wgLon)
	{
		if (MapUtils.outOfChina(wgLat, wgLon)) {
			_cmlat = wgLat;
			_cmlng = wgLon;
			return;
		}
		double dLat = MapUtils.transformLat(wgLon - 105.0, wgLat - 35.0);
		double dLon = MapUtils.transformLon(wgLon - 105.0, wgLat - 35.0);
		double radLat = wgLat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - 0.006693421622965943 * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / (6335552.717000426 / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (6378245.0 / sqrtMagic * Math.cos(radLat) * Math.PI);
		_cmlat = wgLat + dLat;
		_cmlng = wgLon + dLon;
	}
}
