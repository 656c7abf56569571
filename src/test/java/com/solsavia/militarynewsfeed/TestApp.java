package com.solsavia.militarynewsfeed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.WebServer;

/** Shared steps of the tests: the stand-in web server, the launcher and waiting for background work. */
public class TestApp {

  public static File sWebDir;

  private static WebServer sServer;

  /** Starts the stand-in web server on an empty folder of documents, as the app's http proxy. */
  public static void startWeb() throws Exception {
    if (sServer != null) {
      sServer.stop();
    }
    sWebDir = Files.createTempDirectory("web").toFile();
    sServer = new WebServer(sWebDir);
    sServer.useAsProxy();
  }

  public static void serve(String url, String document) throws Exception {
    serve(url, document.getBytes(StandardCharsets.UTF_8));
  }

  public static void serve(String url, byte[] document) throws Exception {
    Files.write(new File(sWebDir, WebServer.fileName(url)).toPath(), document);
  }

  /** Starts the launcher activity that the manifest names. */
  @SuppressWarnings("unchecked")
  public static ActivityController<Activity> launch() throws Exception {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.solsavia.militarynewsfeed");
    Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(launcher, intent).setup();
  }

  /** Runs the main looper until the condition holds, while background threads do their work. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      Thread.sleep(20);
    }
  }

  /** Waits until a view with this id is shown in the activity. */
  public static void waitForShown(final Activity activity, final int id) throws Exception {
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
      }
    });
  }

  /** The texts of the shown text views under a view, in order. */
  public static List<String> texts(View view) {
    List<String> texts = new ArrayList<String>();
    if (!view.isShown()) {
      return texts;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }
}
