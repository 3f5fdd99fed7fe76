/*
 * Sets up the process-wide React Native host and the app's startup work. The host lists every
 * native package the JS code may call and names the JS entry module; ReactActivity screens fetch
 * it through getReactNativeHost. onCreate then loads native libraries, starts Bugfender, logs the
 * version, reports app creation to StateManager and registers a StateManager instance for
 * connectivity broadcasts.
 */
package com.ralrario;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.bugfender.sdk.Bugfender;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.oblador.keychain.KeychainPackage;
import com.reactcommunity.rndatetimepicker.RNDateTimePickerPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.reactnativedocumentpicker.ReactNativeDocumentPicker;
import com.ralrario.mobile.android.bigInt.RNBigIntPackage;
import com.ralrario.mobile.android.dns.RNDnsPackage;
import com.ralrario.mobile.android.id.RNIDPackage;
import com.ralrario.receiver.StateManager;
import com.ralrario.service.CallService;
import com.ralrario.state.StateEvents;
import com.ralrario.util.RalrarioLogger;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;

import io.fixd.rctlocale.RCTLocalePackage;

import java.util.Arrays;
import java.util.List;

public class RalrarioApp extends Application implements ReactApplication {

  /**
   * Single host for the process; getReactNativeHost returns this same instance, so every React
   * screen shares one React instance manager.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off there is no dev menu or live reload, and the JS bundle is
      // loaded from the APK rather than from a packager.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {

      // RalrarioPackage adds the app's own native modules. Module names must stay unique across all
      // packages listed here.
      return Arrays.asList(
          new MainReactPackage(),
          new RNDnsPackage(),
          new RNBigIntPackage(),
          new KeychainPackage(),
          new RalrarioPackage(),
          new RNFetchBlobPackage(),
          new RCTLocalePackage(),
          new RNIDPackage(),
          new ReactNativeDocumentPicker(),
          new RNDeviceInfo(),
          new RNGestureHandlerPackage(),
          new ReanimatedPackage(),
          new RNCWebViewPackage(),
          new RNDateTimePickerPackage()
      );
    }

    @Override
    protected String getJSMainModuleName() {
      // Entry module name given to the bundler; it must match the path where the JS entry file is
      // written, relative to the bundler's root.
      return "target/scala-2.13/classes/android/index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before any React Native native code is loaded, which is why it comes first after
    // super.onCreate.
    SoLoader.init(this, /* native exopackage */ false);
    Bugfender.init(this, "BUGFENDER_APP_KEY_PLACEHOLDER", false);
    RalrarioLogger.logVersion();

    StateManager.sendAction(this, new StateEvents.AppCreated());
    // From Android 7 on, connectivity changes reach only receivers registered at run time.
    registerReceiver(new StateManager(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    CallService.buildChannel(this);

    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

  }


  private static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }

}
