/*
 * Robolectric tests that drive NuiJs through its text command entry point goStatic, where a
 * command word is optionally followed by a newline and a payload, and through its instance
 * wrappers. They check the single hidden WebView it attaches, what it loads, evaluates or shows,
 * and the "0", "1" or "" answers it returns. NuiJs keeps its state in static fields, so each test
 * first resets them. Most tests then boot against a real activity and simulate a successful page
 * load, while the bridge tests exchange JSON text without booting.
 */
package com.selbetra.nui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NuiJsTest {
  Activity activity;

  /** Records whether remote debugging of WebViews was switched on. */
  @Implements(WebView.class)
  public static class DebugShadowWebView extends ShadowWebView {
    /**
     * Static because the shadowed platform method is static, so the test reads the flag without a
     * shadow instance.
     */
    static boolean debugging;
    /**
     * Only records the requested flag, letting the test assert that boot leaves remote debugging
     * off.
     */
    @Implementation public static void setWebContentsDebuggingEnabled(boolean on) { debugging = on; }
  }

  @Before public void reset() {
    // Clears every static field the tests touch, since values left by one test would otherwise
    // leak into the next.
    NuiJs.web = null; NuiJs.actRef = null; NuiJs.pageReady = false;
    NuiJs.snapJson = ""; NuiJs.lastUrl = ""; NuiJs.lastBase = ""; NuiJs.pendingQueue.clear();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * Boots NuiJs and reports a successful page load for the WebView it created, returning the
   * shadow for load assertions.
   */
  ShadowWebView boot() {
    NuiJs.bootStatic(activity);
    ShadowWebView s = shadowOf(NuiJs.web);
    s.performSuccessfulPageLoadClientCallbacks();
    return s;
  }

  /**
   * Runs the work queued on the main looper; readiness and window changes only show up after this.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  @Config(shadows = DebugShadowWebView.class)
  @Test public void bootAttachesOneHiddenWebViewWithBridge() {
    DebugShadowWebView.debugging = false;
    // A non-Activity argument is ignored, so "booted" still answers "0".
    NuiJs.bootStatic("not an activity");
    assertEquals("0", NuiJs.goStatic("booted"));
    new NuiJs().boot(activity);
    assertEquals("1", NuiJs.goStatic("booted"));
    assertSame(activity.getWindow().getDecorView(), NuiJs.web.getParent());
    assertEquals(View.GONE, NuiJs.web.getVisibility());
    assertTrue(NuiJs.web.getSettings().getJavaScriptEnabled());
    assertTrue(shadowOf(NuiJs.web).getJavascriptInterface("fwNui") instanceof NuiJs.Bridge);
    assertFalse(DebugShadowWebView.debugging);
    Object first = NuiJs.web;
    // Booting again with another activity keeps the first WebView.
    NuiJs.bootStatic(Robolectric.buildActivity(Activity.class).setup().get());
    assertSame(first, NuiJs.web);
  }

  @Test public void htmlLoadsPayloadWithBaseUrl() {
    ShadowWebView s = boot();
    assertEquals("1", NuiJs.goStatic("html\n<p>a</p>\n<p>b</p>"));
    assertEquals(View.VISIBLE, NuiJs.web.getVisibility());
    // No base has been set yet, so the page loads with a null base URL; the "base" command further
    // down changes that for later "html" loads.
    assertNull(s.getLastLoadDataWithBaseURL().baseUrl);
    assertEquals("<p>a</p>\n<p>b</p>", s.getLastLoadDataWithBaseURL().data);
    assertEquals("text/html", s.getLastLoadDataWithBaseURL().mimeType);
    assertEquals("0", NuiJs.goStatic("ready"));
    idle();
    assertEquals("1", NuiJs.goStatic("ready"));
    NuiJs.goStatic("base\nfile:///android_asset/");
    new NuiJs().go("html", "<p>c</p>");
    assertEquals("file:///android_asset/", s.getLastLoadDataWithBaseURL().baseUrl);
  }

  @Test public void openSkipsReloadOfReadyUrl() {
    ShadowWebView s = boot();
    assertEquals("1", new NuiJs().go("open", "https://a.test/"));
    assertEquals(View.VISIBLE, NuiJs.web.getVisibility());
    assertEquals("https://a.test/", s.getLastLoadedUrl());
    idle();
    // Reopening the URL that is already ready answers "1" and leaves readiness intact.
    assertEquals("1", NuiJs.goStatic("open\nhttps://a.test/"));
    assertEquals("1", NuiJs.goStatic("ready"));
    // A different URL triggers a new load, so readiness drops back to "0".
    NuiJs.goStatic("open\nhttps://b.test/");
    assertEquals("0", NuiJs.goStatic("ready"));
    assertEquals("https://b.test/", s.getLastLoadedUrl());
  }

  @Test public void showAndHide() {
    boot();
    // Before any page has loaded, "show" answers "0", although the view still becomes visible.
    assertEquals("0", NuiJs.goStatic("show"));
    assertEquals(View.VISIBLE, NuiJs.web.getVisibility());
    NuiJs.goStatic("hide");
    assertEquals(View.GONE, NuiJs.web.getVisibility());
    NuiJs.goStatic("open\nhttps://a.test/");
    idle();
    NuiJs.goStatic("hide");
    assertEquals("1", NuiJs.goStatic("show"));
    assertEquals(View.VISIBLE, NuiJs.web.getVisibility());
  }

  @Test public void evalHandsScriptToWebView() {
    ShadowWebView s = boot();
    NuiJs.goStatic("eval\na();\nb();");
    assertEquals("a();\nb();", s.getLastEvaluatedJavascript());
  }

  @Test public void bridgeSnapReturnsLastSnapshot() {
    NuiJs.Bridge bridge = new NuiJs.Bridge();
    assertEquals("", bridge.snap());
    NuiJs.goStatic("snap\n{\"hp\":1}");
    NuiJs.goStatic("snap\n{\"hp\":2}");
    assertEquals("{\"hp\":2}", bridge.snap());
  }

  @Test public void takeReturnsActionsOldestFirst() {
    NuiJs.Bridge bridge = new NuiJs.Bridge();
    bridge.act("{\"a\":1}");
    // Empty and null actions are dropped, so only two entries are queued and a third "take" gets
    // "".
    bridge.act("");
    bridge.act(null);
    bridge.act("{\"a\":2}");
    assertEquals("{\"a\":1}", NuiJs.goStatic("take"));
    assertEquals("{\"a\":2}", NuiJs.goStatic("take"));
    assertEquals("", NuiJs.goStatic("take"));
  }

  @Test public void refreshRateSetsWindowAttribute() {
    NuiJs.initActivity(activity);
    NuiJs.goStatic("refresh_rate\n90");
    // Non-numeric and missing values leave the earlier 90 in place.
    NuiJs.goStatic("refresh_rate\nfast");
    NuiJs.goStatic("refresh_rate");
    idle();
    assertEquals(90f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
  }

  @Test public void commandsBeforeBootOrUnknownAnswerEmpty() {
    // Before boot, page commands answer "", as do unknown and null commands.
    assertEquals("", NuiJs.goStatic("html\n<p>a</p>"));
    assertEquals("", NuiJs.goStatic("open\nhttps://a.test/"));
    assertEquals("", NuiJs.goStatic("show"));
    assertEquals("", NuiJs.goStatic("nope"));
    assertEquals("", NuiJs.goStatic(null));
  }
}
