/*
 * Implements AES-128 on char arrays whose elements hold byte values 0 to 255, with CBC chaining
 * over 16-char blocks. AES_Init expands a key into the static g_roundKeyTable, and it must run
 * before AES_Encrypt or AES_Decrypt, which read that table in every round. AES_Encrypt XORs each
 * block with the IV or with the ciphertext block before it and then runs BlockEncrypt. AES_Decrypt
 * walks from the last block to the first, so the previous ciphertext block is still unchanged when
 * it is XORed in.
 */
package com.mivenex.ble.jbs;

import com.mivenex.Utils.Hex;

public class HM_Aes_Driver {

    static final int AES_KEY_LENGTH = 128;

    static final int BPOLY = 0x1b; // Based on the irreducible polynomial: x^8+x^4+x^3+x+1, i.e., (1) 0001_1011
    static final int Nb = 4;
    /**
     * With a 128-bit key, Nk is 4 key words and Nr is 10 rounds, so the table holds 4 * 11 * 4 =
     * 176 chars, one 16-char round key per round plus the initial one.
     */
    static final int Nk = AES_KEY_LENGTH / 32;
    static final int Nr = Nk + 6;
    /**
     * Static, so each AES_Init replaces the key for every later call in the process.
     */
    static char[] g_roundKeyTable = new char[Nb * (Nr + 1) * 4]; // [176]

    // Forward S-box
    static final char[] SBox = Hex.hex2char("");


// Inverse S-box
    static final char[] InvSBox = Hex.hex2char("");

    /**
     * Rotates a 4-char word left by one place: [a,b,c,d] becomes [b,c,d,a].
     */
    static void RotationWord(char[] word, int pos) {
        char temp = word[pos];
        word[pos] = word[pos + 1];
        word[pos + 1] = word[pos + 2];
        word[pos + 2] = word[pos + 3];
        word[pos + 3] = temp;
    }

    static void XorBytes(char[] buf, int pos1, char[] buf2, int pos2, int len) {
        for (char i = 0; i < len; i++) {
            buf[i + pos1] ^= buf2[i + pos2];
        }
    }

    //This function adds the round key to state.
    // The round key is added to the state by an XOR function.
    static void AddRoundKey(char[] state, int pos1, char[] roundKey, int pos2) {
        XorBytes(state, pos1, roundKey, pos2, Nb * 4);
    }

// The SubBytes Function Substitutes the values in the
// state matrix with values in an S-box.

    static void SubBytes(char[] state, int pos, int len, boolean invert) {
        char[] pTable = invert ? InvSBox : SBox;
        for (char i = 0; i < len; i++) {
            // State values index the table directly, so they must stay below 256, which the & 0xff
            // masks in the other steps keep.
            state[i + pos] = (char)(pTable[state[i + pos]] & 0xff);
        }
    }

    /**
     * The state is column-major, with row i of column j at pos + j*4 + i. Row i turns left by i,
     * or by 4 - i when inverting; for row 1, [s1,s5,s9,s13] becomes [s5,s9,s13,s1].
     */
    static void ShiftRows(char[] state, int pos, boolean invert) {
        char temp[] = new char[4];
        for (char i = 1; i < 4; i++) {
            for (char j = 0; j < 4; j++)  temp[j] = state[pos + j * 4 + i];
            char shift = (char) (invert ? (4 - i) : i);
            for (char j = 0; j < 4; j++)  state[pos + j * 4 + i] = temp[(j + shift) % 4];
        }
    }

    /**
     * Forward output a0 ^ sum ^ 2(a0^a1) works out to the coefficients 2,3,1,1. The inverse step
     * adds 4(a0^a2) or 4(a1^a3) and 8(a0^a1^a2^a3), changing them to 14,11,13,9. pos advances by 4
     * per column, so results are written back at pos-4 to pos-1.
     */
    static void MixColumns(char[] state, int pos, boolean invert) {
        char temp[] = new char[4], temp2[] = new char[4];
        for (char i = 0; i < 4; i++) {
            temp[0] = state[pos++];
            temp[1] = state[pos++];
            temp[2] = state[pos++];
            temp[3] = state[pos++];

            char sum = (char) (temp[0] ^ temp[1] ^ temp[2] ^ temp[3]);

            temp2[0] = (char) (temp[0] ^ sum ^ GfMultBy02((char)(temp[0] ^ temp[1])));
            temp2[1] = (char) (temp[1] ^ sum ^ GfMultBy02((char)(temp[1] ^ temp[2])));
            temp2[2] = (char) (temp[2] ^ sum ^ GfMultBy02((char)(temp[2] ^ temp[3])));
            temp2[3] = (char) (sum ^ temp[3] ^ GfMultBy02((char)(temp[3] ^ temp[0])));

            if (invert) {
                char temp_02 = GfMultBy02(GfMultBy02((char)(temp[0] ^ temp[2])));
                char temp_13 = GfMultBy02(GfMultBy02((char)(temp[1] ^ temp[3])));
                char temp_all = GfMultBy02((char)(temp_02 ^ temp_13));
                temp2[0] = (char) (temp2[0] ^ temp_02 ^ temp_all);
                temp2[1] = (char) (temp2[1] ^ temp_13 ^ temp_all);
                temp2[2] = (char) (temp2[2] ^ temp_02 ^ temp_all);
                temp2[3] = (char) (temp2[3] ^ temp_13 ^ temp_all);
            }
            state[pos - 4] = (char)(temp2[0] & 0xff);
            state[pos - 3] = (char)(temp2[1] & 0xff);
            state[pos - 2] = (char)(temp2[2] & 0xff);
            state[pos - 1] = (char)(temp2[3] & 0xff);
        }
    }

