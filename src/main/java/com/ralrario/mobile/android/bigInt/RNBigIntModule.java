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
    public void modPow(String bb, String be, String bm, Promise promise) {
        try {
            BigInteger b = new BigInteger(bb, 16);
            BigInteger e = new BigInteger(be, 16);
            BigInteger m = new BigInteger(bm, 16);

            // Throws ArithmeticException when m is not positive, or e is negative and b has no
            // inverse mod m. Example: "3", "4", "5" gives 81 mod 5 = "1".
            BigInteger p = b.modPow(e, m);

            promise.resolve(p.toString(16));
        } catch (ArithmeticException e) {
            promise.reject(E_ARITHMETIC_ERR, e);
        } catch (Throwable e) {
            promise.reject(E_OTHER_ERR, e);
        }
    }

    @ReactMethod
    public void mod(String vb, String bm, Promise promise) {
        try {
            BigInteger b = new BigInteger(vb, 16);
            BigInteger m = new BigInteger(bm, 16);

            // The result is never negative, unlike a remainder: "-7" mod "3" gives "2".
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
        return "RNBigInt";
    }
}
