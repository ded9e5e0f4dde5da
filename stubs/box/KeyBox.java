// Stand-in for the car's Bluetooth box, written for this project: a plain device that speaks the
// HM01 frames that com.mivenex.ble.BleHM01 sends and reads (no cipher). It is not the real box and
// moves no lock; it keeps the state of one car of the platform server stand-in, from which it
// starts (tid, btkey, advertised name, lock, engine, trunk, windows, temperature).
package box;

import com.mivenex.Utils.Hex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.BleCodes;
import server.PlatformServer;

/**
 * Bytes in, bytes out. A frame is "55AA", a type byte, its data and "0D0A".
 * From the phone: EE (the session's handshake: the 6-byte tid as 12 digits, the last 6 bytes of
 * btkey and a check byte: the sum of those 12 bytes xor their xor, low byte), answered EE01 when
 * all three match and EE00 otherwise; CC (a command of 2 bytes, only in a valid session),
 * answered CC01 and then a status frame. Byte 1 of a command: 0x08 unlock, 0x01 or 0x02 engine
 * on, 0x04 engine off, 0x40 trunk open, 0x80 trunk closed; byte 2: 0x01 lock, 0x02 windows
 * closed, 0x04 windows open. Other frames get no answer.
 * To the phone: BB, the status of 6 bytes: byte 1 the windows open (bits 0-3; bits 4-7, the
 * doors, stay 0: the box keeps no door state); byte 2 0x01 trunk open, 0x08 unlocked, 0x20
 * ignition, 0x40 engine; bytes 3-5 0 (no box error); byte 6 the temperature (below 0: 0x80 and
 * its amount). It is sent once the session is valid and after each command.
 */
public class KeyBox
{
    final String _tid;
    final String _btkey;
    final String _name;
    String _buf = "";
    boolean _valid;
    boolean _locked;
    boolean _engine;
    boolean _trunk;
    boolean _windows;
    int _temp;

    public KeyBox(String tid, String btkey, String name, Map<String, String> status)
    {
        _tid = tid;
        _btkey = btkey.toUpperCase();
        _name = name;
        _locked = !"0".equals(status.get("lockst"));
        _engine = "1".equals(status.get("eng"));
        _trunk = "1".equals(status.get("trunk"));
        _windows = "1".equals(status.get("wndst"));
        _temp = status.get("temp") == null ? 20 : (int) Double.parseDouble(status.get("temp"));
    }

    /**
     * The box of the server's car with this tid.
     */
    public static KeyBox of(PlatformServer srv, String tid)
    {
        Map<String, String> car = BleCodes.car(srv, tid);
        return new KeyBox(car.get("tid"), car.get("btkey"), car.get("bt_name"), car);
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
        return _valid;
    }

    public synchronized boolean locked()
    {
        return _locked;
    }

    /**
     * A new link: the session starts invalid and unread bytes are dropped.
     */
    public synchronized void connected()
    {
        _valid = false;
        _buf = "";
    }

    /**
     * Takes bytes written by the phone and returns the frames the box sends back, in order.
     */
    public synchronized List<byte[]> receive(byte[] data)
    {
        _buf += Hex.encodeHexStr(data);
        List<byte[]> out = new ArrayList<>();
        int start;
        while ((start = _buf.indexOf("55AA")) >= 0)
        {
            int end = _buf.indexOf("0D0A", start + 6);
            while (end > 0 && (end - start) % 2 != 0)
                end = _buf.indexOf("0D0A", end + 1);
            if (end < 0)
                break;
            String frame = _buf.substring(start + 4, end);
            _buf = _buf.substring(end + 4);
            if (frame.length() >= 2)
                answer(frame.substring(0, 2), frame.substring(2), out);
        }
        return out;
    }

    void answer(String type, String data, List<byte[]> out)
    {
        if (type.equals("EE"))
        {
            _valid = data.length() == 26 && data.substring(0, 12).equals(_tid)
                    && data.substring(12, 24).equals(_btkey.substring(_btkey.length() - 12))
                    && data.substring(24).equals(check(data.substring(0, 24)));
            out.add(frame("EE" + (_valid ? "01" : "00")));
            if (_valid)
                out.add(status());
        }
        else if (type.equals("CC") && _valid && data.length() == 4)
        {
            int b1 = Integer.parseInt(data.substring(0, 2), 16);
            int b2 = Integer.parseInt(data.substring(2, 4), 16);
            if ((b1 & 0x08) != 0)
                _locked = false;
            if ((b2 & 0x01) != 0)
                _locked = true;
            if ((b1 & 0x03) != 0)
                _engine = true;
            if ((b1 & 0x04) != 0)
                _engine = false;
            if ((b1 & 0x40) != 0)
                _trunk = true;
            if ((b1 & 0x80) != 0)
                _trunk = false;
            if ((b2 & 0x02) != 0)
                _windows = false;
            if ((b2 & 0x04) != 0)
                _windows = true;
            out.add(frame("CC01"));
            out.add(status());
        }
    }

    byte[] status()
    {
        int b0 = _windows ? 0x0F : 0;
        int b1 = (_trunk ? 0x01 : 0) | (_locked ? 0 : 0x08) | (_engine ? 0x60 : 0);
        int temp = _temp >= 0 ? _temp & 0x7F : 0x80 | (-_temp & 0x7F);
        return frame(String.format("BB%02X%02X000000%02X", b0, b1, temp));
    }

    /**
     * The check byte of 12 bytes (24 hex digits): their sum xor their xor, low byte.
     */
    static String check(String hex)
    {
        int xor = 0;
        int sum = 0;
        for (int i = 0; i < hex.length(); i += 2)
        {
            int b = Integer.parseInt(hex.substring(i, i + 2), 16);
            xor ^= b;
            sum += b;
        }
        return String.format("%02X", (sum ^ xor) & 0xFF);
    }

    static byte[] frame(String body)
    {
        String hex = "55AA" + body + "0D0A";
        return Hex.hexToBytes(hex);
    }
}
