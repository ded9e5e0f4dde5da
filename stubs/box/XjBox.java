// Stand-in for the Bluetooth box that the app's Bluetooth-only mode serves, written for this
// project: a plain device that speaks the frames that com.mivenex.ble.BleOFXJ1 sends and reads
// (the type application.sys.ble_dtype "OFXJ1" selects). It is not a real box and moves no lock;
// it belongs to no account and starts locked, with the factory password "000000", no phone key
// in use and no parameters. Its state changes only by the frames it receives.
package box;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;
import com.mivenex.ble.BleHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bytes in, bytes out. A frame is 20 bytes: FF, its form (00 plain, 11 ciphered with the box
 * type's key MASK, 12 ciphered with the session's key), its type, 16 bytes (a sequence byte and
 * 15 data bytes; AES/ECB in forms 11 and 12, through the app's BleHelper) and a check byte: the
 * sum of the plain frame's bytes, low byte. A frame whose check byte does not match (one ciphered
 * with another key among them) is dropped.
 * From the phone:
 * 33 (form 11) opens the session: data byte 0 the phone's key number (1 to 7), bytes 1-14 the
 * password as the app sends it (a typed "000000" as fourteen ASCII '0'). With the right password
 * the answer 33 (form 11) carries 16 random bytes, the session's key (its byte 1 never 01), the
 * phone key's slot counts as in use and a status follows; with a wrong one the answer's data is
 * 01 (refused) and the session stays closed.
 * Only in an open session:
 * 12 (form 12) a command: data byte 0 what it switches on, byte 1 what it switches off: 0x01 the
 * unlock (on) or lock (off), 0x08 the trunk; answered 12 with the same sequence and data, then a
 * status. Commands of neither part get no answer.
 * 3C 9304 (form 00) the phone key slots: answered 3C 9304 and one byte, bit n for slot n in use.
 * E0 (form 00) a parameter frame in packets: data byte 0 the packet count, byte 1 the packet's
 * number, byte 2 its length, then its part of EF, a length (of what follows), and 57 (write: a
 * 2-byte address and the value) or 52 (read: the address). A write keeps the value at its
 * address; both are answered in E0 packets of the same layout with EF, the length, the operation,
 * the address and the value kept there (none when nothing is kept).
 * To the phone: 69 (form 12), the status: data byte 1 the trunk open (0x10), byte 3 locked
 * (0x20), bytes 6-12 (voltage, speed, fuel, mileage) FF, which the box does not measure.
 */
public class XjBox
{
    /** The key of the box type, the profile's uuid.mask (assets zjbh/xml/ble.xml). */
    public static final String MASK = "5A1C7E93B04D28F6C3E91A07D65B2F84";
    /** The factory password "000000" as the app sends it. */
    static final String PASWD = "3030303030303030303030303030";

    final String _name;
    final SecureRandom _random = new SecureRandom();
    final Map<String, String> _params = new TreeMap<>();
    final Map<Integer, String> _parts = new TreeMap<>();
    String _buf = "";
    String _key;
    int _refused;
    int _slots;
    int _seq;
    boolean _locked = true;
    boolean _trunk;

    public XjBox(String name)
    {
        _name = name;
    }

    /**
     * The name the box advertises.
     */
    public String name()
    {
        return _name;
    }

    public synchronized boolean valid()
    {
        return _key != null;
    }

    public synchronized boolean locked()
    {
        return _locked;
    }

    /**
     * How many times a session was refused for a wrong password.
     */
    public synchronized int refused()
    {
        return _refused;
    }

    /**
     * The value (hex) kept at a parameter address, null when none is.
     */
    public synchronized String param(String addr)
    {
        return _params.get(addr);
    }

    /**
     * A new link: the session is closed and unread bytes are dropped.
     */
    public synchronized void connected()
    {
        _key = null;
        _buf = "";
        _parts.clear();
    }

    /**
     * Takes bytes written by the phone and returns the frames the box sends back, in order.
     */
    public synchronized List<byte[]> receive(byte[] data)
    {
        _buf += Hex.encodeHexStr(data);
        List<byte[]> out = new ArrayList<>();
        while (true)
        {
            while (_buf.length() >= 4 && !_buf.matches("FF(00|11|12).*"))
                _buf = _buf.substring(2);
            if (_buf.length() < 40)
                break;
            String f = _buf.substring(0, 40);
            _buf = _buf.substring(40);
            String form = f.substring(2, 4);
            String type = f.substring(4, 6);
            String body = f.substring(6, 38);
            if (!form.equals("00"))
            {
                String key = form.equals("11") ? MASK : _key;
                body = key == null ? null : cipher(key, body, false);
            }
            if (body != null && sum("FF" + form + type + body).equals(f.substring(38)))
                answer(form, type, body.substring(0, 2), body.substring(2), out);
        }
        return out;
    }

