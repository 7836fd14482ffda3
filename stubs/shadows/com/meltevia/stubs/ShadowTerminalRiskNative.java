// Stand-in for the terminal-risk native engine behind TerminalRiskNative.initTR/getTR (a native
// library that can't be had): initTR marks a type ready; getTR answers a JSON computed from its
// input (type, length and SHA-256 of the data), or an error JSON for a type not initialised. For
// TYPE_BGDI it also hands the result to TRCB.ccb, as the engine delivers device-info results.
// Used through @Config(shadows = ShadowTerminalRiskNative.class).
package com.meltevia.stubs;

import com.LanleTor.sg.terminalrisk.TerminalRiskNative;
import com.LanleTor.sg.terminalrisk.reflects.TRCB;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(TerminalRiskNative.class)
public class ShadowTerminalRiskNative {

    private static final Set<Integer> READY = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static void initTR(int type) {
        READY.add(type);
    }

    @Implementation
    protected static String getTR(int type, String data) throws Exception {
        JSONObject result = new JSONObject().put("type", type);
        if (!READY.contains(type)) {
            return result.put("code", -1).put("msg", "type not initialised").toString();
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
        String answer = result.put("code", 0).put("length", data == null ? 0 : data.length())
                .put("digest", String.format("%064x", new BigInteger(1, digest))).toString();
        if (type == TerminalRiskNative.TYPE_BGDI) {
            TRCB.ccb(answer);
        }
        return answer;
    }

    @Resetter
    public static void reset() {
        READY.clear();
    }
}
