// Part of the platform server stand-in (see PlatformServer.java).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Service screens: maintenance, schedules, report, firmware, OBD, NFC: the codes of this area.
 * Records are kept per device (body.tid) in key order; a new row's key is "[%04X]" of the row
 * count + 1, stepping past keys in use, as the app's list pages name a row they add, and body.idx
 * of a reply is the row's position in that order.
 *
 * 601001 report: body.rows, one row a car (tname, mileage, volt, speed, temp from its status), total
 * and count.
 * 601101 schedules (body.rows); 601102 adds one (time "HH:mm", cycle), 601103 changes one (id),
 * 601104 deletes one (id). 601201 NFC cards (body.rows); 601202 adds one (nfc_name), 601203
 * renames one (nfc_id, nfc_name), 601204 deletes one (nfc_id). 601301 firmware version
 * (body.firmware); 601302 starts the update to LATEST; 601303 answers its progress
 * (body.process), 25 more on each query, and at 100 the device has the new version.
 * 601401 adds a module: a new device of the account (15-digit tid, tname).
 * OBD faults are in a car's status as obd.fcount and obd.fault.<code>: Demo car 1 reports P0300.
 */
class ServiceCodes extends Area
{
    static final String FIRMWARE = "1.0.3";
    static final String LATEST = "1.1.0";
    static final String TE_DEV = "TE0010";

    final Map<String, TreeMap<String, Map<String, String>>> _schedules = new LinkedHashMap<>();
    final Map<String, TreeMap<String, Map<String, String>>> _cards = new LinkedHashMap<>();
    final Map<String, String> _firmware = new LinkedHashMap<>();
    final Map<String, Integer> _progress = new LinkedHashMap<>();
    int _seq = 0;
    int _cardSeq = 0;

    ServiceCodes(PlatformServer srv)
    {
        super(srv);
        boolean first = true;
        for (Map<String, String> st : srv._status.values())
        {
            obd(st, first ? new String[] {"P0300"} : new String[0]);
            first = false;
        }
    }

    /**
     * Puts the fault codes into a status as the object obd {fcount, fault {code: "1"}}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void obd(Map<String, String> st, String[] codes)
    {
        Map<String, Object> fault = new LinkedHashMap<>();
        for (String c : codes)
            fault.put(c, "1");
        Map<String, Object> obd = new LinkedHashMap<>();
        obd.put("fcount", "" + codes.length);
        obd.put("fault", fault);
        ((Map) st).put("obd", obd);
    }

    @Override
    Map<String, Object> answer(PlatformServer.Link link, String code, String ssn, Map<String, Object> body,
            List<Object[]> pushes)
    {
        if (!code.startsWith("60") || code.length() != 6)
            return null;
        if (code.equals("601401"))
            return addModule(code, ssn, body);
        if (!code.equals("601001") && !code.equals("601101") && !code.equals("601102") && !code.equals("601103")
                && !code.equals("601104") && !code.equals("601201") && !code.equals("601202")
                && !code.equals("601203") && !code.equals("601204") && !code.equals("601301")
                && !code.equals("601302") && !code.equals("601303"))
            return null;

        String tid = PlatformServer.get(body, "tid");
        if (!_srv._devs.containsKey(tid))
            return PlatformServer.reply(code, ssn, TE_DEV, "Unknown device", null);

        switch (code)
        {
        case "601001":
            return report(code, ssn);
        case "601101":
        case "601201":
            return list(code, ssn, records(code, tid));
        case "601102":
            return addSchedule(code, ssn, tid, body);
        case "601103":
        case "601104":
            return changeSchedule(code, ssn, tid, body);
        case "601202":
            return addCard(code, ssn, tid, body);
        case "601203":
        case "601204":
            return changeCard(code, ssn, tid, body);
        default:
            return firmware(code, ssn, tid);
        }
    }

    TreeMap<String, Map<String, String>> records(String code, String tid)
    {
        Map<String, TreeMap<String, Map<String, String>>> all = code.startsWith("6011") ? _schedules : _cards;
        TreeMap<String, Map<String, String>> rows = all.get(tid);
        if (rows == null)
        {
            rows = new TreeMap<>();
            all.put(tid, rows);
        }
        return rows;
    }

    static Map<String, Object> list(String code, String ssn, TreeMap<String, Map<String, String>> rows)
    {
        Map<String, Object> rb = new LinkedHashMap<>();
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> e : rows.entrySet())
            out.put(e.getKey(), new LinkedHashMap<String, Object>(e.getValue()));
        rb.put("rows", out);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    /**
     * The key of a new row: "[%04X]" of the row count + 1, stepping past keys in use.
     */
    static String newKey(TreeMap<String, Map<String, String>> rows)
    {
        int n = rows.size() + 1;
        String key = String.format("[%04X]", n++);
        while (rows.containsKey(key))
            key = String.format("[%04X]", n++);
        return key;
    }

