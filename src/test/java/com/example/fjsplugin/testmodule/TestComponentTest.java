/*
 * Tests TestComponent in a Robolectric activity against a local HTTP server that serves a
 * redirect, a page with no head, and plain pages that echo their path. setUp clears
 * TestComponent's static URL state and builds a fresh activity, component and WebView per test,
 * and tearDown destroys the component before stopping the server. Page loads are replayed through
 * HostExample.intercept, and posted work runs only when the main looper is idled.
 */
package com.example.fjsplugin.testmodule;

import static android.os.Looper.getMainLooper;
import static com.example.fjsplugin.testmodule.HostExample.intercept;
import static com.example.fjsplugin.testmodule.HostExample.setProp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestComponentTest {
    private HttpServer server;
    private String base;
    private Activity activity;
    private TestComponent component;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Port 0 binds any free port, and backlog 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/old")) {
                exchange.getResponseHeaders().add("Location", "/game");
                // -1 sends a 302 to /game with no body, so intercepting /old shows whether the
                // component follows redirects.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // /bare has no head element, while any other path returns
                // "<html><head></head><body>PATH</body></html>", e.g. /game1 echoes "/game1".
                byte[] page = (path.equals("/bare") ? "<p>bare</p>" : "<html><head></head><body>" + path + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These static fields outlive a test instance, so they are cleared here to keep one test's
        // URLs out of the next.
        TestComponent.gameUrls.clear();
        TestComponent.finalUrl = "";
        TestComponent.newGameUrls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        component = HostExample.create(activity);
        webView = component.getHostView();
    }

    @After
    public void tearDown() {
        component.onActivityDestroy();
        server.stop(0);
    }

    @Test
    public void showsPageWithBridge() throws Exception {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        setProp(component, "src", base + "/game");
        assertEquals(base + "/game", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidWebViewJs") instanceof TestComponent.AndroidToJs);
    }

    @Test
    public void firesPageMessagesToUniApp() throws Exception {
        setProp(component, "src", base + "/game");
        ((TestComponent.AndroidToJs) shadowOf(webView).getJavascriptInterface("AndroidWebViewJs")).messageToUniApp("hi");
        shadowOf(getMainLooper()).idle();
        assertEquals("[onPostMessage {detail=hi}]", component.firedEvents.toString());
    }

    @Test
    public void runsUniAppCallsInPage() {
        JSONObject call = new JSONObject();
        call.put("func", "setSpeed");
        // The param holds a quote, so the expected script has it escaped inside a quoted argument:
        // setSpeed("2\"").
        call.put("params", "2\"");
        component.uniAppToGameSdk(call);
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:setSpeed(\"2\\\"\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void appendsUserAgent() throws Exception {
        String origin = webView.getSettings().getUserAgentString();
        // The value is appended verbatim, leading space included, to the WebView's default agent.
        setProp(component, "userAgent", " uniapp/1");
        assertEquals(origin + " uniapp/1", webView.getSettings().getUserAgentString());
    }

    @Test
    public void injectsScriptsIntoGameAndFinalPages() throws Exception {
        // Before interceptUrl is set, every request is passed on.
        assertNull(intercept(webView, base + "/final"));
        setProp(component, "interceptUrl", "[\"" + base + "/game\", \"" + base + "/bare\", \"" + base + "/final\"]");
        // /game1 is not in the list yet gets the game script, so entries match more than exact
        // URLs; game pages get an event-listener script and final pages a setSpeed function, each
        // inserted right after <head>.
        assertTrue(intercept(webView, base + "/game1").matches("(?s)<html><head>\n<script>\n   window.addEventListener.*\\{\n.*</script>\n</head><body>/game1</body></html>"));
        assertTrue(intercept(webView, base + "/final").matches("(?s)<html><head>\n<script>\n   \\(function \\(\\).*setSpeed.*</script>\n</head><body>/final</body></html>"));
        // With no head to insert into, /bare comes back unchanged.
        assertEquals("<p>bare</p>", intercept(webView, base + "/bare"));
        assertNull(intercept(webView, base + "/other"));
        // The unclosed list still leaves /other passed on.
        setProp(component, "interceptUrl", "[\"" + base + "/other\"");
        assertNull(intercept(webView, base + "/other"));
    }

    @Test
    public void followsRedirectsAndTellsIframe() throws Exception {
        setProp(component, "interceptUrl", "[\"" + base + "/game\", \"" + base + "/final\"]");
        // /old redirects to /game, and the returned page carries the game script, so the redirect
        // is followed.
        assertTrue(intercept(webView, base + "/old").contains("messageToUniApp"));
        intercept(webView, base + "/final");
        // Within a second of the final page's request, the iframe is told the URL the game ended
        // on and the URL first requested.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:document.getElementsByTagName('iframe')[0].contentWindow.postMessage({type: 'check_location_url', url: \""
                + base + "/game\", oldUrl: \"" + base + "/old\"}, '*')", shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(TestComponent.newGameUrls.isEmpty());
    }

    @Test
    public void asksForStoragePermissions() {
        component.requestPermissions();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void uploadsChosenFiles() {
        List<Uri[]> delivered = new ArrayList<>();
        // One type with multiple set yields a PICK intent for that type with EXTRA_ALLOW_MULTIPLE
        // true.
        Intent chooser = HostExample.openChooser(webView, delivered::add, "image/*", true);
        assertEquals("android.intent.action.PICK image/* true", chooser.getAction() + " " + chooser.getType() + " "
                + chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A result with request code 2 is ignored, so nothing is delivered until the code-1
        // result.
        component.onActivityResult(2, Activity.RESULT_OK, HostExample.picked("content://f/1"));
        component.onActivityResult(1, Activity.RESULT_OK, HostExample.picked("content://f/1", "content://f/2"));
        assertArrayEquals(new Uri[]{Uri.parse("content://f/1"), Uri.parse("content://f/2")}, delivered.get(0));

        chooser = HostExample.openChooser(webView, delivered::add, "video/*", false);
        assertEquals("android.intent.action.PICK video/* false", chooser.getAction() + " " + chooser.getType() + " "
                + chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        component.onActivityResult(1, Activity.RESULT_OK, HostExample.picked("content://f/3"));
        assertArrayEquals(new Uri[]{Uri.parse("content://f/3")}, delivered.get(1));

        chooser = HostExample.openChooser(webView, delivered::add, "", false);
        assertEquals("android.intent.action.GET_CONTENT */*", chooser.getAction() + " " + chooser.getType());
        // A cancel still delivers once, with null, so each chooser answers exactly once and three
        // deliveries result.
        component.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(delivered.get(2));
        assertEquals(3, delivered.size());
        chooser = HostExample.openChooser(webView, delivered::add, "image/*,video/*", false);
        assertEquals("android.intent.action.GET_CONTENT */*", chooser.getAction() + " " + chooser.getType());
    }

    @Test
    public void destroyStopsWatcher() throws Exception {
        component.onActivityResume();
        component.onActivityPause();
        component.onActivityDestroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        setProp(component, "interceptUrl", "[\"" + base + "/final\"]");
        // Even after interceptUrl is set and a redirected page is intercepted, two seconds of
        // idling evaluate no script once the component is destroyed.
        intercept(webView, base + "/old");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }
}