    void answer(String form, String type, String seq, String data, List<byte[]> out)
    {
        if (type.equals("33") && form.equals("11"))
        {
            if (!data.substring(2, 30).equals(PASWD))
            {
                _key = null;
                _refused++;
                out.add(frame("11", "33", seq + "01"));
                return;
            }
            byte[] k = new byte[16];
            do
                _random.nextBytes(k);
            while (k[1] == 1);
            _key = BleHelper.byte2hex(k);
            int n = Integer.parseInt(data.substring(0, 2), 16);
            if (n >= 1 && n <= 7)
                _slots |= 1 << (n - 1);
            out.add(frame("11", "33", _key));
            out.add(status());
        }
        else if (_key == null)
        {
            return;
        }
        else if (type.equals("12") && form.equals("12"))
        {
            int on = Integer.parseInt(data.substring(0, 2), 16);
            int off = Integer.parseInt(data.substring(2, 4), 16);
            if (((on | off) & 0x09) == 0)
                return;
            if ((on & 0x01) != 0)
                _locked = false;
            if ((off & 0x01) != 0)
                _locked = true;
            if ((on & 0x08) != 0)
                _trunk = true;
            if ((off & 0x08) != 0)
                _trunk = false;
            out.add(frame("12", "12", seq + data));
            out.add(status());
        }
        else if (type.equals("3C") && data.startsWith("9304"))
        {
            out.add(frame(form, "3C", seq + String.format("9304%02X", _slots)));
        }
        else if (type.equals("E0"))
        {
            param(form, seq, data, out);
        }
    }

    /**
     * One packet of a parameter frame; once all are in, the write or read is done and answered.
     */
    void param(String form, String seq, String data, List<byte[]> out)
    {
        int count = Integer.parseInt(data.substring(0, 2), 16);
        int idx = Integer.parseInt(data.substring(2, 4), 16);
        int len = Math.min(Integer.parseInt(data.substring(4, 6), 16), 12);
        if (idx == 1)
            _parts.clear();
        _parts.put(idx, data.substring(6, 6 + len * 2));
        if (_parts.size() < count)
            return;
        String p = String.join("", _parts.values());
        _parts.clear();
        if (p.length() < 6 || !p.startsWith("EF"))
            return;
        String op = p.substring(4, 6);
        String rest = p.substring(6, Math.min(p.length(), 4 + Integer.parseInt(p.substring(2, 4), 16) * 2));
        String addr = rest;
        String value;
        if (op.equals("57") && rest.length() > 4)
        {
            addr = rest.substring(0, 4);
            value = rest.substring(4);
            _params.put(addr, value);
        }
        else if (op.equals("52"))
        {
            value = _params.containsKey(addr) ? _params.get(addr) : "";
        }
        else
        {
            return;
        }
        String reply = String.format("EF%02X", 1 + (addr.length() + value.length()) / 2) + op + addr + value;
        int n = (reply.length() + 23) / 24;
        for (int i = 0; i < n; i++)
        {
            String part = reply.substring(i * 24, Math.min(reply.length(), i * 24 + 24));
            out.add(frame(form, "E0", seq + String.format("%02X%02X%02X", n, i + 1, part.length() / 2) + part));
        }
    }

    byte[] status()
    {
        _seq = (_seq + 1) & 0xFF;
        return frame("12", "69", String.format("%02X00%02X00%02X0000FFFFFFFFFFFFFF", _seq,
                _trunk ? 0x10 : 0, _locked ? 0x20 : 0));
    }

    /**
     * A frame of this form and type; body (the sequence byte and data) is filled up to 16 bytes.
     */
    byte[] frame(String form, String type, String body)
    {
        body = (body + "00000000000000000000000000000000").substring(0, 32);
        String sum = sum("FF" + form + type + body);
        if (!form.equals("00"))
            body = cipher(form.equals("11") ? MASK : _key, body, true);
        String hex = "FF" + form + type + body + sum;
        return Hex.hexToBytes(hex);
    }

    /**
     * The sum of the bytes, low byte, in hex.
     */
    static String sum(String hex)
    {
        int sum = 0;
        for (int i = 0; i < hex.length(); i += 2)
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        return String.format("%02X", sum & 0xFF);
    }

    /**
     * AES/ECB of hex text with this key, through the app's BleHelper, which takes its key from
     * SpUtil: the app's key there is put back afterwards.
     */
    static String cipher(String key, String hex, boolean encrypt)
    {
        SpUtil sp = SpUtil.getInstance();
        String app = sp.getBtKey();
        sp.setBtKey(key);
        try
        {
            return encrypt ? BleHelper.bleenc(hex) : BleHelper.decrypt(hex);
        }
        finally
        {
            sp.setBtKey(app);
        }
    }
}
