// Stand-in for React Native: the type of a native view manager (none are made here).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
