/*
 * Exposes a JavaScript module named Wxpay that starts WeChat payments and measures or clears the
 * HTTP and image disk caches. The constructor makes one WeChat API handle that registerApp, pay
 * and isSupported share, and registerApp gives it an app id from JavaScript. The cache methods
 * read React Native's shared OkHttp client cache and Fresco's main and small-image disk caches.
 * Every method answers through its promise, with byte sizes sent as doubles.
 */
package com.eldavia.wxapi;

import android.content.Intent;

import com.facebook.cache.disk.DiskStorageCache;
import com.facebook.cache.disk.FileCache;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import okhttp3.Cache;

class WxpayModule extends ReactContextBaseJavaModule {

    static String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Static, so one slot is shared by all module instances; each pay call overwrites it with its
     * own promise.
     */
    static Promise promise;
    /**
     * Reflected handle to Fresco's private size refresh, looked up once by updateCacheSize and
     * reused on later calls.
     */
    static Method update;
    private IWXAPI api;
    private ReactApplicationContext reactContext;
    private Intent intent;

    WxpayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Created with a null app id, so the handle gets its app id only when registerApp is
        // called.
        api = WXAPIFactory.createWXAPI(reactContext, null);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "Wxpay";
    }

    @ReactMethod
    public void registerApp(String appid) {
        api.registerApp(appid);
    }

    @ReactMethod
    public void pay(ReadableMap info, Promise promise) {
        this.promise = promise;
        // Built from the map keys appid, timestamp, noncestr, prepayid, partnerid and paysign,
        // while sign type and package value are fixed.
        PayReq request = new PayReq();
        request.appId = info.getString("appid");
        request.timeStamp = info.getString("timestamp");
        request.nonceStr = info.getString("noncestr");
        request.prepayId = info.getString("prepayid");
        request.partnerId = info.getString("partnerid");
        request.sign = info.getString("paysign");
        request.signType = "MD5";
        request.packageValue = "Sign=WXPay";
        api.sendReq(request);
    }

    @ReactMethod
    public void isSupported(Promise promise) {
        promise.resolve(api.isWXAppInstalled());
    }

    @ReactMethod
    public void clearCache(Promise promise) {
        try {
            Cache cache = OkHttpClientProvider.getOkHttpClient().cache();
            // The client may have no cache configured, in which case nothing is evicted and the
            // promise still resolves.
            if (cache != null) {
                cache.evictAll();
            }
            promise.resolve(null);
        } catch (IOException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getHttpCacheSize(Promise promise) {
        try {
            Cache cache = OkHttpClientProvider.getOkHttpClient().cache();
            // The bridge has no long type, so the byte count is sent as a double; with no cache
            // the answer is 0.
            promise.resolve(cache != null ? (double) cache.size() : 0);
        } catch (IOException e) {
            promise.reject(e);
        }
    }


    // Calls the private DiskStorageCache.maybeUpdateFileCacheSize via reflection so the cache recomputes its size.
    private void updateCacheSize(DiskStorageCache fileCache) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if(update == null) {
            update = DiskStorageCache.class.getDeclaredMethod("maybeUpdateFileCacheSize");
            update.setAccessible(true);
        }
        update.invoke(fileCache);
    }

    @ReactMethod
    public void getImageCacheSize(Promise promise) {
        FileCache fileCache = ImagePipelineFactory.getInstance().getMainFileCache();
        long size = fileCache.getSize();
        // A negative size is treated as not yet computed, so the private refresh is forced and the
        // size is read again.
        if (size < 0) {
            try {
                updateCacheSize((DiskStorageCache) fileCache);
            } catch (Exception e) {
                promise.reject(e);
                return ;
            }
            size = fileCache.getSize();
        }
        fileCache = ImagePipelineFactory.getInstance().getSmallImageFileCache();
        long smallFileCacheSize = fileCache.getSize();
        if (smallFileCacheSize < 0) {
            try {
                updateCacheSize((DiskStorageCache) fileCache);
            } catch (Exception e) {
                promise.reject(e);
                return ;
            }
            smallFileCacheSize = fileCache.getSize();
        }

        // Sum of both caches, e.g. 1000 bytes main plus 200 bytes small resolves 1200.0.
        promise.resolve((double) (size + smallFileCacheSize));
    }

    @ReactMethod
    public void clearImageCache(Promise promise) {
        // Clears the main and then the small-image disk cache before resolving with null.
        ImagePipelineFactory.getInstance().getMainFileCache().clearAll();
        ImagePipelineFactory.getInstance().getSmallImageFileCache().clearAll();
        promise.resolve(null);
    }
}
