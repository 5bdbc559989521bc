// Stand-in for React Native's ReactApplicationContext (React Native is not served here): the app's
// Android context, and the JS side that the host hands in once JS runs.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
  private DeviceEventManagerModule.RCTDeviceEventEmitter jsSide;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  public void setJSSide(DeviceEventManagerModule.RCTDeviceEventEmitter jsSide) {
    this.jsSide = jsSide;
  }

  public boolean hasActiveCatalystInstance() {
    return jsSide != null;
  }

  public <T> T getJSModule(Class<T> type) {
    return type.cast(jsSide);
  }
}
