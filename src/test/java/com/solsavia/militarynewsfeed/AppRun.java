package com.solsavia.militarynewsfeed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.WebServer;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher, with the stand-in web
 * server answering from the folder -Dweb.dir (by default stubs/web), waits for the feed, prints the
 * screen's texts and writes target/app-run.png. Run: mvn test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

  @Test
  public void run() throws Exception {
    // Without -Dweb.dir the stub.web.dir property is used; with neither set, the File constructor
    // gets null and throws.
    new WebServer(new File(System.getProperty("web.dir", System.getProperty("stub.web.dir")))).useAsProxy();
    final Activity activity = TestApp.launch().get();
    // The loading view hides once the feed or its error is shown.
    TestApp.waitFor(() -> !activity.findViewById(R.id.loading_container).isShown());

    View screen = activity.getWindow().getDecorView();
    System.out.println("== " + activity.getClass().getSimpleName());
    for (String text : TestApp.texts(screen)) {
      System.out.println(text);
    }
    // The bitmap is sized from the laid-out decor view.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    File png = new File("target/app-run.png");
    FileOutputStream out = new FileOutputStream(png);
    // PNG is lossless, so the quality value has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    System.out.println("== screenshot: " + png.getAbsolutePath());
  }
}
