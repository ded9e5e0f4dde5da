// Part of the platform server stand-in (see PlatformServer.java).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device actions, step types and view types: the codes of this area.
 * 701001: a call-back request to body.phone; 701002: SMS alerts to body.phone; 701003: the
 * rental prices of the car body.tid (one entry per day count under rows). A phone shorter than
 * six digits is refused with TE0020, an unknown car with TE0010.
 * 103420: the box parameters of the car body.tid (a box paired without an account counts by its
 * address): body.setcode, the settings code of Car settings (8 hex digits), is kept as the car's
 * settings; the reply's body.context lists the parameter writes that the car's kept settings
 * make, each a 4-digit address and a 32-digit value (0001: the settings code), comma-separated.
 * No car is refused with TE0010, a malformed settings code or none kept with TE0011.
 */
class ActionCodes extends Area
{
    final List<String> _callbacks = new ArrayList<>();
    final Map<String, String> _setcode = new LinkedHashMap<>();
    String _smsPhone = "";

    ActionCodes(PlatformServer srv)
    {
        super(srv);
    }

    @Override
    Map<String, Object> answer(PlatformServer.Link link, String code, String ssn, Map<String, Object> body,
            List<Object[]> pushes)
    {
        Map<String, Object> rb = new LinkedHashMap<>();
        String phone = PlatformServer.get(body, "phone");
        switch (code)
        {
        case "701001":
            if (!phone.matches("\\+?\\d{6,}"))
                return PlatformServer.reply(code, ssn, "TE0020", "No valid phone number", null);
            _callbacks.add(phone);
            rb.put("result", "Call back " + _callbacks.size() + " booked for " + phone);
            return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
        case "701002":
            if (!phone.matches("\\+?\\d{6,}"))
                return PlatformServer.reply(code, ssn, "TE0020", "No valid phone number", null);
            _smsPhone = phone;
            rb.put("result", "SMS alerts go to " + _smsPhone);
            return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
        case "701003":
            String tid = PlatformServer.get(body, "tid");
            Map<String, String> dev = _srv._devs.get(tid);
            if (dev == null)
                return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
            // three days' rent and the deposit, in cents; the second car costs more
            int n = new ArrayList<>(_srv._devs.keySet()).indexOf(tid) + 1;
            Map<String, Object> price = new LinkedHashMap<>();
            price.put("productprice", "" + 15000 * n);
            price.put("marketprice", "30000");
            price.put("costprice", "10000");
            Map<String, Object> rows = new LinkedHashMap<>();
            rows.put("3", price);
            rb.put("tid", tid);
            rb.put("tname", dev.get("tname"));
            rb.put("rows", rows);
            return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
        case "103420":
            return boxParams(code, ssn, body);
        default:
            return null;
        }
    }

    Map<String, Object> boxParams(String code, String ssn, Map<String, Object> body)
    {
        String tid = PlatformServer.get(body, "tid");
        String setcode = PlatformServer.get(body, "setcode").toUpperCase();
        if (tid.isEmpty())
            return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
        if (!setcode.isEmpty() && !setcode.matches("[0-9A-F]{8}"))
            return PlatformServer.reply(code, ssn, "TE0011", "The settings code has 8 hex digits", null);
        if (!setcode.isEmpty())
            _setcode.put(tid, setcode);
        if (!_setcode.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0011", "No settings kept for the car", null);
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("tid", tid);
        rb.put("context", "0001" + _setcode.get(tid) + "000000000000000000000000");
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }
}
