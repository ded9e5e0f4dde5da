// Part of the platform server stand-in (see PlatformServer.java).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bluetooth car key: the account's car with a Bluetooth box (dtype HM001, a 12-digit tid, the
 * box's key btkey and the name bt_name it advertises; the box stand-in in stubs/box starts from
 * these and from the car's status), and the codes of this area:
 * 103017 stores the walk-up thresholds that the calibration screen computed (body.tid,
 * body.bt_dev "in-car min,in-car max,nearby min,nearby max", ascending) on the car, so the device
 * list and the next login carry them;
 * 203181 answers the car's offline commands (the stand-in queues none: every 303xxx is answered
 * at once), with app.blecmd.enable "0" when there are none, which turns the app's asking off;
 * 311102 is a record of what happened over BLE (ActionBleSync: a flat packet on the track port
 * with id, tid, act, cmd, value, tdt), kept and confirmed by body.id.
 * Refusals: TE0010 unknown device, TE0011 a field missing or malformed.
 */
public class BleCodes extends Area
{
    public static final String TID = "860000000003";
    static final String BTKEY = "5F3A91C04D7E28B6A0193CE4D25B7F86";
    static final String BTNAME = "HM-" + TID;

    final List<Map<String, String>> _records = new ArrayList<>();

    BleCodes(PlatformServer srv)
    {
        super(srv);
        Map<String, String> car = srv._devs.get(TID);
        if (car != null)
        {
            car.put("dtype", "HM001");
            car.put("btkey", BTKEY);
            car.put("bt_name", BTNAME);
        }
    }

    @Override
    Map<String, Object> answer(PlatformServer.Link link, String code, String ssn, Map<String, Object> body,
            List<Object[]> pushes)
    {
        switch (code)
        {
        case "103017":
            return thresholds(code, ssn, body);
        case "203181":
            return offline(code, ssn, body);
        case "311102":
            return record(code, ssn, body);
        default:
            return null;
        }
    }

    Map<String, Object> thresholds(String code, String ssn, Map<String, Object> body)
    {
        Map<String, String> car = _srv._devs.get(PlatformServer.get(body, "tid"));
        if (car == null)
            return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
        String btdev = PlatformServer.get(body, "bt_dev");
        String[] vals = btdev.split(",");
        boolean ok = vals.length == 4;
        double last = Double.NEGATIVE_INFINITY;
        for (int i = 0; ok && i < vals.length; i++)
        {
            try
            {
                double v = Double.parseDouble(vals[i].trim());
                ok = v >= 0 && v >= last;
                last = v;
            }
            catch (NumberFormatException e)
            {
                ok = false;
            }
        }
        if (!ok)
            return PlatformServer.reply(code, ssn, "TE0011", "Walk-up thresholds out of order: learn in the car and nearby first", null);
        car.put("bt_dev", btdev);
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("tid", car.get("tid"));
        rb.put("bt_dev", btdev);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    Map<String, Object> offline(String code, String ssn, Map<String, Object> body)
    {
        String tid = PlatformServer.get(body, "tid");
        if (!_srv._devs.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("tid", tid);
        rb.put("rows", new LinkedHashMap<String, Object>());
        Map<String, Object> rsp = PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
        Map<String, Object> blecmd = new LinkedHashMap<>();
        blecmd.put("enable", "0");
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("blecmd", blecmd);
        rsp.put("app", app);
        return rsp;
    }

    Map<String, Object> record(String code, String ssn, Map<String, Object> body)
    {
        String id = PlatformServer.get(body, "id");
        String tid = PlatformServer.get(body, "tid");
        String act = PlatformServer.get(body, "act");
        if (!_srv._devs.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
        if (id.isEmpty() || PlatformServer.get(body, "cmd").isEmpty()
                || !(act.equals("ctrl") || act.equals("rsp") || act.equals("st")))
            return PlatformServer.reply(code, ssn, "TE0011", "BLE record incomplete", null);
        Map<String, String> rec = new LinkedHashMap<>();
        for (String k : new String[] {"id", "tid", "act", "cmd", "value", "tdt"})
            rec.put(k, PlatformServer.get(body, k));
        _records.removeIf(r -> r.get("id").equals(id));
        _records.add(rec);
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("id", id);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    /**
     * A copy of the car's fields (tid, tname, dtype, btkey, bt_name, bt_dev) with its status
     * fields, as the box stand-in starts from them; null for an unknown tid.
     */
    public static Map<String, String> car(PlatformServer srv, String tid)
    {
        synchronized (srv)
        {
            Map<String, String> dev = srv._devs.get(tid);
            if (dev == null)
                return null;
            Map<String, String> car = new LinkedHashMap<>(srv._status.get(tid));
            car.putAll(dev);
            return car;
        }
    }

    /**
     * The BLE records that the app has synced (311102), oldest first.
     */
    public static List<Map<String, String>> records(PlatformServer srv)
    {
        synchronized (srv)
        {
            for (Area area : srv._areas)
            {
                if (area instanceof BleCodes)
                    return new ArrayList<>(((BleCodes) area)._records);
            }
            return new ArrayList<>();
        }
    }
}
