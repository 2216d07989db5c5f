/*
 * Hosts one hidden WebView overlay on an Android activity and drives it through text commands,
 * while the page's JavaScript talks back through the "fwNui" bridge. Callers pass "cmd\npayload"
 * strings to goStatic, which loads HTML or URLs, shows or hides the view, runs script and stores a
 * snapshot string. The page reads that snapshot and pushes action strings into a queue that
 * callers drain one at a time with "take". All state is static: bootStatic must run first, since
 * most view commands do nothing while web is null. pageReady is cleared on each load and set when
 * the page finishes.
 */
package com.selbetra.nui;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class NuiJs {
  /**
   * Actions from the page wait here; a concurrent queue is used because JavascriptInterface
   * methods run on a WebView background thread, not the caller's thread.
   */
  static final ConcurrentLinkedQueue<String> pendingQueue = new ConcurrentLinkedQueue<>();
  /**
   * Last payload given by "snap", handed back to the page by Bridge.snap on the bridge thread,
   * hence volatile.
   */
  static volatile String snapJson = "";
  static volatile boolean pageReady = false;
  static WebView web;
  static volatile Activity actRef;
  /**
   * lastUrl is set to "html" after inline content, so a later "open" never matches it and always
   * reloads; an empty lastBase means a null base URL.
   */
  static String lastUrl = "", lastBase = "";

  // Preferred refresh rate (Hz) for the activity window.
  public static void initActivity(Object a) { if (a instanceof Activity) actRef = (Activity) a; }
  /**
   * Does nothing until initActivity or bootStatic has stored an activity; the change is posted to
   * the UI thread and any failure is swallowed.
   */
  public static void setRefreshRate(final float hz) {
    final Activity a = actRef;
    if (a == null) return;
    a.runOnUiThread(new Runnable(){ public void run(){
      try {
        Window w = a.getWindow(); if (w == null) return;
        WindowManager.LayoutParams lp = w.getAttributes(); if (lp == null) return;
        lp.preferredRefreshRate = hz; w.setAttributes(lp);
      } catch (Throwable t) {}
    }});
  }

  /** Creates the hidden overlay WebView once; later calls do nothing. */
  public void boot(Object activity) { bootStatic(activity); }

  /** Joins the command and payload with a newline and routes to goStatic(). */
  public String go(String cmd, String payload) { return goStatic(cmd + "\n" + (payload == null ? "" : payload)); }

  /** Creates the WebView with the "fwNui" bridge and attaches it, hidden, to the activity's decor view
   *  (or the content view when the decor view is not a ViewGroup). */
  public static void bootStatic(Object activity) {
    // Only the first call with a real Activity builds the view; other arguments leave web null, so
    // "booted" keeps answering "0".
    if (web != null || !(activity instanceof Activity)) return;
    final Activity act = (Activity) activity;
    actRef = act;
    WebView wv = new WebView(act);
    WebSettings s = wv.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    wv.setBackgroundColor(Color.TRANSPARENT);
    wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    wv.addJavascriptInterface(new Bridge(), "fwNui");
    wv.setWebViewClient(new WebViewClient() {
      // Sets the flag that "show", "open" and "ready" report.
      @Override public void onPageFinished(WebView v, String u) { pageReady = true; }
    });
    wv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    wv.setVisibility(View.GONE);
    ViewGroup root = null;
    View dv = act.getWindow() != null ? act.getWindow().getDecorView() : null;
    if (dv instanceof ViewGroup) root = (ViewGroup) dv;
    if (root == null) root = act.findViewById(android.R.id.content);
    if (root != null) root.addView(wv);
    // Remote debugging is switched on only for debuggable builds.
    try { if ((act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true); } catch (Exception e) {}
    web = wv;
  }

  /** Command line is "cmd" or "cmd\npayload". */
  public static String goStatic(String line) {
    if (line == null) return "";
    int nl = line.indexOf('\n');
    // Splits at the first newline only: "open\npage.html" gives cmd "open" and data "page.html",
    // while "ready" gives data "" and extra newlines stay inside data.
    String cmd = nl < 0 ? line : line.substring(0, nl);
    String data = nl < 0 ? "" : line.substring(nl + 1);
    switch (cmd) {
      case "booted":
        return web != null ? "1" : "0";
      case "html":
        if (web != null && data != null) {
          web.setVisibility(View.VISIBLE);
          web.bringToFront();

          pageReady = false;
          lastUrl = "html";
          web.loadDataWithBaseURL(lastBase.isEmpty() ? null : lastBase, data, "text/html", "utf-8", null);
          return "1";
        }
        return "";
      case "show":
        if (web == null) return "";
        web.setVisibility(View.VISIBLE);
        web.bringToFront();
        return pageReady ? "1" : "0";
      case "open":
        if (web == null) return "";
        web.setVisibility(View.VISIBLE);
        web.bringToFront();
        // Reopening the URL that is already loaded and finished returns "1" without reloading.
        if (data != null && data.equals(lastUrl) && pageReady) return "1";
        pageReady = false;
        lastUrl = data == null ? "" : data;
        web.loadUrl(lastUrl);
        return "1";
      case "hide":
        if (web != null) web.setVisibility(View.GONE);
        return "";
      case "eval":
        if (web != null && data != null) web.evaluateJavascript(data, null);
        return "";
      case "base":
        lastBase = data == null ? "" : data;
        return "";
      case "snap":
        snapJson = data == null ? "" : data;
        return "";
      case "take":
        { String a = pendingQueue.poll(); return a != null ? a : ""; }
      case "ready":
        return pageReady ? "1" : "0";
      case "refresh_rate":
        // Non-numeric data throws and is ignored.
        try { setRefreshRate(Float.parseFloat(data.trim())); } catch (Throwable t) {}
        return "";
      default:
        return "";
    }
  }

  /** JavaScript side: queues actions and reads the current snapshot. */
  public static class Bridge {
    @JavascriptInterface
    public void act(String json) {
      // Empty strings are dropped, so "" from "take" always means the queue is empty.
      if (json != null && !json.isEmpty()) pendingQueue.offer(json);
    }

    @JavascriptInterface
    public String snap() {
      return snapJson != null ? snapJson : "";
    }
  }
}
