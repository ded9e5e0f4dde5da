// Part of the platform server stand-in (see PlatformServer.java).
package server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Account, screens and settings: the codes of this area, answered from the account record, the
 * app settings and device info that the app saved, the authorisations of each car and the
 * traffic violations of each car.
 *
 * 601810 account query: body.acct. 100031 user info (uname, email). 100091 account options
 * (work_order). 100290 a verification code for body.lphone, or for the account's phone without
 * one: kept for that phone (no SMS is sent), answered with the phone. 100291 login phone (lphone)
 * with the account's password (paswd), the current phone's code (vcode_cur) and the new phone's
 * code (vcode); a code serves once. 100071 app settings (virbate, bleshake, btpke, lang,
 * skincolor, touchid). 103012 device info (tid, tname: the car's name in the device list, carmodel:
 * the car's model, kept on its device row).
 * 700001 authorisations of body.tid (rows), 700002 add one (auth_lname, role, and vcode: the
 * code of the account's phone), 700003 delete one (auth_lname). 601830 traffic violations of
 * body.tid (rows). Refusals: SC0101 empty nickname, SC0102 phone not 6 to 15 digits, SC0103 wrong
 * verification code, SC0104 wrong password, TE0010 unknown device, AU0001 no such authorisation.
 */
class AccountCodes extends Area
{
    static final String[] SETTINGS = {"virbate", "bleshake", "btpke", "lang", "skincolor", "touchid"};

    final Map<String, String> _acct = new LinkedHashMap<>();
    final Map<String, String> _settings = new LinkedHashMap<>();
    final Map<String, Map<String, Map<String, String>>> _auths = new LinkedHashMap<>();
    final Map<String, List<Map<String, String>>> _violations = new LinkedHashMap<>();
    /** The verification code last sent to each phone. */
    final Map<String, String> _codes = new LinkedHashMap<>();

    AccountCodes(PlatformServer srv)
    {
        super(srv);
        _acct.put("lname", PlatformServer.LNAME);
        _acct.put("uname", "Demo user");
        _acct.put("email", "demo@example.com");
        _acct.put("lphone", "13800000000");
        _acct.put("work_order", "1");
        addViolation("860000000000001", "1700000000", "Main Street 1", "50", "1");
        addViolation("860000000000001", "1700086400", "Park Road 7", "30", "0");
        addViolation("860000000000002", "1700172800", "Station Square", "20", "1");
    }

    void addViolation(String tid, String date, String addr, String fine, String zxcl)
    {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("date", date);
        row.put("addr", addr);
        row.put("fine", fine);
        row.put("zxcl", zxcl);
        _violations.computeIfAbsent(tid, k -> new java.util.ArrayList<>()).add(row);
    }

    /**
     * An app setting as the last 100071 stored it, "" when never saved.
     */
    String setting(String key)
    {
        synchronized (_srv)
        {
            return _settings.getOrDefault(key, "");
        }
    }

    @Override
    Map<String, Object> answer(PlatformServer.Link link, String code, String ssn, Map<String, Object> body,
            List<Object[]> pushes)
    {
        switch (code)
        {
        case "601810":
            return acct(code, ssn);
        case "100031":
            if (PlatformServer.get(body, "uname").trim().isEmpty())
                return PlatformServer.reply(code, ssn, "SC0101", "The nickname must not be empty", null);
            _acct.put("uname", PlatformServer.get(body, "uname").trim());
            _acct.put("email", PlatformServer.get(body, "email").trim());
            return PlatformServer.reply(code, ssn, PlatformServer.OK, "", null);
        case "100091":
            _acct.put("work_order", PlatformServer.get(body, "work_order").equals("1") ? "1" : "0");
            return acct(code, ssn);
        case "100290":
            return sendCode(code, ssn, body);
        case "100291":
            if (!PlatformServer.get(body, "lphone").matches("[0-9]{6,15}"))
                return PlatformServer.reply(code, ssn, "SC0102", "The phone number must have 6 to 15 digits", null);
            if (!PlatformServer.encode(PlatformServer.PASWD).equalsIgnoreCase(PlatformServer.get(body, "paswd")))
                return PlatformServer.reply(code, ssn, "SC0104", "Wrong password", null);
            if (!codeFits(_acct.get("lphone"), PlatformServer.get(body, "vcode_cur"))
                    || !codeFits(PlatformServer.get(body, "lphone"), PlatformServer.get(body, "vcode")))
                return PlatformServer.reply(code, ssn, "SC0103", "Wrong verification code", null);
            _codes.remove(_acct.get("lphone"));
            _codes.remove(PlatformServer.get(body, "lphone"));
            _acct.put("lphone", PlatformServer.get(body, "lphone"));
            return acct(code, ssn);
        case "100071":
            for (String key : SETTINGS)
            {
                if (body.get(key) instanceof String)
                    _settings.put(key, (String) body.get(key));
            }
            return PlatformServer.reply(code, ssn, PlatformServer.OK, "", null);
        case "103012":
            return deviceInfo(code, ssn, body);
        case "700001":
            return auths(code, ssn, body);
        case "700002":
            return addAuth(code, ssn, body);
        case "700003":
            return delAuth(code, ssn, body);
        case "601830":
            return violations(code, ssn, body);
        default:
            return null;
        }
    }

    /**
     * 100290: a new six-digit code for body.lphone, or for the account's phone when it is empty.
     */
    Map<String, Object> sendCode(String code, String ssn, Map<String, Object> body)
    {
        String phone = PlatformServer.get(body, "lphone").trim();
        if (phone.isEmpty())
            phone = _acct.get("lphone");
        if (!phone.matches("[0-9]{6,15}"))
            return PlatformServer.reply(code, ssn, "SC0102", "The phone number must have 6 to 15 digits", null);
        _codes.put(phone, String.format("%06d", _srv._random.nextInt(1000000)));
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("lphone", phone);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    /**
     * Whether vcode is the code last sent to phone.
     */
    boolean codeFits(String phone, String vcode)
    {
        return _codes.containsKey(phone) && _codes.get(phone).equals(vcode.trim());
    }

    /**
     * The code last sent to phone, "" when none is pending.
     */
    String code(String phone)
    {
        synchronized (_srv)
        {
            return _codes.getOrDefault(phone, "");
        }
    }

    Map<String, Object> acct(String code, String ssn)
    {
        Map<String, Object> acct = new LinkedHashMap<String, Object>(_acct);
        acct.put("uid", PlatformServer.UID);
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("acct", acct);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    /**
     * 103012: a new name or model for the car body.tid; an empty one keeps the old one.
     */
    Map<String, Object> deviceInfo(String code, String ssn, Map<String, Object> body)
    {
        String tid = PlatformServer.get(body, "tid");
        Map<String, String> dev = _srv._devs.get(tid);
        if (dev == null)
            return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
        String tname = PlatformServer.get(body, "tname").trim();
        if (!tname.isEmpty())
            dev.put("tname", tname);
        if (!PlatformServer.get(body, "carmodel").trim().isEmpty())
            dev.put("carmodel", PlatformServer.get(body, "carmodel").trim());
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("tid", tid);
        rb.put("tname", dev.get("tname"));
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    Map<String, Map<String, String>> authsOf(String tid)
    {
        return _auths.computeIfAbsent(tid, k -> new LinkedHashMap<>());
    }

    Map<String, Object> auths(String code, String ssn, Map<String, Object> body)
    {
        String tid = PlatformServer.get(body, "tid");
        if (!_srv._devs.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
        Map<String, Object> rows = new LinkedHashMap<>();
        for (Map<String, String> row : authsOf(tid).values())
            rows.put(String.format("[%04X]", rows.size()), new LinkedHashMap<String, Object>(row));
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("rows", rows);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    /**
     * 700002: the user with login name (phone) auth_lname may use car tid in role user or watch;
     * a second add of the same user changes the role.
     */
    Map<String, Object> addAuth(String code, String ssn, Map<String, Object> body)
    {
        String tid = PlatformServer.get(body, "tid");
        String lname = PlatformServer.get(body, "auth_lname").trim();
        if (!_srv._devs.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
        if (!lname.matches("[0-9]{6,15}"))
            return PlatformServer.reply(code, ssn, "SC0102", "The phone number must have 6 to 15 digits", null);
        if (!codeFits(_acct.get("lphone"), PlatformServer.get(body, "vcode")))
            return PlatformServer.reply(code, ssn, "SC0103", "Wrong verification code", null);
        _codes.remove(_acct.get("lphone"));
        Map<String, String> row = new LinkedHashMap<>();
        row.put("auth_lname", lname);
        row.put("role", PlatformServer.get(body, "role").equals("watch") ? "watch" : "user");
        row.put("term_id", tid);
        authsOf(tid).put(lname, row);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", new LinkedHashMap<String, Object>(row));
    }

    Map<String, Object> delAuth(String code, String ssn, Map<String, Object> body)
    {
        String tid = PlatformServer.get(body, "tid");
        String lname = PlatformServer.get(body, "auth_lname");
        if (authsOf(tid).remove(lname) == null)
            return PlatformServer.reply(code, ssn, "AU0001", "No such authorisation", null);
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("auth_lname", lname);
        rb.put("term_id", tid);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }

    Map<String, Object> violations(String code, String ssn, Map<String, Object> body)
    {
        String tid = PlatformServer.get(body, "tid");
        if (!_srv._devs.containsKey(tid))
            return PlatformServer.reply(code, ssn, "TE0010", "Unknown device", null);
        Map<String, Object> rows = new LinkedHashMap<>();
        List<Map<String, String>> list = _violations.get(tid);
        if (list != null)
        {
            for (Map<String, String> row : list)
                rows.put(String.format("[%04X]", rows.size()), new LinkedHashMap<String, Object>(row));
        }
        Map<String, Object> rb = new LinkedHashMap<>();
        rb.put("rows", rows);
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", rb);
    }
}
