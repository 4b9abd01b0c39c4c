/*
 * Runs the app under Robolectric to check the launcher component, the file provider's scope, the
 * WeChat entry activities, and the Wxpay module's payment and cache methods. Modules come from the
 * application's own React host, so the tests use exactly the packages MainApplication registers.
 * Promise-based methods are driven synchronously by a helper that returns the resolved value.
 */
package com.eldavia.wxapi;

import static org.junit.Assert.*;

import android.content.Intent;
import com.eldavia.FileProvider;
import com.eldavia.MainActivity;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.*;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.soloader.SoLoader;
import com.sun.net.httpserver.HttpServer;
import com.theweflex.react.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.Consumer;
import okhttp3.Request;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * module() casts this context's application to ReactApplication, so that application must
   * implement it.
   */
  ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

  /**
   * Builds the first module of the first registered package that is an instance of type, against
   * this test's context. If no package matches, get() throws NoSuchElementException. For
   * WxpayPackage, each call yields a separate module.
   */
  NativeModule module(Class<?> type) {
    ReactApplication app = (ReactApplication) context.getApplicationContext();
    return app.getReactNativeHost().getReactInstanceManager().getPackages().stream()
        .filter(type::isInstance).findFirst().get().createNativeModules(context).get(0);
  }

  /**
   * A rejection fails the test, and the sentinel check fails if the method returns without
   * settling, so the method must settle before it returns.
   */
  static Object resolved(Consumer<Promise> method) {
    // A one-element array lets the lambda store the value, because a captured local must be
    // effectively final.
    Object[] result = {"unsettled"};
    method.accept(new PromiseImpl(args -> result[0] = args[0], args -> fail()));
    assertNotEquals("unsettled", result[0]);
    return result[0];
  }

  {
    // This instance initializer runs before each test, so SoLoader is in test mode before any
    // React code loads.
    SoLoader.setInTestMode();
  }

  @Test
  public void launcherLoadsTheEldaviaComponent() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("eldavia", activity.getReactDelegate().getReactRootView().getJSModuleName());
  }

  @Test
  public void fileProviderSharesTheFilesDirectoryOnly() throws Exception {
    File file = new File(context.getFilesDir(), "a");
    Files.write(file.toPath(), "hi".getBytes());
    assertEquals("hi", new String(context.getContentResolver()
        .openInputStream(FileProvider.getUriForFile(context, "com.eldavia.fileprovider", file)).readAllBytes()));
    // The cache directory lies outside the shared files area, so getting a URI for it must be
    // refused.
    assertThrows(IllegalArgumentException.class,
        () -> FileProvider.getUriForFile(context, "com.eldavia.fileprovider", context.getCacheDir()));
  }

  @Test
  public void entryActivitiesHandIntentsOnAndFinish() {
    WeChatModule weChat = (WeChatModule) module(WeChatPackage.class);
    // The WeChat module is initialized and registered before either entry activity is built. An
    // empty intent then has each activity finishing by the end of setup.
    weChat.initialize();
    weChat.registerApp("wx0", args -> {});
    Intent intent = new Intent();
    assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get().isFinishing());
  }

  @Test
  public void paysWithWeChatAbsent() {
    WxpayModule wxpay = (WxpayModule) module(WxpayPackage.class);
    wxpay.registerApp("wx0");
    // Null callbacks discard whatever pay settles with. The test only needs pay to return without
    // throwing.
    wxpay.pay(JavaOnlyMap.of("appid", "wx0", "timestamp", "1", "noncestr", "n", "prepayid", "p",
        "partnerid", "1", "paysign", "s"), new PromiseImpl(null, null));
    // The Robolectric environment has no WeChat app, so isSupported is expected to resolve false.
    assertEquals(false, resolved(wxpay::isSupported));
  }

  @Test
  public void httpCacheIsCountedAndEmptied() throws Exception {
    // Port 0 picks a free port. Every path answers 200 with max-age=60, so OkHttp may cache the
    // response.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
      // A length of -1 sends no response body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    Request request = new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort()).build();
    WxpayModule wxpay = (WxpayModule) module(WxpayPackage.class);
    // Uses the provider's shared client built by MainApplication's factory. The response is closed
    // so the call completes.
    OkHttpClientProvider.getOkHttpClient().newCall(request).execute().close();
    // Sizes resolve as doubles, hence the cast before comparing.
    assertTrue((double) resolved(wxpay::getHttpCacheSize) > 0);
    resolved(wxpay::clearCache);
    assertEquals(0.0, resolved(wxpay::getHttpCacheSize));
    // After clearing, the same request still succeeds through the shared client.
    assertTrue(OkHttpClientProvider.getOkHttpClient().newCall(request).execute().isSuccessful());
    server.stop(0);
  }

  @Test
  public void imageCachesAreSummedAndCleared() throws Exception {
    // The factory must be initialized before getInstance is called.
    ImagePipelineFactory.initialize(context);
    ImagePipelineFactory images = ImagePipelineFactory.getInstance();
    WxpayModule wxpay = (WxpayModule) module(WxpayPackage.class);
    assertEquals(0.0, resolved(wxpay::getImageCacheSize));
    images.getMainFileCache().insert(new SimpleCacheKey("a"), out -> out.write(new byte[100]));
    images.getSmallImageFileCache().insert(new SimpleCacheKey("b"), out -> out.write(new byte[50]));
    // 100 bytes in the main file cache plus 50 in the small-image cache gives 150, so both caches
    // are summed.
    assertEquals(150.0, resolved(wxpay::getImageCacheSize));
    resolved(wxpay::clearImageCache);
    assertEquals(0.0, resolved(wxpay::getImageCacheSize));
  }
}
