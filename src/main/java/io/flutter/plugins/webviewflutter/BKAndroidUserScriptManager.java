/*
 * Loads chain-specific JavaScript from the app's Flutter assets once, keeps it in memory, and
 * injects it into WebViews ahead of page code. A process-wide instance is first given a Context
 * through setupWithContext. That call reads config.js to choose the test or normal asset folder,
 * then preloads the scripts keyed by resource name. addUserScriptsToWebView wraps the account
 * script and each script chosen by shouldInjectScript in a run-once guard. It registers them as
 * document-start scripts or, when the WebView lacks that feature, installs a wrapping
 * WebViewClient that evaluates them as each page starts. Nothing is injected or updated while
 * syncInjectCorejs is false.
 */
package io.flutter.plugins.webviewflutter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * UserScriptManager
 * Core functionality:
 * 1. Manage JavaScript resource preload
 * 2. Control script injection timing
 */
public class BKAndroidUserScriptManager {
  
  /**
   * Created lazily by getInstance and shared by every caller, so the loaded scripts and account
   * script are shared across all WebViews.
   */
  private static BKAndroidUserScriptManager instance;

  private static final String TAG = "BKAndroidUserScriptManager";

  /**
   * Written by addUserScriptsToWebView and updateChain but only returned by getCurrentChain;
   * injection uses the chain passed in at call time.
   */
  private String currentChain;
  
  // JavaScript preload
  private final Map<String, String> preloadedScripts = new HashMap<>();
  
  // Initial status
  private boolean isInitialized = false;
  
  /**
   * Replaced on every setupWithContext call, even after initialization; loadAssetFile opens assets
   * through it.
   */
  private Context context;
  /**
   * Set by saveAccountJS and injected under the name account ahead of the chain scripts; starts
   * empty.
   */
  private String accountJS = "";
  private static final String CORE_JS_PATH = "flutter_assets/packages/core_js/assets/chain/";
  private static final String CORE_JS_TEST_PATH = "flutter_assets/packages/core_js_test/assets/chain/";
  private static final String CONFIG_PATH = "flutter_assets/assets/json/";
  /**
   * loadEnvironmentConfiguration compares the line-joined text of config.js with this exact
   * string; any other content selects the normal script folder.
   */
  private static final String CONFIG_DEV_CONTENT = "{\"config\":\"dev\"}//release or dev";
  /**
   * Keys into preloadedScripts, one per preloaded file; INJECT_JS_ALL is injected for every chain,
   * the others only for matching chains.
   */
  private static final String INJECT_JS_ALL = "injectJS4All";
  private static final String INJECT_JS_TRX = "injectJS4TRX";
  private static final String INJECT_JS_VS = "injectJS4VS";
  private static final String INJECT_JS_KHT = "injectJS4KHT";
  private static final String INJECT_JS_APT = "injectJS4APT";
  private static final String INJECT_JS_STARKNET = "injectJS4STARKNET";
  /**
   * Read by loadAssetFile to pick CORE_JS_TEST_PATH, so it must be settled before preloading,
   * which setupWithContext's call order ensures.
   */
  private boolean isTestEnvironment = false;
  private static final List<String> SPLIT_JS_LIST = Arrays.asList(
    "inject_core.js", "inject_eth.js", "inject_sol.js",
    "inject_apt.js", "inject_ar.js", "inject_base.js",
    "inject_bitcoin.js", "inject_meltevia.js", "inject_btc_babylon.js",
    "inject_btc.js", "inject_cosmos.js", "inject_eos.js",
    "inject_fuel.js", "inject_hbc.js", "inject_iost.js",
    "inject_khc.js", "inject_luna.js", "inject_near.js",
    "inject_sol_standard.js", "inject_sui.js", "inject_ton.js",
    "inject_trx.js", "inject_vs.js");

  private BKAndroidUserScriptManager() {
  }
  
  /**
   * Re-checks null inside the class lock so that threads racing on the first call end up sharing
   * one instance.
   */
  public static BKAndroidUserScriptManager getInstance() {
    if (instance == null) {
      synchronized (BKAndroidUserScriptManager.class) {
        if (instance == null) {
          instance = new BKAndroidUserScriptManager();
        }
      }
    }
    return instance;
  }
  public void setupWithContext(Context context) {
    this.context = context;
    // Runs once: the configuration must load before the scripts because it decides which asset
    // folder they are read from; later calls only swap the Context.
    if (!isInitialized) {
      loadEnvironmentConfiguration();
      preloadJavaScriptFiles();
      isInitialized = true;
    }
  }
  