    /**
     * The key of the row whose field equals value, or null.
     */
    static String find(TreeMap<String, Map<String, String>> rows, String field, String value)
    {
        for (Map.Entry<String, Map<String, String>> e : rows.entrySet())
        {
            if (!value.isEmpty() && value.equals(e.getValue().get(field)))
                return e.getKey();
        }
        return null;
    }

    /**
     * A row and its position as the reply body.
     */
    static Map<String, Object> row(TreeMap<String, Map<String, String>> rows, String key)
    {
        Map<String, Object> rb = new LinkedHashMap<String, Object>(rows.get(key));
        rb.put("idx", "" + new ArrayList<>(rows.keySet()).indexOf(key));
        return rb;
    }

    /**
     * A schedule's time "HH:mm" and cycle (-1 once, else a weekday mask 0..127) from the request,
     * or a refusal text.
     */
    static String checkSchedule(Map<String, Object> body)
    {
        if (!PlatformServer.get(body, "time").matches("([01]\\d|2[0-3]):[0-5]\\d"))
            return "Choose the time of day";
        try
        {
            int cycle = Integer.parseInt(PlatformServer.get(body, "cycle"));
            if (cycle >= -1 && cycle <= 127)
                return null;
        }
        catch (NumberFormatException e)
        {
        }
        return "Choose the repeat days";
    }

    Map<String, Object> addSchedule(String code, String ssn, String tid, Map<String, Object> body)
    {
        String err = checkSchedule(body);
        if (err != null)
            return PlatformServer.reply(code, ssn, "TE0031", err, null);
        TreeMap<String, Map<String, String>> rows = records(code, tid);
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", "S" + (++_seq));
        row.put("tid", tid);
        row.put("time", PlatformServer.get(body, "time"));
        row.put("cycle", PlatformServer.get(body, "cycle"));
        rows.put(newKey(rows), row);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", new LinkedHashMap<String, Object>(row));
    }

    Map<String, Object> changeSchedule(String code, String ssn, String tid, Map<String, Object> body)
    {
        TreeMap<String, Map<String, String>> rows = records(code, tid);
        String key = find(rows, "id", PlatformServer.get(body, "id"));
        if (key == null)
            return PlatformServer.reply(code, ssn, "TE0032", "Unknown schedule", null);
        Map<String, Object> rb = row(rows, key);
        if (code.equals("601104"))
        {
            rows.remove(key);
            return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
        }
        String err = checkSchedule(body);
        if (err != null)
            return PlatformServer.reply(code, ssn, "TE0031", err, null);
        rows.get(key).put("time", PlatformServer.get(body, "time"));
        rows.get(key).put("cycle", PlatformServer.get(body, "cycle"));
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", row(rows, key));
    }

