// Stand-in for React Native's NativeModule (React Native is not served here): a module JS can call.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
