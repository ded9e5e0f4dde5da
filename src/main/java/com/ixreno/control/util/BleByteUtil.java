/*
 * Builds 20-byte command frames: a 0xbd header, a 0x11 type, a command byte, 16 payload bytes and
 * a final checksum byte. Wake-up, handshake and pairing frames carry a fixed 0x00 to 0x0f payload,
 * and the random request carries 16 random values. Lock, unlock, status and password frames carry
 * output of the native AES routines loaded in the static block. controlOrderInit has to store the
 * plaintext commands before getLockByte, getUnlockByte or getStatusByte runs. byte2hex and both
 * hexString2binaryString overloads turn bytes into hex or binary text.
 */
package com.ixreno.control.util;

import java.security.SecureRandom;

public class BleByteUtil {

    //初始化加解密用的密钥，IV和密文
    static {
        // Both libraries load when the class first initialises; if either is missing,
        // initialisation fails and no method of the class can be used.
        System.loadLibrary("aes-java");

        System.loadLibrary("track_fun_AES");
    }

    /**
     * Native entry points. Key2Encryption serves the lock, unlock and both password frames, and
     * Key1Encryption serves the status frame.
     */
    public static native void AESKEY1Init(byte[] k1);

    public static native void AESKEY2Init(byte[] k2);

    public static native void AESIVInit(byte[] v);

    public static native byte[] Key2Encryption(byte[] lockPlainText);

    public static native byte[] Key1Encryption(byte[] statusPlainText);

    public static native byte[] Key1Decryption(byte[] statuscryptogram);

    //加密命令生成
    private static byte[] lock = null;
    /**
     * Only the array references passed to controlOrderInit are kept, so later changes to those
     * arrays reach the frames. The fields are null until that call.
     */
    private static byte[] unlock = null;
    private static byte[] status = null;


    /**
     * Call before any lock, unlock or status getter, since those pass these fields straight to
     * native encryption.
     */
    public static void controlOrderInit(byte[] lock_str, byte[] unlock_str, byte[] status_str){
        lock = lock_str;
        unlock = unlock_str;
        status = status_str;
    }

    //主动唤醒    唤醒上位机
    public static byte[] getWakeupHostByte(){
        byte[] wakeup_byte = new byte[20];

        byte[] cmd_str = new byte[]{    //唤醒上位机命令
                (byte)0xbd,             //头
                0x11,                   //类型
                (byte)0xa1,             //指令
                0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0x0c,0x0d,0x0e,0x0f //16位不定字节
        };
        // Checksum: sum the first 19 bytes as signed values, invert the bits, keep the low byte.
        // Here 0xbd (-67) + 0x11 (17) + 0xa1 (-95) + 0 to 15 (120) = -25, and ~(-25) = 24, so the
        // last byte is 0x18. The unsigned sum 0x1E7 gives the same, ~0xE7 = 0x18.
        int crc = 0;
        for (int i = 0; i < 19; i++) {
            crc += cmd_str[i];
        }

        System.arraycopy(cmd_str,0,wakeup_byte,0,19);
        //最后一位为校验字节
        wakeup_byte[19] = (byte)~crc;
        return wakeup_byte;
    }


    //随机数请求
    public static byte[] getRandomByte(){
        byte[] rand_byte = new byte[20];
        byte[] order_str = new byte[19];
        order_str[0] = (byte)0xbd;  //头
        order_str[1] = 0x11;        //类型
        order_str[2] = (byte)0xa2;   //指令

		//尾字节为校验位
        SecureRandom random = new SecureRandom();
        for (int j = 3; j < 19; j++) {
            // nextInt(0x10) returns 0 to 15, so each payload byte lies in 0x00 to 0x0f, not the
            // full byte range.
            int r = random.nextInt(0x10);
            order_str[j] = (byte)r;
        }

        int crc = 0;
        for (int i = 0; i < 19; i++) {
            crc += order_str[i];
        }

        System.arraycopy(order_str,0,rand_byte,0,19);
        //最后一位为校验字节
        rand_byte[19] = (byte)~crc;
        return rand_byte;
    }

    //车辆上锁
    public static byte[] getLockByte(){
        byte[] lock_byte = new byte[20];
        byte[] cmd_str = new byte[19];
        cmd_str[0] = (byte)0xbd;    //头
        cmd_str[1] = 0x11;          //类型
        cmd_str[2] = (byte)0xa4;    //指令

        // The encrypted block goes in from index 3. A result longer than 16 bytes makes the copy
        // throw ArrayIndexOutOfBoundsException, and a shorter one leaves trailing zero bytes.
        System.arraycopy(Key2Encryption(lock),0,cmd_str,3,Key2Encryption(lock).length);

        int crc = 0;
        for (int i = 0; i < 19; i++) {
            crc += cmd_str[i];
        }

        System.arraycopy(cmd_str,0,lock_byte,0,19);
        //最后一位为校验字节
        lock_byte[19] = (byte)~crc;
        return lock_byte;
    }

