package com.meltevia.host;

import android.content.Context;

import com.LanleTor.sg.EncryptionKeyManager;
import com.LanleTor.sg.terminalrisk.SecondPartyReflects;
import com.LanleTor.sg.terminalrisk.TerminalRiskNative;
import com.LanleTor.sg.terminalrisk.reflects.TR;
import com.LanleTor.sg.terminalrisk.reflects.TRCB;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lines that play the terminal-risk native engine, which calls the SDK's entry points, and the app,
 * which hands the SDK its values:
 * <pre>
 * {"engine":"setA_key","args":["a-key"]}          also setEncryptionSgconfig
 * {"engine":"r01","args":["route","event","method",null,null]}
 * {"engine":"hr01","args":["http://127.0.0.1:8080/x","GET","{\"k\":\"v\"}",5]}
 * {"engine":"gsc"}  {"engine":"ts"}  {"engine":"clearSignatureCache"}  {"engine":"scb"}
 * {"engine":"initTR","args":[2]}  {"engine":"getTerminalRiskResult","args":[2,{"k":"v"}]}
 * </pre>
 * Each prints {"engine":name,"value":..}, then runs the main looper for "wait" ms (300 unless
 * given) so that what the call posted there (a call to Dart) is printed too. The scb callback
 * prints {"onDIResponse":result}.
 */
public class EngineLines {
    private final Host host;

    EngineLines(Host host) {
        this.host = host;
    }

    public void handle(JSONObject input) throws Exception {
        String name = input.getString("engine");
        JSONArray args = input.has("args") ? input.getJSONArray("args") : new JSONArray();
        Context context = host.activity.getApplicationContext();
        Object value = null;
        switch (name) {
            case "setEncryptionSgconfig":
                EncryptionKeyManager.getInstance().setEncryptionSgconfig(str(args, 0));
                break;
            case "setA_key":
                EncryptionKeyManager.getInstance().setA_key(str(args, 0));
                break;
            case "r01":
                value = SecondPartyReflects.r01(str(args, 0), str(args, 1), str(args, 2), str(args, 3), str(args, 4));
                break;
            case "gsc":
                value = SecondPartyReflects.gsc();
                break;
            case "hr01":
                value = SecondPartyReflects.hr01(str(args, 0), str(args, 1), str(args, 2), args.getInt(3));
                break;
            case "ts":
                value = TR.ts(context);
                break;
            case "clearSignatureCache":
                TR.clearSignatureCache(context);
                break;
            case "scb":
                TRCB.scb(result -> host.print(new JSONObject(Host.map("onDIResponse", result))));
                break;
            case "initTR":
                TerminalRiskNative.initTR(args.getInt(0));
                break;
            case "getTerminalRiskResult":
                value = args.opt(1) instanceof JSONObject
                        ? TerminalRiskNative.getTerminalRiskResult(args.getInt(0), (HashMap<String, Object>) Host.toJava(args.get(1)))
                        : TerminalRiskNative.getTerminalRiskResult(args.getInt(0), str(args, 1));
                break;
            default:
                throw new IllegalArgumentException("unknown engine call " + name);
        }
        host.print(new JSONObject(Host.map("engine", name, "value", value)));
        long deadline = System.currentTimeMillis() + input.optLong("wait", 300);
        do {
            host.idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < deadline);
    }

    private static String str(JSONArray args, int index) throws Exception {
        return args.isNull(index) ? null : String.valueOf(args.get(index));
    }
}
