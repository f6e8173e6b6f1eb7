/*
 * A uni-app component that hosts a WebView, passes messages between the loaded page and uni-app,
 * and rewrites selected HTML responses. setInterceptUrl splits a JSON URL array into the prefix
 * list gameUrls and the last entry finalUrl. MyWebViewClient handles each request on the WebView's
 * request thread: it resolves one 301/302 redirect and queues any changed URL, then for matching
 * pages fetches the HTML again and inserts an asset script before </head>. A handler loop that
 * repeats once a second drains that queue and posts check_location_url messages into the first
 * iframe. File picks requested by the page leave through startActivityForResult and return in
 * onActivityResult. The prefixes, finalUrl, the queue and gWebView are static, so every instance
 * shares them.
 */
package com.example.fjsplugin.testmodule;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TestComponent extends UniComponent<WebView> {
    /**
     * Prefixes that select pages for message.js injection. A CopyOnWriteArrayList lets the request
     * thread iterate while setInterceptUrl clears and refills the list.
     */
    public static List<String> gameUrls = new CopyOnWriteArrayList<>();

    /**
     * Filled on the request thread and drained by newGameUrlsWatcher on the handler's thread; each
     * map holds the keys "newUrl" and "oldUrl".
     */
    static ConcurrentLinkedQueue<HashMap<String, String>> newGameUrls = new ConcurrentLinkedQueue<>();

    /**
     * Set to the view most recently created by any instance, and postCheckLocationUrl always
     * targets it.
     */
    public static WebView gWebView;
    /**
     * Prefix that selects pages for kkwan_speed.js injection; an empty value turns that injection
     * off.
     */
    public static String finalUrl = "";

    private static final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;

    /**
     * Set to 1 after an enqueue. The watcher resets it to 0 before draining, so an entry added
     * during a drain sets it again and is picked up on a later tick.
     */
    private static volatile int newGameUrlsPending = 0;
    /**
     * With no Looper argument, the Handler binds to the looper of the thread that constructs the
     * component, and the watcher runs on that thread.
     */
    private final Handler handler = new Handler();
    final int REQUEST_CODE = 11111;

    /**
     * The watcher reschedules itself only while this is true.
     */
    private boolean isRunning = true;

    @UniJSMethod(uiThread = true)
    public void requestPermissions() {
        // The context is cast to Activity, so the request needs an Activity context.
        if (mUniSDKInstance.getContext() != null) {
            PermissionControler.requestPermissions(((Activity) mUniSDKInstance.getContext()), permissions, REQUEST_CODE);
        }
    }

    public TestComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected WebView initComponentHostView(Context context) {
        // Remote debugging follows the app's debuggable manifest flag.
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebView webView = new WebView(context);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> paramsFilePathCallback, FileChooserParams fileChooserParams) {
                // The permission request is not awaited, and the chooser launches right away.
                requestPermissions();
                filePathCallback = paramsFilePathCallback;

                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                Intent chooserIntent;

                if (acceptTypes.length == 1) {
                    String acceptType = acceptTypes[0];
                    if (acceptType.equals("image/*")) {
                        chooserIntent = new Intent(Intent.ACTION_PICK);
                        chooserIntent.setType("image/*");
                    } else if (acceptType.equals("video/*")) {
                        chooserIntent = new Intent(Intent.ACTION_PICK);
                        chooserIntent.setType("video/*");
                    } else {
                        chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        chooserIntent.setType("*/*");
                    }
                } else {
                    chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    chooserIntent.setType("*/*");
                }

                // 设置是否允许多选
                chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);

                // Returning true promises that the stored callback will be answered in
                // onActivityResult. When no activity can handle the intent, the callback is
                // dropped and false is returned instead.
                try {
                    ((Activity) mUniSDKInstance.getContext()).startActivityForResult(
                            Intent.createChooser(chooserIntent, "选择文件"),
                            FILE_CHOOSER_REQUEST_CODE
                    );
                    return true;
                } catch (ActivityNotFoundException ex) {
                    TestComponent.this.filePathCallback = null;
                    return false;
                }
            }
        });


        webView.setWebViewClient(new MyWebViewClient(getContext()));

        // Each new view replaces the shared reference, and then the watcher loop starts.
        gWebView = webView;

        // 定期检查变量的变化
        handler.post(newGameUrlsWatcher);

        return webView;
    }

    /**
     * Non-null only between onShowFileChooser and the matching result, or until the launch fails.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving with no pending callback, go to the
        // superclass.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && filePathCallback != null) {
            Uri[] results = null;
            // On cancel or with no data, results stays null, and WebView treats the pick as
            // cancelled.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Multiple selection arrives as ClipData and takes priority over the data string;
                // for example, three picked files give an array of three URIs.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                } else if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared after one delivery, so a later result with the same code goes to the
            // superclass.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private final Runnable newGameUrlsWatcher = new Runnable() {
        @Override
        public void run() {

            // Example: two redirects queued since the last tick are both sent now, in arrival
            // order.
            if (newGameUrlsPending != 0) {
                newGameUrlsPending = 0;
                HashMap<String, String> urlMap;
                while ((urlMap = newGameUrls.poll()) != null) {
                    postCheckLocationUrl(urlMap.get("newUrl"), urlMap.get("oldUrl"));
                }
            }

            if (isRunning) {
                // Repeats every 1000 ms on the handler's thread until isRunning turns false.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void postCheckLocationUrl(String newUrl, String oldUrl) {
        // JSON.toJSONString turns each URL into a quoted, escaped JS string literal; a null
        // becomes the bare literal null.
        if (!Objects.equals(newUrl, oldUrl)) {
            // URLs are emitted as escaped JS string literals
            final String executeStr = "document.getElementsByTagName('iframe')[0].contentWindow.postMessage({type: 'check_location_url', url: " + JSON.toJSONString(newUrl) + ", oldUrl: " + JSON.toJSONString(oldUrl) + "}, '*')";

            // evaluateJavascript must be called on the UI thread, and its result is ignored.
            this.mUniSDKInstance.runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       TestComponent.gWebView.evaluateJavascript("javascript:" + executeStr, new ValueCallback<String>() {
                                                           @Override
                                                           public void onReceiveValue(String s) {

                                                           }
                                                       });

                                                   }
                                               }
            );
        }
    }

    /**
     * Runs on the WebView's request thread, not the UI thread.
     */
    private static class MyWebViewClient extends WebViewClient {
        private final Context context;

        public MyWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {


            // This makes a blocking HTTP request before each resource loads. URLs that fail to
            // open, such as non-http schemes, come back unchanged.
            String newUrl = handleRedirect(request.getUrl().toString());
            // Only a URL that actually changed is queued for the watcher.
            if (!Objects.equals(newUrl, request.getUrl().toString())) {
                HashMap<String, String> urlMap = new HashMap<>();
                urlMap.put("newUrl", newUrl);
                urlMap.put("oldUrl", request.getUrl().toString());

                newGameUrls.add(urlMap);

                newGameUrlsPending = 1;
            }

            // Game prefixes are checked first, so a URL matching both rules receives message.js.
            if (shouldInjectToGameIframe(newUrl)) {
                return injectToGameIframe(newUrl);
            } else if (shouldInjectToFinalIframe(newUrl)) {
                return injectToFinalIframe(newUrl);
            } else {
                // The superclass returns null, which lets WebView load the resource itself.
                return super.shouldInterceptRequest(view, request);
            }
        }

        private boolean shouldInjectToFinalIframe(String url) {
            // Without this check, startsWith("") would match every URL.
            if (Objects.equals(TestComponent.finalUrl, "")) return false;
            return url != null && url.startsWith(TestComponent.finalUrl);
        }

        /**
         * True on the first prefix the URL starts with. An empty prefix in gameUrls would match
         * any non-empty URL.
         */
        private boolean shouldInjectToGameIframe(String url) {
            if (url != null && !url.isEmpty()) {
                for (String gameUrl : TestComponent.gameUrls) {
                    if (url.startsWith(gameUrl)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }

        private String handleRedirect(String url) {
            HttpURLConnection connection = null;
            try {
                URL originalUrl = new URL(url);
                connection = (HttpURLConnection) originalUrl.openConnection();
                // Disables following so the 3xx response itself can be read.
                connection.setInstanceFollowRedirects(false);
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    return new URL(originalUrl, connection.getHeaderField("Location")).toString();
                } else {

                    return url; // 返回原始URL如果不是重定向
                }
            } catch (Exception e) {
                e.printStackTrace();
                return url; // 出错时返回原始URL
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private WebResourceResponse injectToFinalIframe(String url) {
            // The page is fetched a second time with OkHttp; a failed fetch returns null, so
            // WebView loads the original page itself.
            String content = fetchContentWithOkHttp(url);
            if (content == null) return null;
            String jsToInject = "\n" +
                    "<script>\n" +
                    "   " + readFromAssets("kkwan_speed.js") + "\n" +
                    "</script>\n";

            // Only the first two pieces are rejoined. "A</head>B" becomes
            // "A<script>…</script></head>B", and text after a second "</head>" is dropped.
            // "A</head>" splits to a single piece because trailing empties are removed, so it is
            // served unchanged.
            String[] headParts = content.split("</head>");

            if (headParts.length >= 2) {
                String modifiedContent = headParts[0] + jsToInject + "</head>" + headParts[1];
                ByteArrayInputStream responseStream = new ByteArrayInputStream(modifiedContent.getBytes(StandardCharsets.UTF_8));

                HashMap<String, String> responseHeaders = new HashMap<>();

                // Served as UTF-8 HTML with status 200 and no headers, whatever the fetched
                // response's status or type.
                return new WebResourceResponse("text/html", "utf-8", HttpURLConnection.HTTP_OK, "OK", responseHeaders, responseStream);
            } else {
                ByteArrayInputStream responseStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));

                HashMap<String, String> responseHeaders = new HashMap<>();

                return new WebResourceResponse("text/html", "utf-8", HttpURLConnection.HTTP_OK, "OK", responseHeaders, responseStream);
            }
        }


        private WebResourceResponse injectToGameIframe(String url) {
            String content = fetchContentWithOkHttp(url);
            // A null here lets WebView fall back to its own load.
            if (content == null) return null;
            String jsToInject = "\n" +
                    "<script>\n" +
                    "   " + readFromAssets("message.js") + "\n" +
                    "</script>\n";

            // Splits on "</head>" in the same way as injectToFinalIframe, so the same cases apply.
            String[] headParts = content.split("</head>");

            if (headParts.length >= 2) {
                String modifiedContent = headParts[0] + jsToInject + "</head>" + headParts[1];
                ByteArrayInputStream responseStream = new ByteArrayInputStream(modifiedContent.getBytes(StandardCharsets.UTF_8));

                HashMap<String, String> responseHeaders = new HashMap<>();

                return new WebResourceResponse(
                        "text/html",
                        "utf-8",
                        HttpURLConnection.HTTP_OK,
                        "OK",
                        responseHeaders,
                        responseStream
                );
            } else {
                // 处理找不到</head>标签的情况
                ByteArrayInputStream responseStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));

                HashMap<String, String> responseHeaders = new HashMap<>();

                return new WebResourceResponse("text/html", "utf-8", HttpURLConnection.HTTP_OK, "OK", responseHeaders, responseStream);
            }
        }


        private String fetchContentWithOkHttp(String urlString) {
            // A new client is built for each call. execute() throws only on I/O failure, so the
            // body of a non-2xx response is still returned.
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(urlString)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }


        /**
         * Lines are rejoined with '\n'. A missing asset logs the error and returns what was read
         * so far, possibly an empty string, which then yields an empty script tag.
         */
        private String readFromAssets(String filename) {
            StringBuilder result = new StringBuilder();
            try {
                InputStream is = context.getAssets().open(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append('\n');
                }
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result.toString();
        }
    }

    /**
     * Exposed to the page as AndroidWebViewJs. Its methods run on a WebView background thread, so
     * fireEvent is posted to the host view's thread and delivered as onPostMessage with the text
     * under "detail".
     */
    public class AndroidToJs {
        @JavascriptInterface
        public void messageToUniApp(String message) {
            Map<String, Object> params = new HashMap<>();
            params.put("detail", message);
            getHostView().post(() -> fireEvent("onPostMessage", params));

        }
    }

    @UniComponentProp(name = "src")
    public void setSrc(String url) {
        // The interface is added before loadUrl so that the page being loaded can see it.
        this.getHostView().addJavascriptInterface(new AndroidToJs(), "AndroidWebViewJs");
        this.getHostView().loadUrl(url);
    }

    @UniComponentProp(name = "userAgent")
    public void setUserAgent(String userAgent) {
        String originUserAgent = this.getHostView().getSettings().getUserAgentString();
        // Appends to the current string, so setting "X" twice leaves "...XX".
        String newUserAgent = originUserAgent + userAgent;
        this.getHostView().getSettings().setUserAgentString(newUserAgent);
    }

    @UniJSMethod(uiThread = false)
    public void uniAppToGameSdk(JSONObject jsonObject) {
        // func is inserted as raw JavaScript, and params is passed as one quoted string. For func
        // "onPay" with params {"a":1}, the page runs onPay("{\"a\":1}"); with params missing it
        // runs onPay("null").
        String func = jsonObject.getString("func");
        String params = jsonObject.getString("params");
        final String paramsLiteral = JSON.toJSONString(String.valueOf(params));

        // The method is exposed with uiThread=false, so it hops to the UI thread before
        // evaluating.
        this.mUniSDKInstance.runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   getHostView().evaluateJavascript("javascript:" + func + "(" + paramsLiteral + ")", new ValueCallback<String>() {
                                                           @Override
                                                           public void onReceiveValue(String s) {
                                                           }
                                                       }
                                                   );
                                               }
                                           }
        );
    }

    @UniComponentProp(name = "interceptUrl")
    public void setInterceptUrl(String urlArrayJSON) {
        try {
            // Parsing happens before clear, so invalid JSON leaves the shared prefixes unchanged.
            JSONArray jsonArray = JSONArray.parseArray(urlArrayJSON);
            gameUrls.clear();
            for (int i = 0; i < jsonArray.size(); i++) {
                // The last element becomes finalUrl and the rest become prefixes. ["g1","g2","f"]
                // gives gameUrls [g1,g2] and finalUrl f, while an empty array clears gameUrls and
                // keeps the old finalUrl.
                if (i == jsonArray.size() - 1) {
                    finalUrl = jsonArray.getString(i);

                } else {
                    gameUrls.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        // Stops further rescheduling, though a tick already posted still runs once.
        isRunning = false;
        super.onActivityDestroy();
    }
}
