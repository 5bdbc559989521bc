// Stand-in for React Native's ReadableMap (React Native is not served here): a map sent between native code and JS.
package com.facebook.react.bridge;

public interface ReadableMap {
  String getString(String name);

  int getInt(String name);

  double getDouble(String name);

  ReadableArray getArray(String name);
}
