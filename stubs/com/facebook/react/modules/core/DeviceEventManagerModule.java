// Stand-in for React Native's DeviceEventManagerModule (React Native is not served here).
package com.facebook.react.modules.core;

import javax.annotation.Nullable;

public class DeviceEventManagerModule {
  // The JS side's event emitter; native code sends events to JS through it.
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, @Nullable Object data);
  }
}
