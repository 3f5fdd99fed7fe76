/*
 * Exposes hexadecimal big-integer arithmetic to React Native JavaScript. Each method parses its
 * hex string arguments with BigInteger, computes the result and resolves the promise with a
 * lowercase hex string. Failures reject the promise with an error code and never throw back to the
 * caller.
 */
package com.ralrario.mobile.android.bigInt;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.math.BigInteger;

public class RNBigIntModule extends ReactContextBaseJavaModule {

    /* Errors */
    private static final String E_ARITHMETIC_ERR = "E_ARITHMETIC_ERR";
    private static final String E_OTHER_ERR = "E_OTHER_ERR";
    /* Errors - END */

    public RNBigIntModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void modPow(String base, String exponent, String modulus, Promise promise) {
        try {
            // All inputs are radix-16 text, and a leading minus sign is accepted. Malformed hex
            // raises NumberFormatException, which lands in the E_OTHER_ERR branch.
            BigInteger b = new BigInteger(base, 16);
            BigInteger e = new BigInteger(exponent, 16);
            BigInteger m = new BigInteger(modulus, 16);

            // Example: base "3", exponent "4", modulus "5" gives 81 mod 5 = 1, resolved as "1".
            // BigInteger throws ArithmeticException when the modulus is not positive, or when the
            // exponent is negative and the base has no inverse.
            BigInteger p = b.modPow(e, m);

            promise.resolve(p.toString(16));
        } catch (ArithmeticException e) {
            promise.reject(E_ARITHMETIC_ERR, e);
        } catch (Throwable e) {
            promise.reject(E_OTHER_ERR, e);
        }
    }

    @ReactMethod
    public void mod(String value, String modulus, Promise promise) {
        try {
            BigInteger b = new BigInteger(value, 16);
            BigInteger m = new BigInteger(modulus, 16);

            // The result is never negative: "-7" mod "3" resolves "2". A zero or negative modulus
            // raises ArithmeticException.
            BigInteger p = b.mod(m);

            promise.resolve(p.toString(16));
        } catch (ArithmeticException e) {
            promise.reject(E_ARITHMETIC_ERR, e);
        } catch (Throwable e) {
            promise.reject(E_OTHER_ERR, e);
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name through the native modules registry.
        return "RNBigInt";
    }
}
