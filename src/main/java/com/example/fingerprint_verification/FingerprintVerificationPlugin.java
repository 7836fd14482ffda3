/*
 * Serves a Flutter method channel with two calls. init sets up the shared risk SDK and answers 1
 * if an SDK instance exists and 0 otherwise. getToken builds a token request on a worker pool and
 * answers on the main thread. The SDK and the app object made from it are static, so every plugin
 * instance shares them. getToken can yield a non-empty token only after init has set the SDK;
 * without it, the call answers an empty string.
 */
package com.example.fingerprint_verification;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.RiskApp;
import com.dx.mobile.risk.RiskSdk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** FingerprintVerificationPlugin */
public class FingerprintVerificationPlugin implements FlutterPlugin, MethodCallHandler {
  ThreadPoolExecutor executor;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  static  RiskSdk riskSdk;
  static  RiskApp riskApp;
  private Context context;
  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();
    // The pool has five core threads and at most ten, with a 50-slot queue, and threads above five
    // stop after 5 idle seconds. Once the queue is full and all ten threads are busy, submit
    // throws RejectedExecutionException under the default policy.
    executor = new ThreadPoolExecutor(5,10,5, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>(50));
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "fingerprint_verification");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("init")){

        //注册SDK
        try {
           // If setup throws, riskSdk keeps its old value, so a failed retry after an earlier
           // success still answers 1.
           riskSdk=  RiskSdk.setupInstance( context);
        }catch (DXRiskErrorException e){

        }
        result.success(riskSdk == null ? 0 : 1);

    }else if (call.method.equals("getToken")){
      // The token is fetched on a pool thread, and result is answered on the main thread, the only
      // one Flutter takes replies on.
      executor.submit(()->{
        try {
          HashMap<String,String > args = (HashMap<String, String>) call.arguments;


          String appId = args.get("appId");
          String url = args.get("url");

          HashMap<String, String> params = new HashMap<>();
          params.put("KEY_URL", url);
          params.put("KEY_DELAY_MS_TIME", "2000");
          String token = null;
          if (riskSdk != null) {
            // The app object is made only once, with the appId of the first getToken call; later
            // calls reuse it even when they pass a different appId.
            if (riskApp == null) {
              riskApp = riskSdk.getRiskApp(appId);
              riskApp.setAllowPrivacyList(29439L);
            }
            token = riskApp.getToken(params);
          }

          try {

            if (result != null) {
              if (token != null) {
                final String reply = token;
                mainHandler.post(() -> result.success(reply));
              }else {
                mainHandler.post(() -> result.success(""));
              }

            }

          } catch (Exception e) {

          }
        }catch (DXRiskErrorException e) {
          try {
            mainHandler.post(() -> result.success(""));
          }catch (Exception r){

          }

        }


      });

    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    executor.shutdown();
  }
  private MethodChannel channel;
}