    //车辆解锁
    public static byte[] getUnlockByte(){
        byte[] lock_byte = new byte[20];
        byte[] cmd_str = new byte[19];
        cmd_str[0] = (byte)0xbd;   //头
        cmd_str[1] = 0x11;         //类型
        cmd_str[2] = (byte)0xa5;    //指令

        System.arraycopy(Key2Encryption(unlock),0,cmd_str,3,Key2Encryption(unlock).length);

        int crc = 0;
        for (int i = 0; i < 19; i++) {
            crc += cmd_str[i];
        }

        System.arraycopy(cmd_str,0,lock_byte,0,19);
        //最后一位为校验字节
        lock_byte[19] = (byte)~crc;
        return lock_byte;
    }

    //车辆状态请求
    public static byte[] getStatusByte(){
        byte[] lock_byte = new byte[20];
        byte[] cmd_str = new byte[19];
        cmd_str[0] = (byte)0xbd;    //头
        cmd_str[1] = 0x11;          //类型
        cmd_str[2] = (byte)0xa7;    //指令

        // The status frame uses the key 1 routine, while lock and unlock use key 2.
        System.arraycopy(Key1Encryption(status),0,cmd_str,3,Key1Encryption(status).length);

        int crc = 0;
        for (int i = 0; i < 19; i++) {
            crc += cmd_str[i];
        }

        System.arraycopy(cmd_str,0,lock_byte,0,19);
        //最后一位为校验字节
        lock_byte[19] = (byte)~crc;
        return lock_byte;
    }


    //主动握手
    public static byte[] getHandshakeByte(){
        byte[] lock_byte = new byte[20];
        byte[] cmd_str = new byte[]{
                (byte)0xbd,   //头
                0x11,         //类型
                (byte)0xb1,   //指令
                0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0x0c,0x0d,0x0e,0x0f   //16位不定字节
        };
        // Worked checksum: 0xb1 is -79 signed, so -67 + 17 - 79 + 120 = -9 and ~(-9) = 8, giving
        // 0x08.
        int crc = 0;
        for (int i = 0; i < 19; i++) {
            crc += cmd_str[i];
        }

        System.arraycopy(cmd_str,0,lock_byte,0,19);
        //最后一位为校验字节
        lock_byte[19] = (byte)~crc;
        return lock_byte;
    }

    //申请配对
    public static byte[] getApplyVerifyByte(){
        byte[] lock_byte = new byte[20];
        byte[] cmd_str = new byte[]{
                (byte)0xbd,     //头
                0x11,           //类型
                (byte)0xb2,     //指令
                0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0x0c,0x0d,0x0e,0x0f   //16位不定字节
        };
        // Worked checksum: 0xb2 is -78 signed, so -67 + 17 - 78 + 120 = -8 and ~(-8) = 7, giving
        // 0x07.
        int crc = 0;
        for (int i = 0; i < 19; i++) {
            crc += cmd_str[i];
        }

        System.arraycopy(cmd_str,0,lock_byte,0,19);
        //最后一位为校验字节
        lock_byte[19] = (byte)~crc;
        return lock_byte;
    }

    //验证密码
    public static byte[] getVerifyPasswordByte(String pwd){
        byte[] lock_byte = new byte[20];
        byte[] temp_byte = new byte[6];

        //数字字符串转换成byte
        for (int i = 0;i < pwd.length();i++){
            Byte tempByte = new Byte(pwd.substring(i,i+1));
            temp_byte[i] = tempByte.byteValue();
        }

        // Plaintext layout: fixed 8-byte prefix at 0 to 7, the six digit values at 8 to 13, zeros
        // at 14 and 15.
        byte[] plain_byte = new byte[16];
        //生成密文密码
        byte[] checkPasswd = new byte[]{      //密码验证
                (byte)0x76, (byte)0x72, (byte)0x66, (byte)0x70,
                (byte)0x77, (byte)0x64, (byte)0x2d, (byte)0x06};
        System.arraycopy(checkPasswd,0,plain_byte,0,checkPasswd.length);
        System.arraycopy(temp_byte,0,plain_byte,8,temp_byte.length);

        byte[] cmd_str = new byte[19];
        cmd_str[0] = (byte)0xbd;     //头
        cmd_str[1] = 0x11;           //类型
        cmd_str[2] = (byte)0xb4;     //指令
        cmd_str[3] = (byte)0x76;cmd_str[4] = (byte)0x72;cmd_str[5] = (byte)0x66;cmd_str[6] = (byte)0x70;
        cmd_str[7] = (byte)0x77;cmd_str[8] = (byte)0x64;cmd_str[9] = (byte)0x2d;cmd_str[10] = (byte)0x06;   //密码验证
        cmd_str[11] = 0x00; cmd_str[12] = 0x00; cmd_str[13] = 0x00; cmd_str[14] = 0x00;
        cmd_str[15] = 0x00; cmd_str[16] = 0x00; cmd_str[17] = 0x00; cmd_str[18] = 0x00;

        // The encryption output overwrites cmd_str from index 3, so the preset bytes above remain
        // only past its length.
        System.arraycopy(Key2Encryption(plain_byte),0,cmd_str,3,Key2Encryption(plain_byte).length);

        int crc = 0;
        for (int i = 0; i < 19; i++) {
            crc += cmd_str[i];
        }

        System.arraycopy(cmd_str,0,lock_byte,0,19);
        //最后一位为校验字节
        lock_byte[19] = (byte)~crc;
        return lock_byte;
    }