    static void BlockEncrypt(char[] data, int pos) {
        // add round key
        AddRoundKey(data, pos, g_roundKeyTable, 0);

        // transform rounds 1 ~ 10
        for (char i = 1; i <= Nr; i++) {
            SubBytes(data, pos, Nb * 4, false);
            ShiftRows(data, pos, false);
            // The last round skips MixColumns.
            if (i != Nr) MixColumns(data, pos, false);
            AddRoundKey(data, pos, g_roundKeyTable, i * Nb * 4);
        }
    }

    static void BlockDecrypt(char[] data, int pos) {
        // Runs the rounds in reverse order, starting from the last round key at offset 160;
        // inverse MixColumns is skipped after the first round key is added.
        AddRoundKey(data, pos, g_roundKeyTable, Nb * 4 * Nr);
        for (char i = Nr; i > 0; i--) {
            ShiftRows(data, pos, true);
            SubBytes(data, pos, Nb * 4, true);
            AddRoundKey(data, pos, g_roundKeyTable, (i - 1) * Nb * 4);
            if (i != 1) MixColumns(data, pos, true);
        }
    }

    /**
     * Doubles in GF(2^8): a shift, plus XOR with 0x1b when the high bit was set, so 0x57 becomes
     * 0xae and 0x80 becomes 0x1b.
     */
    static char GfMultBy02(char x) {
        return (char) ((char) ((x & 0x80) == 0 ? (x << 1) : ((x << 1) ^ BPOLY)) & 0xff);
    }

    // Expands the key into Nb * (Nr + 1) round key words in g_roundKeyTable.
    static void AES_Init(char[] key) {
        // The round constant starts at 1 and is doubled after each use: 01, 02, 04 through 80,
        // then 1b and 36.
        char[] temp = {1, 0, 0, 0}; // round constant

        memcpy(g_roundKeyTable, key, Nk * 4); // 复制key到g_roundKeyTable

        for (int i = Nb * 1; i < Nb * (Nr + 1); i=(char)(i+1)) {

            if (i >= Nb * Nr) {

                memcpy(g_roundKeyTable, i * 4, g_roundKeyTable, (i - 1) * 4, 4); // 最后一行
            } else {
                memcpy(g_roundKeyTable, i * 4, g_roundKeyTable, (i - 1) * 4, 4);
            }
            // Words 4, 8, up to 40 get rotated, substituted and XORed with the round constant
            // before the XOR with word i - Nk.
            if ((i % Nk) == 0) {

                RotationWord(g_roundKeyTable, i * 4); // 旋转1个char

                SubBytes(g_roundKeyTable, i * 4, 4, false); // 替换4个char

                XorBytes(g_roundKeyTable, i * 4, temp, 0, 4);

                temp[0] = GfMultBy02(temp[0]);
            }
            // fetch word (index - 4)
            XorBytes(g_roundKeyTable, i * 4, g_roundKeyTable, (i - Nk) * 4, 4);
        }

    }

    static void memcpy(char[] dest, char[] source, int size) {
        for (int i = 0; i < size; i++)
            dest[i] = source[i];
    }

    static void memcpy(char[] dest, int destpos, char[] source, int srcpos, int size) {
        for (int i = 0; i < size; i++)
            dest[i + destpos] = source[i + srcpos];
    }
    static void memcpy(char[] dest, char[] source,int size,int pos) {
        for (int i = 0; i < size; i++)
            dest[i] = source[i+pos];
    }
    static void AES_Encrypt(char[] source, char[] dest, int size, char[] init_vector) {

        // Only whole 16-char blocks are encrypted; for size 20, one block is encrypted and the
        // last 4 chars stay as copied.
        if (source != dest) {
            memcpy(dest, source, size);
        }
        int blockNumber = size / (Nb * 4); // 计算blkNum
        int pos = 0; // 当前data地址
        while (blockNumber > 0) {

            if (pos == 0) XorBytes(dest, pos, init_vector, 0, Nb * 4); // XOR with the IV, then with the block before
            else XorBytes(dest, pos, dest, pos - Nb * 4, Nb * 4);


            BlockEncrypt(dest, pos); // real encrypt
            blockNumber--;
            pos += Nb * 4 * 1;
        }
    }

/**
 * The order of the parameters is dest then source, the reverse of AES_Encrypt. pos starts at size
 * - 16, the last block when size is a multiple of 16.
 */
static void AES_Decrypt(char[] dest, char[] source, int size, char[] init_vector) {

    if (dest!=source) {
            memcpy(dest, source, size);
        }

        int pos = size - Nb * 4;
        int blockNumber = size / (Nb * 4); // 计算blkNum
        while (blockNumber > 0) {

            BlockDecrypt(dest, pos);

            if (blockNumber == 1) // IV = initVector
                XorBytes(dest, pos, init_vector, 0, Nb * 4);
            else
                XorBytes(dest, pos, dest, pos - Nb * 4, Nb * 4);
            blockNumber--;
            pos -= Nb * 4;
        }
    }

}
