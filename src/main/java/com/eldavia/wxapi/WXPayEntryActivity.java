/*
 * Hands its launch intent to WeChatModule.handleIntent during onCreate, then calls finish so the
 * activity closes right away.
 */
package com.eldavia.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.theweflex.react.WeChatModule;

public class WXPayEntryActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      WeChatModule.handleIntent(getIntent());
      finish();
  }
}
