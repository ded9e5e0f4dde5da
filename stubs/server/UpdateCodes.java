// Part of the platform server stand-in (see PlatformServer.java).
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Push, app update and screen updates from the server: the codes of this area.
 * <ul>
 * <li>880001, the app's update check, sent at its start without a session: when a release newer
 * than the app's version (sys_head.aver) has been published here (release), the reply's
 * notify.updapp names it, its change log and its download address; otherwise a plain reply.</li>
 * <li>880010, the screen and language update, sent at the start without a session: when texts
 * of the app's build (body.hver) were changed here (text) after the version that the app holds
 * (body.clver), the reply carries app.updappcfg=1 and updappcfg {hver, sver, context} with the
 * whole changed language file.</li>
 * <li>102101, the push registration: stores the push channel and id under the user body.luid
 * (refused, PE0001, without an id).</li>
 * </ul>
 * A changed text is also pushed at once as 108101 (the same updappcfg) on every status link that
 * listens, whatever the build of the app behind it.
 */
public class UpdateCodes extends Area
{
    static final String ASSETS = "src/main/assets";
    static final String LANG = "lang/en.lang";
    static final String DOWNLOAD = "http://127.0.0.1:47080/app/";

    String _release;
    String _remark;
    final Map<String, Map<String, String>> _texts = new LinkedHashMap<>();
    final Map<String, Integer> _sver = new LinkedHashMap<>();
    final Map<String, String> _push = new LinkedHashMap<>();

    UpdateCodes(PlatformServer srv)
    {
        super(srv);
    }

    /** This area of a server. */
    public static UpdateCodes of(PlatformServer srv)
    {
        for (Area area : srv._areas)
        {
            if (area instanceof UpdateCodes)
                return (UpdateCodes) area;
        }
        throw new IllegalStateException("no update area");
    }

    /** Publishes an app release: its version and change log. */
    public void release(String version, String remark)
    {
        synchronized (_srv)
        {
            _release = version;
            _remark = remark;
        }
    }

    /**
     * Changes one text of the language file held here for the build hver (at first a copy of the
     * assets' file) and pushes the new file on the listening status links.
     */
    public void text(String hver, String key, String text) throws IOException
    {
        synchronized (_srv)
        {
            if (!_texts.containsKey(hver))
            {
                Map<String, String> texts = new LinkedHashMap<>();
                for (String line : Files.readAllLines(new File(ASSETS, LANG).toPath(), StandardCharsets.UTF_8))
                {
                    int tab = line.indexOf('\t');
                    if (!line.startsWith("#") && tab > 0)
                        texts.put(line.substring(0, tab), line.substring(tab + 1).trim());
                }
                _texts.put(hver, texts);
            }
            _texts.get(hver).put(key, text);
            _sver.put(hver, sver(hver) + 1);
            String frame = PlatformServer.Json.write(PlatformServer.reply("108101", "", PlatformServer.OK, "",
                    updappcfg(hver)));
            for (PlatformServer.Link link : new ArrayList<>(_srv._listen.keySet()))
            {
                try
                {
                    link.write(frame);
                }
                catch (IOException e)
                {
                    _srv.drop(link);
                }
            }
        }
    }

    int sver(String hver)
    {
        return _sver.containsKey(hver) ? _sver.get(hver) : 0;
    }

    /** The push channel and id that the account uid registered ("chnl/id"), "" when none. */
    public String registration(String uid)
    {
        synchronized (_srv)
        {
            return _push.containsKey(uid) ? _push.get(uid) : "";
        }
    }

    /** Whether a status link listens (has subscribed with 202110). */
    public boolean listening()
    {
        synchronized (_srv)
        {
            return !_srv._listen.isEmpty();
        }
    }

    /**
     * 880001 and 880010, which come before a login: req is the whole request.
     */
    Map<String, Object> check(String code, String ssn, Map<String, Object> req)
    {
        Map<String, Object> rsp = PlatformServer.reply(code, ssn, PlatformServer.OK, "", null);
        if (code.equals("880001"))
        {
            String aver = PlatformServer.get(req, "sys_head.aver");
            if (_release != null && newer(_release, aver))
            {
                Map<String, Object> upd = new LinkedHashMap<>();
                upd.put("update", "1");
                upd.put("ver_new", _release);
                upd.put("uri", DOWNLOAD + PlatformServer.get(req, "sys_head.distribute") + "-" + _release + ".apk");
                upd.put("upd_force", "");
                upd.put("remark", _remark);
                Map<String, Object> notify = new LinkedHashMap<>();
                notify.put("updapp", upd);
                rsp.put("notify", notify);
            }
            return rsp;
        }
        String hver = PlatformServer.get(req, "body.hver");
        String clver = PlatformServer.get(req, "body.clver");
        if (sver(hver) > (clver.matches("\\d+") ? Integer.parseInt(clver) : 0))
        {
            Map<String, Object> app = new LinkedHashMap<>();
            app.put("updappcfg", "1");
            rsp.put("app", app);
            rsp.put("updappcfg", updappcfg(hver));
        }
        return rsp;
    }

    /**
     * The language file as the app caches it: {hver, sver, context: {"lang/en": {lang: tree}}},
     * the tree nesting each dotted key.
     */
    Map<String, Object> updappcfg(String hver)
    {
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : _texts.get(hver).entrySet())
        {
            String[] keys = e.getKey().split("\\.");
            Map<String, Object> node = tree;
            for (int i = 0; i < keys.length - 1; i++)
            {
                if (!(node.get(keys[i]) instanceof Map))
                    node.put(keys[i], new LinkedHashMap<String, Object>());
                node = PlatformServer.Json.map(node.get(keys[i]));
            }
            node.put(keys[keys.length - 1], e.getValue());
        }
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("lang", tree);
        Map<String, Object> context = new LinkedHashMap<>();
        context.put(LANG.replace(".lang", ""), file);
        Map<String, Object> cfg = new LinkedHashMap<>();
        cfg.put("hver", hver);
        cfg.put("sver", String.format("%06d", sver(hver)));
        cfg.put("context", context);
        return cfg;
    }

    /** Whether version a is above b, compared number by number ("1.10" above "1.9"). */
    static boolean newer(String a, String b)
    {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int m = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int n = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (m != n)
                return m > n;
        }
        return false;
    }

    @Override
    Map<String, Object> answer(PlatformServer.Link link, String code, String ssn, Map<String, Object> body,
            List<Object[]> pushes)
    {
        if (!code.equals("102101"))
            return null;
        if (PlatformServer.get(body, "pushid").isEmpty())
            return PlatformServer.reply(code, ssn, "PE0001", "No push id", null);
        _push.put(PlatformServer.get(body, "luid"), PlatformServer.get(body, "pushchnl") + "/" + PlatformServer.get(body, "pushid"));
        return PlatformServer.reply(code, ssn, PlatformServer.OK, "", null);
    }
}
