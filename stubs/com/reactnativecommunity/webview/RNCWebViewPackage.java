// Stand-in for the React Native plug-in package of the web view: its native code runs only inside the
// engine, so, like the core package's stand-in, it gives no modules here.
package com.reactnativecommunity.webview;

import com.facebook.react.shell.MainReactPackage;

public class RNCWebViewPackage extends MainReactPackage {
}
