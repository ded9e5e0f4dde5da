// Part of the platform server stand-in (see PlatformServer.java).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Vehicles and maps: the codes of this area. Times in requests and rows are in seconds.
 *
 * 901011 history of body.tid from bgdt to eddt: one point every HIS_STEP s of its route up to
 * now, rows {t lat, g lng, d heading, s speed, u time}. 203211 the car's last TRIPS trips (one
 * lap of the route each), newest first, rows {bgdt, eddt, mileage}, the newest also as trip.
 * 203201 the address of body.lat/lng: the nearest place of the route. 101324 geofences of
 * body.tid; 101321 adds one (gis_name, gis_path "lat,lng,radius", gis_type, gis_uuid), 101323
 * saves one by id, 101322 deletes one by id. 100101 modules of body.term_id; 100102 adds one
 * (serial, module_id), 100103 renames one (serial, name), 100104 deletes one (serial).
 * 20101011 adds the device body.tid (8 to 15 digits) with name body.tname, 20101012 deletes
 * body.tid. 100120 car models. 311101 stores a phone track point and answers its skey (the
 * point's tdt, which is its row key in the app). 303591 puts the car body.tid at the phone's
 * position body.lat/lng, where it stays, parked (PlatformServer.move). Refusals: TE0010
 * unknown device, TE0011 a field missing or malformed, TE0012 unknown record, TE0013 device
 * already on the account.
 */
public class VehicleCodes extends Area
{
    static final long HIS_STEP = 30;
    static final int TRIPS = 5;
    static final String[][] MODELS = {{"VW", "Golf", "2021"}, {"VW", "Passat", "2019"}, {"BMW", "320i", "2020"},
        {"Mercedes", "C 200", "2022"}, {"Opel", "Astra", "2018"}};
    static final Map<String, String> MODULE_NAMES = new LinkedHashMap<>();
    static
    {
        MODULE_NAMES.put("0A", "Key module");
        MODULE_NAMES.put("0B", "OBD module");
    }

    final List<Map<String, String>> _fences = new ArrayList<>();
    final List<Map<String, String>> _modules = new ArrayList<>();
    final List<Map<String, String>> _track = new ArrayList<>();
    int _seq = 0;

    VehicleCodes(PlatformServer srv)
    {
        super(srv);
    }

    @Override
    Map<String, Object> answer(PlatformServer.Link link, String code, String ssn, Map<String, Object> body,
            List<Object[]> pushes)
    {
        String tid = PlatformServer.get(body, "tid");
        switch (code)
        {
        case "311101":
            return track(code, ssn, body);
        case "303591":
            return park(code, ssn, tid, PlatformServer.get(body, "lat"), PlatformServer.get(body, "lng"));
        case "100120":
            return models(code, ssn);
        case "20101011":
            return addDevice(code, ssn, tid, PlatformServer.get(body, "tname"));
        case "100101":
        case "100102":
        case "100103":
        case "100104":
            return module(code, ssn, body);
        }
        if (code.equals("20101012") || code.equals("901011") || code.equals("203211") || code.equals("203201")
                || code.startsWith("10132"))
        {
            if (!code.startsWith("10132") && !_srv._status.containsKey(tid))
                return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
            switch (code)
            {
            case "20101012":
                _srv._devs.remove(tid);
                _srv._status.remove(tid);
                return PlatformServer.reply(code, ssn, PlatformServer.OK, "", record("tid", tid));
            case "901011":
                return history(code, ssn, tid, num(body, "bgdt"), num(body, "eddt"));
            case "203211":
                return trips(code, ssn, tid);
            case "203201":
                return address(code, ssn, tid, PlatformServer.get(body, "lat"), PlatformServer.get(body, "lng"));
            default:
                return fence(code, ssn, tid, body);
            }
        }
        return null;
    }

    static long num(Map<String, Object> body, String key)
    {
        try
        {
            return Long.parseLong(PlatformServer.get(body, key));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    static Map<String, Object> record(String... kv)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> rows(List<?> rows)
    {
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("rows", new ArrayList<Object>(rows));
        return rb;
    }

    /**
     * 901011: the car's points from bgdt to eddt (s), no later than now.
     */
    Map<String, Object> history(String code, String ssn, String tid, long bgdt, long eddt)
    {
        long end = Math.min(eddt, System.currentTimeMillis() / 1000);
        List<Object> rows = new ArrayList<>();
        for (long t = bgdt - bgdt % HIS_STEP + HIS_STEP; t <= end && rows.size() < 5000; t += HIS_STEP)
        {
            double[] p = _srv.position(tid, t * 1000);
            rows.add(record("t", String.format(java.util.Locale.ROOT, "%.6f", p[0]),
                    "g", String.format(java.util.Locale.ROOT, "%.6f", p[1]), "d", "" + Math.round(p[2]),
                    "s", "" + Math.round(_srv.speed(tid) * 3.6), "u", "" + t));
        }
        Map<String, Object> rb = rows(rows);
        rb.put("tid", tid);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    /**
     * 203211: the last TRIPS laps of the route that the car finished before now.
     */
    Map<String, Object> trips(String code, String ssn, String tid)
    {
        double lap = PlatformServer.length() / _srv.speed(tid);
        double off = _srv._offset.get(tid) / _srv.speed(tid);
        long k = (long) Math.floor((System.currentTimeMillis() / 1000.0 + off) / lap);
        List<Object> rows = new ArrayList<>();
        for (long i = k - 1; i >= k - TRIPS; i--)
        {
            rows.add(record("bgdt", "" + (long) Math.ceil(i * lap - off), "eddt", "" + (long) Math.floor((i + 1) * lap - off),
                    "mileage", String.format(java.util.Locale.ROOT, "%.1f", PlatformServer.length() / 1000)));
        }
        Map<String, Object> rb = rows(rows);
        rb.put("tid", tid);
        rb.put("trip", rows.get(0));
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    /**
     * The name of the route's place nearest to lat, lng, or null when they are no numbers.
     */
    static String place(String lat, String lng)
    {
        double[] p;
        try
        {
            p = new double[] {Double.parseDouble(lat), Double.parseDouble(lng)};
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        int best = 0;
        for (int i = 1; i < PlatformServer.ROUTE.length; i++)
        {
            if (PlatformServer.metres(p, PlatformServer.ROUTE[i]) < PlatformServer.metres(p, PlatformServer.ROUTE[best]))
                best = i;
        }
        return "Near " + PlatformServer.PLACES[best] + ", Berlin";
    }

    /**
     * 203201: the address of a position of the car.
     */
    Map<String, Object> address(String code, String ssn, String tid, String lat, String lng)
    {
        String addr = place(lat, lng);
        if (addr == null)
            return PlatformServer.reply(code, ssn, "TE0011", "No position", null);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", record("tid", tid, "lat", lat, "lng", lng, "addr", addr));
    }

    Map<String, String> find(List<Map<String, String>> list, String key, String value)
    {
        for (Map<String, String> m : list)
        {
            if (m.get(key).equals(value))
                return m;
        }
        return null;
    }

    /**
     * 101321-101324: the geofences of the account's cars.
     */
    Map<String, Object> fence(String code, String ssn, String tid, Map<String, Object> body)
    {
        if (code.equals("101324"))
        {
            List<Object> rows = new ArrayList<>();
            for (Map<String, String> f : _fences)
            {
                if (f.get("tid").equals(tid))
                    rows.add(f);
            }
            return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rows(rows));
        }
        Map<String, String> f = code.equals("101321") ? new LinkedHashMap<String, String>()
                : find(_fences, "id", PlatformServer.get(body, "id"));
        if (f == null)
            return PlatformServer.reply(code, ssn, "TE0012", "Unknown geofence", null);
        if (code.equals("101322"))
        {
            _fences.remove(f);
            return PlatformServer.reply(code, ssn, PlatformServer.OK, "", record("id", f.get("id")));
        }
        String name = PlatformServer.get(body, "gis_name");
        String[] path = PlatformServer.get(body, "gis_path").split(",");
        if (name.isEmpty() || path.length != 3 || place(path[0], path[1]) == null || !_srv._status.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0011", "Name or circle missing", null);
        if (code.equals("101321"))
        {
            f.put("id", "" + (++_seq));
            f.put("tid", tid);
            _fences.add(f);
        }
        f.put("gis_name", name);
        f.put("gis_path", PlatformServer.get(body, "gis_path"));
        f.put("gis_type", PlatformServer.get(body, "gis_type"));
        f.put("gis_uuid", PlatformServer.get(body, "gis_uuid"));
        f.put("addr", place(path[0], path[1]));
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", new LinkedHashMap<String, Object>(f));
    }

    /**
     * 100101-100104: the modules fitted to the account's cars.
     */
    Map<String, Object> module(String code, String ssn, Map<String, Object> body)
    {
        String tid = PlatformServer.get(body, "term_id");
        if (!_srv._status.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
        if (code.equals("100101"))
        {
            List<Object> rows = new ArrayList<>();
            for (Map<String, String> m : _modules)
            {
                if (m.get("term_id").equals(tid))
                    rows.add(m);
            }
            return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rows(rows));
        }
        String serial = PlatformServer.get(body, "serial");
        Map<String, String> m = find(_modules, "serial", serial);
        if (code.equals("100102"))
        {
            String id = PlatformServer.get(body, "module_id");
            if (serial.isEmpty() || !MODULE_NAMES.containsKey(id))
                return PlatformServer.reply(code, ssn, "TE0011", "Serial or module type missing", null);
            if (m != null)
                return PlatformServer.reply(code, ssn, "TE0013", "Module already fitted", null);
            m = new LinkedHashMap<>();
            m.put("serial", serial);
            m.put("term_id", tid);
            m.put("module_id", id);
            m.put("name", MODULE_NAMES.get(id));
            m.put("bind", "1");
            _modules.add(m);
        }
        else if (m == null || !m.get("term_id").equals(tid))
            return PlatformServer.reply(code, ssn, "TE0012", "Unknown module", null);
        else if (code.equals("100104"))
            _modules.remove(m);
        else if (!PlatformServer.get(body, "name").isEmpty())
            m.put("name", PlatformServer.get(body, "name"));
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", new LinkedHashMap<String, Object>(m));
    }

    /**
     * 20101011: a device joins the account; its row is answered with the owner role.
     */
    Map<String, Object> addDevice(String code, String ssn, String tid, String tname)
    {
        if (!tid.matches("[0-9]{8,15}"))
            return PlatformServer.reply(code, ssn, "TE0011", "The device number has 8 to 15 digits", null);
        if (_srv._devs.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0013", "The device is already on the account", null);
        _srv.addDevice(tid, tname.isEmpty() ? "Car " + tid : tname, System.currentTimeMillis());
        _srv.move(System.currentTimeMillis());
        Map<String, Object> row = new LinkedHashMap<String, Object>(_srv._devs.get(tid));
        row.put("drole", "1");
        row.put("lloc", new LinkedHashMap<String, Object>(_srv._status.get(tid)));
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", row);
    }

    /**
     * 303591: the car stays at the phone's position from now on; answered with its status there.
     */
    Map<String, Object> park(String code, String ssn, String tid, String lat, String lng)
    {
        if (!_srv._status.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
        if (place(lat, lng) == null)
            return PlatformServer.reply(code, ssn, "TE0011", "No position", null);
        long now = System.currentTimeMillis();
        _srv._parked.put(tid, new double[] {Double.parseDouble(lat), Double.parseDouble(lng), 0, now});
        _srv.move(now);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", new LinkedHashMap<String, Object>(_srv._status.get(tid)));
    }

    /**
     * 100120: the car models that can be picked.
     */
    Map<String, Object> models(String code, String ssn)
    {
        List<Object> rows = new ArrayList<>();
        for (String[] m : MODELS)
            rows.add(record("brand", m[0], "model", m[1], "year", m[2], "name", m[0] + " " + m[1] + " (" + m[2] + ")"));
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rows(rows));
    }

    /**
     * The phone track points that srv has stored, oldest first; lets a caller that runs the
     * server in-process see what the app uploaded.
     */
    public static List<Map<String, String>> track(PlatformServer srv)
    {
        synchronized (srv)
        {
            for (Area a : srv._areas)
            {
                if (a instanceof VehicleCodes)
                    return new ArrayList<>(((VehicleCodes) a)._track);
            }
            return new ArrayList<>();
        }
    }

    /**
     * 311101: a point of the phone's track; the reply's skey lets the app drop its stored copy.
     */
    Map<String, Object> track(String code, String ssn, Map<String, Object> body)
    {
        String tdt = PlatformServer.get(body, "tdt");
        if (tdt.isEmpty() || place(PlatformServer.get(body, "lat"), PlatformServer.get(body, "lng")) == null)
            return PlatformServer.reply(code, ssn, "TE0011", "No position", null);
        Map<String, String> p = new LinkedHashMap<>();
        for (String k : new String[] {"uid", "lat", "lng", "dir", "tdt"})
            p.put(k, PlatformServer.get(body, k));
        _track.add(p);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", record("skey", tdt));
    }
}
