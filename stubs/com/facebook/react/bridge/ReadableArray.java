// Stand-in for React Native's ReadableArray (React Native is not served here): an array sent between native code and JS.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  String getString(int index);

  ReadableMap getMap(int index);
}
