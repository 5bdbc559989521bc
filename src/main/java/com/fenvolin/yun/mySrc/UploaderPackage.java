/*
 * Hands React Native one native module, a new UploaderModule bound to the given context, and no
 * view managers.
 */
package com.fenvolin.yun.mySrc;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 注册上传模块: React Native loads UploaderModule through this package, which the app lists.
public class UploaderPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A fresh list on each call; the tests take the module as element 0.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new UploaderModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
