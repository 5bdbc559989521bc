// Stand-in for React Native's ViewManager (React Native is not served here): a native view for JS.
package com.facebook.react.uimanager;

public abstract class ViewManager {}
