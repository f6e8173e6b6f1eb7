/*
 * Drives TestComponent under Robolectric the way a uni-app host would, taking each input from a
 * system property and printing what the component does with it. run builds the activity, component
 * and WebView, sets the props through their annotated setters, and replays web requests through
 * the WebViewClient. It then covers a bridge message, a uniAppToGameSdk call, the permission
 * request, a file chooser with its activity result, and the lifecycle calls, and ends with the ID
 * supplier. The static helpers here are also used by TestComponentTest and IdSupplierTest. Work
 * the component posts to the main looper only runs when that looper is idled, so the code idles it
 * after such steps.
 */
package com.example.fjsplugin.testmodule;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.bun.miitmdid.c.d.a;
import com.bun.supplier.NativeIdLibrary;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * The uni-app host's part (the runtime itself is not served here), played under Robolectric:
 * mvn test -Dtest=HostExample -Dsrc=... (README). Each property left out skips its step.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The component gets a UniSDKInstance on the activity with a null parent and null data, and
     * createView must run before getHostView returns anything, because the stub base class keeps
     * the view only there.
     */
    static TestComponent create(Activity activity) {
        TestComponent component = new TestComponent(new UniSDKInstance(activity), null, null);
        activity.setContentView(component.createView());
        // Runs any tasks posted to the main looper while the view was built, so callers see a
        // settled WebView.
        shadowOf(getMainLooper()).idle();
        return component;
    }

    /**
     * Finds each public TestComponent method whose UniComponentProp name equals name and invokes
     * it with the string. An unknown name does nothing, and several matches are all invoked; the
     * method must take one String-compatible parameter or invoke throws.
     */
    static void setProp(TestComponent component, String name, String value) throws Exception {
        for (Method method : TestComponent.class.getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && prop.name().equals(name)) {
                method.invoke(component, value);
            }
        }
    }

    /** Plays the web engine: asks the component's WebViewClient for url; null when it passes the request on. */
    static String intercept(WebView webView, String url) throws Exception {
        // The proxy answers every WebResourceRequest method with the parsed Uri, so only getUrl is
        // usable; a client calling getMethod or isForMainFrame would get a ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(HostExample.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        // A null response means the client passed the request on; otherwise the whole body is read
        // and decoded as UTF-8.
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Plays a page's file input with the given accept list; returns the chooser's intent. */
    static Intent openChooser(WebView webView, ValueCallback<Uri[]> callback, String accept, boolean multiple) {
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return accept.split(",");
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        });
        // The cast holds because createView built the WebView with the instance's context, which
        // create set to the activity.
        Activity activity = (Activity) webView.getContext();
        // Consumes the oldest intent started for a result, and throws if the component started
        // none. The returned value is the picking intent carried in EXTRA_INTENT, not the outer
        // started intent.
        return shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** What a picker hands back: one file as the data, several as clip data. */
    static Intent picked(String... files) {
        Intent data = new Intent();
        if (files.length == 1) {
            data.setData(Uri.parse(files[0]));
        } else {
            ClipData clip = ClipData.newRawUri(null, Uri.parse(files[0]));
            for (int i = 1; i < files.length; i++) {
                clip.addItem(new ClipData.Item(Uri.parse(files[i])));
            }
            data.setClipData(clip);
        }
        return data;
    }

    @Test
    public void run() throws Exception {
        // setup() runs the activity through create, start and resume before the component is
        // attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestComponent component = create(activity);
        WebView webView = component.getHostView();
        // Props are applied in this fixed order, so src is loaded before userAgent and
        // interceptUrl are set.
        for (String name : new String[]{"src", "userAgent", "interceptUrl"}) {
            if (System.getProperty(name) != null) {
                setProp(component, name, System.getProperty(name));
            }
        }
        // The default "" splits to [""], which the isEmpty check skips; "a,,b" likewise skips the
        // middle entry.
        for (String url : System.getProperty("requests", "").split(",")) {
            if (!url.isEmpty()) {
                String response = intercept(webView, url);
                System.out.println("response " + url + ": " + (response == null ? "passed on" : response));
            }
        }
        // The result is null when no bridge was registered under that name, and the message step
        // is then skipped.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidWebViewJs");
        if (System.getProperty("message") != null && bridge != null) {
            ((TestComponent.AndroidToJs) bridge).messageToUniApp(System.getProperty("message"));
        }
        if (System.getProperty("func") != null) {
            JSONObject call = new JSONObject();
            call.put("func", System.getProperty("func"));
            // A missing params property puts null into the call.
            call.put("params", System.getProperty("params"));
            component.uniAppToGameSdk(call);
            // The evaluated script only shows once the main looper has run the posted work, as in
            // TestComponentTest.
            shadowOf(getMainLooper()).idle();
            System.out.println("script evaluated: " + shadowOf(webView).getLastEvaluatedJavascript());
        }
        component.requestPermissions();
        // asked is null if the component requested nothing, and the next line would then throw.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permissions asked: " + Arrays.toString(asked.requestedPermissions));
        if (System.getProperty("accept") != null) {
            // Boolean.getBoolean is true only when the property "multiple" equals "true", ignoring
            // case.
            Intent chooser = openChooser(webView, uris -> System.out.println("files delivered: " + Arrays.toString(uris)),
                    System.getProperty("accept"), Boolean.getBoolean("multiple"));
            System.out.println("chooser: " + chooser + " multiple=" + chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            String files = System.getProperty("files");
            // Request code 1 is the one the component answers (uploadsChosenFiles shows code 2
            // delivering nothing). Without files, a cancel with null data is reported.
            component.onActivityResult(1, files == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    files == null ? null : picked(files.split(",")));
        }
        // Advances the paused main-looper clock by 1.1 s, so delayed tasks due in that span, such
        // as the watcher's tick, run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        System.out.println("script evaluated after the watcher's tick: " + shadowOf(webView).getLastEvaluatedJavascript());
        // Resume, pause and destroy run in this order; destroyStopsWatcher shows that no script is
        // evaluated after destroy.
        component.onActivityResume();
        component.onActivityPause();
        component.onActivityDestroy();
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        System.out.println("events fired: " + component.firedEvents);
        idSupplier(activity);
    }

    /** The ID SDK's part: creates a on the activity and reads the IDs of the stand-in phone given to it. */
    private static void idSupplier(Activity activity) {
        // Without an oaid property the phone IDs stay unset, so the supplier reports unsupported
        // and empty IDs; the other IDs default to "".
        if (System.getProperty("oaid") != null) {
            NativeIdLibrary.setPhoneIds(System.getProperty("oaid"), System.getProperty("vaid", ""),
                    System.getProperty("aaid", ""), System.getProperty("udid", ""));
        }
        a supplier = new a(activity);
        // Under the NativeIdLibrary shadow, a(null) copies the phone IDs set so far and ignores
        // the listener.
        supplier.a(null);
        System.out.println("ID supplier: " + ids(supplier));
        // After shutDown, the second print shows supported=false and empty IDs under the shadow.
        supplier.shutDown();
        System.out.println("ID supplier: " + ids(supplier));
    }

    /**
     * This format is the one IdSupplierTest's expected strings are written against.
     */
    static String ids(a supplier) {
        return "supported=" + supplier.isSupported() + " OAID=" + supplier.getOAID() + " VAID=" + supplier.getVAID()
                + " AAID=" + supplier.getAAID() + " UDID=" + supplier.getUDID();
    }
}
