/*
 * Performs DNS lookups for React Native JavaScript through java.net.InetAddress. resolve turns a
 * host name into all of its address strings. reverse asks for the canonical host name of an
 * address. Both settle the promise exactly once: they resolve on success, reject with
 * E_DNS_UNKNOWN_HOST when the name cannot be resolved, and reject with E_OTHER_ERR for any other
 * failure.
 */
package com.ralrario.mobile.android.dns;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RNDnsModule extends ReactContextBaseJavaModule {

    /* Errors */
    private static final String E_DNS_UNKNOWN_HOST = "E_DNS_UNKNOWN_HOST";
    private static final String E_OTHER_ERR = "E_OTHER_ERR";
    /* Errors - END */

    public RNDnsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void resolve(String host, Promise promise) {
        try {
            // Returns every IPv4 and IPv6 address found, in the order InetAddress gives them.
            InetAddress[] addrs = InetAddress.getAllByName(host);
            String[] ips = new String[addrs.length];
            for (int i = 0; i < addrs.length; i++) {
                ips[i] = addrs[i].getHostAddress();
            }
            // Converts the Java string array into a bridge array, so JavaScript receives a plain
            // array of address strings.
            promise.resolve(Arguments.fromArray(ips));
        } catch (UnknownHostException e) {
            promise.reject(E_DNS_UNKNOWN_HOST, e);
        } catch (Throwable e) {
            promise.reject(E_OTHER_ERR, e);
        }
    }

    @ReactMethod
    public void reverse(String ip, Promise promise) {
        try {
            // A literal IP is parsed without a lookup. A host name passed here is first resolved
            // forward.
            InetAddress addr = InetAddress.getByName(ip);
            // getCanonicalHostName performs the reverse lookup and may return the address text
            // itself when no name is obtained.
            promise.resolve(addr.getCanonicalHostName());
        } catch (UnknownHostException e) {
            promise.reject(E_DNS_UNKNOWN_HOST, e);
        } catch (Throwable e) {
            promise.reject(E_OTHER_ERR, e);
        }
    }

    @Override
    public String getName() {
        return "RNDns";
    }
}
