/*
 * Bridges Flutter to native HTTP. The getData call takes a JSON string, parses it into a request
 * model and sends it as a GET or POST through the OkHttp helper, replying asynchronously with a
 * JSON-wrapped response. Attaching also hands a new NativeHttpRequest to HttpRequestDelegate
 * through its static setter. A transport failure is not sent as a channel error but as a success
 * whose status is -200 and whose body is an errorMsg object, so Dart must check the status field.
 */
package com.example.native_http;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.LanleTor.sg.delegates.HttpRequestDelegate;
import com.example.native_http.okhttp.HttpMethod;
import com.example.native_http.okhttp.HttpRequestModel;
import com.example.native_http.okhttp.HttpResponseModel;
import com.example.native_http.okhttp.OkHttpUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import okhttp3.Call;

import org.json.JSONObject;

/** NativeHttpPlugin */
public class NativeHttpPlugin implements FlutterPlugin, MethodCallHandler {

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "native_http");
    channel.setMethodCallHandler(this);
    HttpRequestDelegate.setHttpRequestDelegate(new NativeHttpRequest());
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);

    } else if(call.method.equals("getData")) {

      try {
        String parameters = (String)call.arguments;
        // An empty string is rejected with -1000. A null argument throws a NullPointerException
        // here instead, and the outer catch answers it with -2000.
        if (parameters.isEmpty()) {
          result.error("-1000", "arguments is null",null);
          return;
        }
        HttpRequestModel model = new HttpRequestModel().fromJson(parameters);

        // GET sends queryParameters while POST sends parameters. Every reply is wrapped with
        // requestId so Dart can match it to its call, and is posted to the main thread, the only
        // one Flutter takes replies on.
        if (model.method == HttpMethod.GET) {
          OkHttpUtils.builder()
            .url(model.url)
            .addParam(model.queryParameters)
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .get()
            .async(new OkHttpUtils.ICallBack() {
              @Override
              public void onSuccessful(Call call, String data) {
                // The status is fixed at 200 here rather than read from the call, and data is
                // passed on as the body string.
                HttpResponseModel responseModel = new HttpResponseModel(data, model.requestId, 200);
                String jsonString = responseModel.toJsonString();
                // If toJsonString returns null, this call gets no reply at all.
                if (null != jsonString)
                  mainHandler.post(() -> result.success(jsonString));
              }
              @Override
              public void onFailure(Call call, String errMsg) {
                try {
                  // Wrapping errMsg in a JSONObject escapes its text, so a message such as timeout
                  // becomes the body {"errorMsg":"timeout"}.
                  JSONObject errorMsg = new JSONObject();
                  errorMsg.put("errorMsg", errMsg);
                  HttpResponseModel responseModel = new HttpResponseModel(errorMsg.toString(), model.requestId, -200);
                  String jsonString = responseModel.toJsonString();
                  if (null != jsonString)  mainHandler.post(() -> result.success(jsonString));
                } catch (Exception e) {
                  // A failure while building the error body becomes a channel error -2000 instead
                  // of a -200 body.
                  mainHandler.post(() -> result.error("-2000", e.toString(),null));
                }
              }
            });
        } else if (model.method == HttpMethod.POST) {
          OkHttpUtils.builder()
            .url(model.url)
            .addParam(model.parameters)
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .post(true)
            .async(new OkHttpUtils.ICallBack() {
              @Override
              public void onSuccessful(Call call, String data) {
                HttpResponseModel responseModel = new HttpResponseModel(data, model.requestId, 200);
                String jsonString = responseModel.toJsonString();
                if (null != jsonString)  mainHandler.post(() -> result.success(jsonString));
              }
              @Override
              public void onFailure(Call call, String errMsg) {
                try {
                  JSONObject errorMsg = new JSONObject();
                  errorMsg.put("errorMsg", errMsg);
                  HttpResponseModel responseModel = new HttpResponseModel(errorMsg.toString(), model.requestId, -200);
                  String jsonString = responseModel.toJsonString();
                  if (null != jsonString)  mainHandler.post(() -> result.success(jsonString));
                } catch (Exception e) {
                  mainHandler.post(() -> result.error("-2000", e.toString(),null));
                }
              }
            });
        }
      } catch (Exception e) {
        // This is reached synchronously, for example when a non-String argument throws
        // ClassCastException on the cast above. So this reply is sent on the thread onMethodCall
        // runs on and is not posted.
        result.error("-2000", e.toString(),null);
      }
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the handler is cleared here; the delegate installed on attach stays set.
    channel.setMethodCallHandler(null);
  }
  private MethodChannel channel;
  /**
   * Bound to the main looper so the helper's callbacks can post replies back to it.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
}
