package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;
import com.lansadex.util.UtilTransliterator;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HexFormat;

/**
 * Login in two function calls (proposed layout; the stand-in server reads and answers the same):
 * the session key function 118, then the authenticate function 115. Request body of both:
 *   01, B4 user length, B4 mode, 01, B4 number of pairs, 01, 01, the user name (bytes in the
 *   connection charset, raw, the length given before), then each pair:
 *   B4 key length, CLR key, B4 value length, CLR value (only when its length > 0), B4 flags 0.
 * 118: mode 0, no pairs. Reply: 08, B2 number of pairs, the pairs as above (AUTH_SESSKEY = the
 *   session key as hexadecimal text), then the status 04.
 * 115: mode 1 (logon) | 0x20 (SYSDBA) | 0x40 (SYSOPER), one pair AUTH_PASSWORD = upper-case hex of
 *   the password's UTF-8 bytes, each XOR-ed with the session key byte at the same index modulo the
 *   key length. Reply: 08 and pairs as for 118 (none need be sent), then the status 04: 0, or 1017
 *   "ORA-01017: invalid username/password; logon denied" for a wrong user or password.
 */
public class TTIFUN_OAUTH extends TTIFUNDataPacket {
    private byte[] user;
    private int mode;
    /**
     * Key and value alternate, so the length must be even; an odd length fails in streamOut at
     * pairs[i + 1].
     */
    private String[] pairs; // key, value, key, value, ...
    /**
     * Filled by streamIn; a key sent twice keeps the later value.
     */
    public HashMap<String, String> answer = new HashMap<String, String>();

    public TTIFUN_OAUTH(int funCode, byte[] user, int mode, String[] pairs) {
        this.TTCCode = 3;
        this.FUNCode = funCode;
        this.user = user;
        this.mode = mode;
        this.pairs = pairs;
    }

    public static void login(OracleNet8Communication comm, String user, String password, int mode)
        throws UtilException, SQLException {
        // Encoded once and sent unchanged in both calls.
        byte[] u = comm.transliterator.encode(user);
        TTIFUN_OAUTH key = new TTIFUN_OAUTH(118, u, 0, new String[0]);
        key.call(comm);
        String k = key.answer.get("AUTH_SESSKEY");
        // parseHex throws on text that is not even-length hexadecimal.
        byte[] kb = HexFormat.of().parseHex(k == null ? "" : k);
        byte[] p = password.getBytes(StandardCharsets.UTF_8);
        // The key repeats: with key 01 02 03, password "abcd" (61 62 63 64) becomes 60 60 60 65,
        // sent as "60606065". Without key bytes the loop stops at once, which also keeps i %
        // kb.length from dividing by zero.
        for (int i = 0; i < p.length && kb.length > 0; i++)
            p[i] ^= kb[i % kb.length];
        new TTIFUN_OAUTH(115, u, mode, new String[] {"AUTH_PASSWORD", HexFormat.of().withUpperCase().formatHex(p)}).call(comm);
    }

    @Override
    public void streamOut(final OracleDataConsumer writer) throws UtilException {
        UtilTransliterator t = writer.getTransliterator();
        writer.writeByte((byte) 1);
        writer.writeB4(user.length);
        writer.writeB4(mode);
        writer.writeByte((byte) 1);
        // This is the pair count, not the array length: two strings make one pair.
        writer.writeB4(pairs.length / 2);
        writer.writeByte((byte) 1);
        writer.writeByte((byte) 1);
        // Written raw, with no CLR framing; its length is the B4 written second.
        writer.writeBytes(user, 0, user.length);
        for (int i = 0; i < pairs.length; i += 2) {
            byte[] k = t.encode(pairs[i]), v = t.encode(pairs[i + 1]);
            writer.writeB4(k.length);
            writer.writeCLR(k, 0, k.length);
            writer.writeB4(v.length);
            // An empty value is only its zero length, with no CLR after it.
            if (v.length > 0)
                writer.writeCLR(v, 0, v.length);
            writer.writeB4(0);
        }
    }

    @Override
    public void streamIn(final OracleDataProvider reader) throws UtilException {
        UtilTransliterator t = reader.getTransliterator();
        for (int n = reader.readB2(); n > 0; n--) {
            byte[] k = reader.readVCS(), v = reader.readVCS();
            reader.readB4();
            answer.put(t.decode(k, 0, k.length), t.decode(v, 0, v.length));
        }
    }
}