  /**
   * 向WebView添加用户脚本
   * 根据WebView功能支持选择注入方式：
   * 1. 支持DOCUMENT_START_SCRIPT: 使用WebViewCompat.addDocumentStartJavaScript
   * 2. 其他情况: 使用WebViewClient fallback方案
   */
  public void addUserScriptsToWebView(WebView webView, String chain) {
    // Both gates return silently: before setupWithContext has run, or while syncInjectCorejs is
    // false.
    if (!isInitialized) {
      return;
    }
    if (!syncInjectCorejs) {
      return;
    }
  
    this.currentChain = chain;
  
    // 检查WebView是否支持DOCUMENT_START_SCRIPT
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      // 使用WebViewCompat兼容性方案
      injectScriptsUsingWebViewCompat(webView, chain);
    } else {
      // 使用WebViewClient fallback方案
      injectScriptsUsingFallback(webView, chain);
    }
  }
  
  /**
   * 使用WebViewCompat的addDocumentStartJavaScript方法注入脚本
   */
  private void injectScriptsUsingWebViewCompat(WebView webView, String chain) {
    if (!syncInjectCorejs) {
      return;
    }
    
    // 创建匹配所有来源的AllowlistSet
    Set<String> allowedOriginRules = new HashSet<>();
    // The single "*" rule lets the document-start scripts run for every origin.
    allowedOriginRules.add("*");
    
    // 注入账户JS
    String wrappedAccountJS = wrapScriptWithAntiDuplicate(accountJS, "account");
    // The wrapper always adds text, so this check passes even for an empty account script, which
    // then only sets its guard flag; a failed registration is swallowed so the chain scripts still
    // register.
    if (wrappedAccountJS.length() > 0) {
    try {
      WebViewCompat.addDocumentStartJavaScript(webView, wrappedAccountJS, allowedOriginRules);
      } catch (Exception ignored) {
    }
  }
    
    // 根据配置注入预加载的脚本
    for (Map.Entry<String, String> entry : preloadedScripts.entrySet()) {
      // HashMap iteration has no set order, so INJECT_JS_ALL is not guaranteed to register before
      // the chain scripts.
      String resourceName = entry.getKey();
      String jsContent = entry.getValue();

      if (shouldInjectScript(resourceName, chain)) {
        String wrappedScript = wrapScriptWithAntiDuplicate(jsContent, resourceName);

        // Each call adds another registration, so calling addUserScriptsToWebView twice registers
        // the scripts twice; the window flag in the wrapper keeps each from running twice in one
        // page.
        try {
          WebViewCompat.addDocumentStartJavaScript(webView, wrappedScript, allowedOriginRules);
        } catch (Exception ignored) {
        }
      }
    }
  }
  
  /**
   * 使用WebViewClient fallback方案
   */
  private void injectScriptsUsingFallback(WebView webView, String chain) {
    if (!syncInjectCorejs) {
      return;
    }
    
    // 创建并设置自定义的WebViewClient
    WebViewClient currentClient = webView.getWebViewClient();
    webView.setWebViewClient(new UserScriptWebViewClient(currentClient, chain));
  }
  
  /**
   * 加载环境配置
   */
  private void loadEnvironmentConfiguration() {
    try {
      // config.js is always read from CONFIG_PATH; a missing file throws, is ignored, and leaves
      // the normal folder selected.
      String configContent = loadAssetFile("config.js", true);
      isTestEnvironment = configContent != null && configContent.equals(CONFIG_DEV_CONTENT);
    } catch (Exception ignored) {
    }
  }
  
  /**
   * 预加载JavaScript文件
   */
  private void preloadJavaScriptFiles() {
    if (context == null) {
        Log.e(TAG, "Context is null, cannot preload JavaScript files");
      return;
    }
    
    try {
      // Missing or empty files are skipped, so the map may hold fewer than six entries;
      // INJECT_JS_KHT is filled from inject_khc.js.
      loadJavaScriptFile(INJECT_JS_ALL, "inject_all.js");
      loadJavaScriptFile(INJECT_JS_TRX, "inject_trx.js");
      loadJavaScriptFile(INJECT_JS_VS, "inject_vs.js");
      loadJavaScriptFile(INJECT_JS_KHT, "inject_khc.js");
      loadJavaScriptFile(INJECT_JS_APT, "inject_apt.js");
      loadJavaScriptFile(INJECT_JS_STARKNET, "inject_starknet.js");
    } catch (Exception ignored) {
    }
  }
  
  /**
   * 加载单个JavaScript文件
   */
  private void loadJavaScriptFile(String resourceName, String fileName) {
    try {
      String content = loadAssetFile(fileName, false);
      if (content != null && !content.isEmpty()) {
        preloadedScripts.put(resourceName, content);
      }
    } catch (Exception ignored) {
    }
  }
  
  /**
   * 从assets加载文件
   */
  private String loadAssetFile(String fileName, boolean isConfigFile) throws IOException {
    // Throws instead of returning null, so callers' catch blocks treat a missing Context like a
    // missing file.
    if (context == null) {
      throw new IOException("Context is null");
    }
    
    String filePath;
    if (isConfigFile) {
      filePath = CONFIG_PATH + fileName;
    } else {
      // Example: in the test environment, inject_trx.js is opened as
      // flutter_assets/packages/core_js_test/assets/chain/inject_trx.js.
      String basePath = isTestEnvironment ? CORE_JS_TEST_PATH : CORE_JS_PATH;
      filePath = basePath + fileName;
    }
    
    try (InputStream inputStream = context.getAssets().open(filePath);
         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
      StringBuilder content = new StringBuilder();
      String line;
      // readLine drops the line terminators: script lines get theirs back, while config.js is
      // joined with no separator for the comparison with CONFIG_DEV_CONTENT.
      while ((line = reader.readLine()) != null) {
        content.append(line).append(isConfigFile ? "" : "\n");
      }
      return content.toString();
    }
  }
  
  /**
   * 判断是否需要注入指定脚本
   */
  private boolean shouldInjectScript(String resourceName, String chain) {
    // 注入所有脚本
    if (INJECT_JS_ALL.equals(resourceName)) {
      // Callers pass the INJECT_JS_* keys, so with the preloaded map, chain "TRX" lower-cases to
      // "trx" and selects injectJS4All and injectJS4TRX, while "eth" selects only injectJS4All.
      return true;
    }
    
    // 注入核心文件
    if (resourceName.contains("inject_core") || 
        resourceName.contains("inject_base") || 
        resourceName.contains("inject_meltevia")) {
      return true;
    }
    
    // 未指定链类型或指定all时全部注入
    if (chain == null || chain.isEmpty() || "all".equalsIgnoreCase(chain)) {
      // A null, empty or "all" chain injects every preloaded script.
      return true;
    }
    
    // 根据链类型注入特定脚本
    switch (chain.toLowerCase()) {
      case "trx":
        return INJECT_JS_TRX.equals(resourceName) || resourceName.contains("inject_trx");
      case "vs":
        return INJECT_JS_VS.equals(resourceName) || resourceName.contains("inject_vs");
      case "khc":
        return INJECT_JS_KHT.equals(resourceName) || resourceName.contains("inject_khc");
      case "apt":
        return INJECT_JS_APT.equals(resourceName) || resourceName.contains("inject_apt");
      case "ethereum":
      case "eth":
        return resourceName.contains("inject_eth");
      case "bitcoin":
      case "btc":
        return resourceName.contains("inject_btc") || resourceName.contains("inject_bitcoin");
      case "solana":
      case "sol":
        return resourceName.contains("inject_sol");
      // movement_testnet uses the same script as apt.
      case "movement_testnet":
        return INJECT_JS_APT.equals(resourceName) || resourceName.contains("inject_apt");
      case "starknet":
        return INJECT_JS_STARKNET.equals(resourceName) || resourceName.contains("inject_starknet");
    }
    
    // Unrecognised chains get only the always-injected scripts.
    return false;
  }
  
  /**
   * 包装脚本以防止重复注入
   */
  private String wrapScriptWithAntiDuplicate(String jsContent, String resourceName) {
    // Example: "inject_trx.js" becomes "inject_trx", while "account" and "injectJS4TRX" are
    // unchanged; the result becomes part of the global flag name window.bk_js_<name>.
    String cleanResourceName = resourceName.replace(".js", "").replace(".", "_");
    // The sourceURL comment gives the injected code a readable script name in browser dev tools
    // and stack traces.
    String sourceUrl = "//# sourceURL=meltevia-inject-" + cleanResourceName + ".js";

    // The flag is set before the body runs, so a second run in the same window returns early. The
    // body sits inside an IIFE whose errors are logged as warnings. Script text is passed as a
    // format argument, so a % inside it is not interpreted.
    return String.format(
      "try{(function(){if(window.bk_js_%s){console.log('js ---- has been inject'); return;}window.bk_js_%s=true;\n%s\n%s\n}())}catch(e){console.warn(e)}",
      cleanResourceName, cleanResourceName, jsContent, sourceUrl);
  }
  
  /**
   * 更新链类型
   */
  public void updateChain(String chain) {
    // Ignored while syncInjectCorejs is false, like saveAccountJS.
    if (!syncInjectCorejs) {
      return;
    }
    this.currentChain = chain;
  }
  
  /**
   * 保存账户JS
   */
  public void saveAccountJS(String accountJS) {
    if (!syncInjectCorejs) {
      return;
    }
    // The document-start path copies the script at registration time, while the fallback client
    // reads this field at each page start and so picks up later changes.
    this.accountJS = accountJS;
  }
  
  /**
   * 获取所有预加载的JavaScript内容
   */
  public Map<String, String> getAllJavaScriptContent() {
    // Returns a new map, so callers cannot add or remove preloaded entries.
    return new HashMap<>(preloadedScripts);
  }
  
  /**
   * 获取当前链类型
   */
  public String getCurrentChain() {
    return currentChain;
  }
  
  /**
   * 检查是否已初始化
   */
  public boolean isInitialized() {
    return isInitialized;
  }
  
  /**
   * Public and written directly by BitKeeApiImpl; its default of false blocks injection,
   * updateChain and saveAccountJS.
   */
  public boolean syncInjectCorejs = false;
  
  /**
   * 获取JS的注入状态
   */
  public boolean getSyncInjectCorejs() {
    return syncInjectCorejs;
  }
  
  /**
   * 设置JS的注入状态
   */
  public void setSyncInjectCorejs(boolean injectCorejs) {
    syncInjectCorejs = injectCorejs;
  
  }
  
  /**
   * 包装原始WebViewClient的自定义WebViewClient
   */
  private class UserScriptWebViewClient extends WebViewClient {
    /**
     * The page, navigation, error and interception callbacks below reach the wrapped client. Every
     * other callback gets the WebViewClient default.
     */
    private final WebViewClient originalClient;
    /**
     * Fixed when the client is installed; updateChain does not change what this client injects.
     */
    private final String chain;
    
    UserScriptWebViewClient(WebViewClient originalClient, String chain) {
      this.originalClient = originalClient;
      this.chain = chain;
    }
    
    /**
     * The wrapped client sees the page start before the scripts are evaluated.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // 调用原始客户端的方法
      if (originalClient != null) {
        originalClient.onPageStarted(view, url, favicon);
      } else {
        super.onPageStarted(view, url, favicon);
      }
      // Without document-start scripts, the account and chain scripts run as each page starts.
      view.evaluateJavascript(wrapScriptWithAntiDuplicate(accountJS, "account"), null);
      // Runs for every page start, and the window flags reset with each new document, so each
      // navigation injects again.
      for (Map.Entry<String, String> entry : preloadedScripts.entrySet()) {
        if (shouldInjectScript(entry.getKey(), chain)) {
          view.evaluateJavascript(wrapScriptWithAntiDuplicate(entry.getValue(), entry.getKey()), null);
        }
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Request-based overload; the String overload below is delegated the same way.
      return originalClient != null ? originalClient.shouldOverrideUrlLoading(view, request) : super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // Delegated unchanged so any interception by the wrapped client still applies.
      return originalClient != null ? originalClient.shouldInterceptRequest(view, request) : super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if (originalClient != null) {
        originalClient.onReceivedError(view, request, error);
      } else {
        super.onReceivedError(view, request, error);
      }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // 调用原始客户端的方法
      if (originalClient != null) {
        return originalClient.shouldOverrideUrlLoading(view, url);
      } else {
        return super.shouldOverrideUrlLoading(view, url);
      }
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
      // 调用原始客户端的方法
      if (originalClient != null) {
        originalClient.onPageFinished(view, url);
      } else {
        super.onPageFinished(view, url);
      }
    }
  }
}
