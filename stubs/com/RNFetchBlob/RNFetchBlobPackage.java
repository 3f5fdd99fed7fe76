// Stand-in for the React Native plug-in package of file fetching: its native code runs only inside the
// engine, so, like the core package's stand-in, it gives no modules here.
package com.RNFetchBlob;

import com.facebook.react.shell.MainReactPackage;

public class RNFetchBlobPackage extends MainReactPackage {
}
