// Stand-in for the React Native plug-in package of the gesture handler: its native code runs only inside the
// engine, so, like the core package's stand-in, it gives no modules here.
package com.swmansion.gesturehandler.react;

import com.facebook.react.shell.MainReactPackage;

public class RNGestureHandlerPackage extends MainReactPackage {
}