    Map<String, Object> addCard(String code, String ssn, String tid, Map<String, Object> body)
    {
        String name = PlatformServer.get(body, "nfc_name").trim();
        if (name.isEmpty())
            return PlatformServer.reply(code, ssn, "TE0041", "Enter the card's name", null);
        TreeMap<String, Map<String, String>> rows = records(code, tid);
        if (rows.size() >= 7)
            return PlatformServer.reply(code, ssn, "TE0042", "All seven card slots are taken", null);
        Map<String, String> row = new LinkedHashMap<>();
        row.put("nfc_id", String.format("C%04d", ++_cardSeq));
        row.put("nfc_name", name);
        row.put("status", "1");
        row.put("create_date", "" + System.currentTimeMillis() / 1000);
        rows.put(newKey(rows), row);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", new LinkedHashMap<String, Object>(row));
    }

    Map<String, Object> changeCard(String code, String ssn, String tid, Map<String, Object> body)
    {
        TreeMap<String, Map<String, String>> rows = records(code, tid);
        String key = find(rows, "nfc_id", PlatformServer.get(body, "nfc_id"));
        if (key == null)
            return PlatformServer.reply(code, ssn, "TE0043", "Unknown card", null);
        Map<String, Object> rb = row(rows, key);
        if (code.equals("601204"))
        {
            rows.remove(key);
            return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
        }
        String name = PlatformServer.get(body, "nfc_name").trim();
        if (name.isEmpty())
            return PlatformServer.reply(code, ssn, "TE0041", "Enter the card's name", null);
        rows.get(key).put("nfc_name", name);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", row(rows, key));
    }

    /**
     * One row a car of the account, from its status; total and count over them.
     */
    Map<String, Object> report(String code, String ssn)
    {
        Map<String, Object> rows = new LinkedHashMap<>();
        double total = 0;
        int n = 0;
        for (Map.Entry<String, Map<String, String>> e : _srv._devs.entrySet())
        {
            Map<String, String> st = _srv._status.get(e.getKey());
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("tid", e.getKey());
            row.put("tname", e.getValue().get("tname"));
            row.put("mileage", st.get("mileage"));
            row.put("volt", st.get("volt"));
            row.put("speed", st.get("speed"));
            row.put("temp", st.get("temp"));
            rows.put(String.format("[%04X]", ++n), row);
            total += Double.parseDouble(st.get("mileage"));
        }
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("rows", rows);
        rb.put("total", String.format("%.0f", total));
        rb.put("count", "" + n);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    Map<String, Object> firmware(String code, String ssn, String tid)
    {
        String version = _firmware.containsKey(tid) ? _firmware.get(tid) : FIRMWARE;
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("tid", tid);
        if (code.equals("601302"))
        {
            if (version.equals(LATEST))
                return PlatformServer.reply(code, ssn, "TE0051", "The firmware is up to date", null);
            _progress.put(tid, 0);
            rb.put("process", "0");
        }
        else if (code.equals("601303"))
        {
            Integer p = _progress.get(tid);
            if (p == null)
                return PlatformServer.reply(code, ssn, "TE0052", "No update is running", null);
            p = Math.min(100, p + 25);
            rb.put("process", "" + p);
            if (p == 100)
            {
                _progress.remove(tid);
                _firmware.put(tid, LATEST);
                version = LATEST;
            }
            else
            {
                _progress.put(tid, p);
            }
        }
        rb.put("firmware", version);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    Map<String, Object> addModule(String code, String ssn, Map<String, Object> body)
    {
        String tid = PlatformServer.get(body, "tid").trim();
        String tname = PlatformServer.get(body, "tname").trim();
        if (!tid.matches("\\d{15}"))
            return PlatformServer.reply(code, ssn, "TE0061", "The terminal id has 15 digits", null);
        if (_srv._devs.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0062", "This terminal id is registered already", null);
        if (tname.isEmpty())
            return PlatformServer.reply(code, ssn, "TE0063", "Enter the car's name", null);
        _srv.addDevice(tid, tname, System.currentTimeMillis());
        obd(_srv._status.get(tid), new String[0]);
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("tid", tid);
        rb.put("tname", tname);
        rb.put("result", tname + " added");
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }
}
