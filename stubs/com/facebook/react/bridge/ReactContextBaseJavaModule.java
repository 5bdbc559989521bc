// Stand-in for React Native's ReactContextBaseJavaModule (React Native is not served here).
package com.facebook.react.bridge;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  public @Nullable Map<String, Object> getConstants() {
    return null;
  }
}
