// Stand-in for the React Native plug-in package of the device locale: its native code runs only inside the
// engine, so, like the core package's stand-in, it gives no modules here.
package io.fixd.rctlocale;

import com.facebook.react.shell.MainReactPackage;

public class RCTLocalePackage extends MainReactPackage {
}
