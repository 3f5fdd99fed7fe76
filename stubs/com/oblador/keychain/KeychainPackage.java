// Stand-in for the React Native plug-in package of the keychain: its native code runs only inside the
// engine, so, like the core package's stand-in, it gives no modules here.
package com.oblador.keychain;

import com.facebook.react.shell.MainReactPackage;

public class KeychainPackage extends MainReactPackage {
}
