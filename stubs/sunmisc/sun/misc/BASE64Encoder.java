/*
 * Stand-in for sun.misc.BASE64Encoder (not in JDK 9+, not Android API): only encode(byte[]),
 * the member the app and library call. Real Base64 with the standard alphabet, a '\n' after
 * every 76 characters and none after the last line. Compiled apart and patched into module
 * jdk.unsupported with --patch-module.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] data) {
        return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(data);
    }
}
