// Stand-in for the React Native plug-in package of device info: its native code runs only inside the
// engine, so, like the core package's stand-in, it gives no modules here.
package com.learnium.RNDeviceInfo;

import com.facebook.react.shell.MainReactPackage;

public class RNDeviceInfo extends MainReactPackage {
}
