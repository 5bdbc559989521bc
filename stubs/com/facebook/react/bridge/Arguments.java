// Stand-in for React Native's Arguments (React Native is not served here): makes maps and arrays
// for JS as plain Java collections.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Arguments {

  public static WritableMap createMap() {
    return new JavaMap();
  }

  public static WritableArray createArray() {
    return new JavaArray();
  }

  private static class JavaMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public String getString(String name) { return (String) values.get(name); }
    /**
     * A missing key gives a NullPointerException from getInt and getDouble in this stub, where
     * React Native throws NoSuchKeyException.
     */
    @Override public int getInt(String name) { return ((Number) values.get(name)).intValue(); }
    @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
    @Override public String toString() { return values.toString(); }
  }

  private static class JavaArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public String getString(int index) { return (String) values.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
    @Override public void pushMap(ReadableMap value) { values.add(value); }
    @Override public void pushString(String value) { values.add(value); }
    @Override public String toString() { return values.toString(); }
  }
}
