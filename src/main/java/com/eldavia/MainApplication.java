/*
 * Hosts the React Native runtime. One ReactNativeHost registers the core package and the two
 * WeChat-related packages. At startup, every shared OkHttp client is set to be built from this
 * application's default client builder.
 */
package com.eldavia;

import android.app.Application;

import com.eldavia.wxapi.WxpayPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.theweflex.react.WeChatPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Built once per application instance. getReactNativeHost always returns this object, so every
   * caller gets the same package list.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // False means the host runs the bundled JavaScript.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new MainReactPackage(), new WeChatPackage(), new WxpayPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Wxpay's HTTP cache calls read the shared client's cache.
    OkHttpClientProvider.setOkHttpClientFactory(() -> OkHttpClientProvider.createClientBuilder(this).build());
  }
}
