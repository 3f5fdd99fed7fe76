// Stand-in for React Native (the host engine, which runs only as native Android code): the
// Application side that hands the activity delegate its host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