    //修改密码
    public static byte[] getChangePasswordByte(String pwd){
        byte[] lock_byte = new byte[20];
        byte[] temp_byte = new byte[6];

        //数字字符串转换成byte
        for (int i = 0;i < pwd.length();i++){
            Byte tempByte = new Byte(pwd.substring(i,i+1));
            temp_byte[i] = tempByte.byteValue();
        }

        byte[] plain_byte = new byte[16];
        //生成密文密码
        byte[] checkPasswd = new byte[]{
                (byte)0x63, (byte)0x68, (byte)0x61, (byte)0x70,
                (byte)0x77, (byte)0x64, (byte)0x2d, (byte)0x06};
        System.arraycopy(checkPasswd,0,plain_byte,0,checkPasswd.length);
        System.arraycopy(temp_byte,0,plain_byte,8,temp_byte.length);

        byte[] cmd_str = new byte[19];
        cmd_str[0] = (byte)0xbd;   //头
        cmd_str[1] = 0x11;         //类型
        cmd_str[2] = (byte)0xb5;   //指令

        cmd_str[3] = (byte)0x63;cmd_str[4] = (byte)0x68;cmd_str[5] = (byte)0x61;cmd_str[6] = (byte)0x70;
        cmd_str[7] = (byte)0x77;cmd_str[8] = (byte)0x64;cmd_str[9] = (byte)0x2d;cmd_str[10] = (byte)0x06;
        cmd_str[11] = 0x00; cmd_str[12] = 0x00; cmd_str[13] = 0x00; cmd_str[14] = 0x00;
        cmd_str[15] = 0x00; cmd_str[16] = 0x00; cmd_str[17] = 0x00; cmd_str[18] = 0x00;

        System.arraycopy(Key2Encryption(plain_byte),0,cmd_str,3,Key2Encryption(plain_byte).length);

        int crc = 0;
        for (int i = 0; i < 19; i++) {
            crc += cmd_str[i];
        }

        System.arraycopy(cmd_str,0,lock_byte,0,19);
        //最后一位为校验字节
        lock_byte[19] = (byte)~crc;
        return lock_byte;
    }




    //字节转十六进制字符
    public static String byte2hex(byte[] b) {
        String hs = "";
        String stmp = "";
        // Each byte becomes a space plus two lowercase hex digits, so {0x0a, (byte)0xff} gives "
        // 0a ff", with a leading space.
        for (int n = 0; n < b.length; n++) {
            stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1){
                hs = hs + " " + "0" + stmp;
            }else{
                hs = hs + " " + stmp;
            }
        }
        return hs;
    }

    /**
     * @Description 根据传入字节在此方法内进行十六进制变换可返回为对应的十六进制字符转二进制方法
     */
    public static String hexString2binaryString(byte data) {
        // The 0xFF mask and the zero padding always give exactly two hex digits, so the String
        // overload's even-length check passes: 0x0a becomes "0a", then "00001010".
        String s_bin = Integer.toHexString(data & 0xFF);
        if (s_bin.length() == 1){
            s_bin = "0" + s_bin;
        }

        return hexString2binaryString(s_bin);
    }

    /**
     * @Description 根据传入十六进制字符串在此方法内进行二进制变换可返回为对应的二进制字符串
     */
    public static String hexString2binaryString(String hexString) {
        // Null or odd-length input returns null instead of throwing.
        if (hexString == null || hexString.length() % 2 != 0) {
            return null;
        }

        String bString = "";
        String tmp;
        // Each hex digit becomes exactly four bits, e.g. "a3" gives "1010" + "0011" = "10100011";
        // a non-hex character throws NumberFormatException.
        for (int i = 0; i < hexString.length(); i++) {
            // 得到十六进制字符串对应的十进制数字
            tmp = Integer.toBinaryString(Integer.parseInt(hexString.substring(i, i + 1), 16));
            // 将十进制数字转换为二进制并且在前面进行0补位（Integer.toBinaryString方法会省略首位的0）
            tmp = "0000" + tmp;
            // 对二进制数进行截断，取最后四位
            bString += tmp.substring(tmp.length() - 4);
        }
        return bString;
    }
}
