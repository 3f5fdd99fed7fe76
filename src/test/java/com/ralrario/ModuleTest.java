/*
 * Calls each small native module straight from Java, fetching it by its bridge name from a Host
 * and handing it a Host.Result where the bridge would hand a promise. Each test then reads the
 * result's value, error code or settled flag. The tests cover shared preferences, log forwarding
 * with a stable device id, opening a file in a viewer, hex big-integer arithmetic, DNS lookups and
 * UUID generation. JUnit builds a new ModuleTest for every test method, so each test starts with
 * its own Host.
 */
package com.ralrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ralrario.mobile.android.bigInt.RNBigIntModule;
import com.ralrario.mobile.android.dns.RNDnsModule;
import com.ralrario.mobile.android.id.RNIDModule;
import com.ralrario.module.RNFileUtil;
import com.ralrario.module.RNLoggerModule;
import com.ralrario.module.sharedpreferences.RNSharedPreferencesModule;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The small native modules, called as the bridge calls them, from the modules the React host made. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    private final Host host = new Host();

    /** Strings and booleans are stored, read and removed; missing keys give null and false. */
    @Test
    public void sharedPreferences() {
        RNSharedPreferencesModule prefs = host.module("RNSharedPreferencesModule");
        // One Result serves every call here, and each assert reads what the call just before it
        // left behind.
        Host.Result result = new Host.Result();
        prefs.setString("name", "Ann", result);
        prefs.setBoolean("on", true, result);
        prefs.getString("name", result);
        assertEquals("Ann", result.value);
        prefs.getBoolean("on", result);
        assertEquals(true, result.value);
        prefs.removeItem("name", result);
        prefs.getString("name", result);
        // A removed string key reads back as null, while a boolean key that was never set reads as
        // false, so an unset flag and a stored false look the same to callers.
        assertNull(result.value);
        prefs.getBoolean("missing", result);
        assertEquals(false, result.value);
    }

    /** Log calls reach the logger under their tag; the device id is the same on each call. */
    @Test
    public void logger() {
        RNLoggerModule logger = host.module("RNLoggerModule");
        logger.error("JS", "bad");
        logger.warn("JS", "odd");
        logger.info("JS", "fine");
        // ShadowLog keeps the calls made through android.util.Log in order, so the levels list
        // follows the call order and index 2 is the info call.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JS");
        assertEquals(List.of(Log.ERROR, Log.WARN, Log.INFO), logs.stream().map(l -> l.type).toList());
        assertEquals("fine", logs.get(2).msg);
        Host.Result first = new Host.Result();
        Host.Result second = new Host.Result();
        logger.bugfenderDeviceId(first);
        logger.bugfenderDeviceId(second);
        // Only the type and the equality of the two calls are checked, not the id's format.
        assertTrue(first.value instanceof String);
        assertEquals(first.value, second.value);
    }

    /** A file of the app opens in a viewer through the provider, resolving at the next resume; a type that no app views and other paths reject. */
    @Test
    public void fileViewer() throws Exception {
        // The viewer's filter needs CATEGORY_DEFAULT, since implicit activity starts only match
        // filters that carry it; it accepts PDF alone, which is why the unknown type below finds
        // no handler.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        // MainActivity is up before the module is called; its pause and resume further down are
        // what settle the promise.
        host.app.startActivity(MainActivity.createIntent(host.app));
        host.pump();
        // Cleared so that index 0 below is the viewer intent, not the launch of MainActivity.
        host.startedActivities.clear();
        // The file lies in the app's files directory; its content URI is the provider authority,
        // then the files path segment, then the name, as the assert on the data string shows.
        File file = new File(host.app.getFilesDir(), "doc.pdf");
        assertTrue(file.createNewFile());

        RNFileUtil files = host.module("RNFileUtil");
        Host.Result result = new Host.Result();
        files.actionViewIntent(file.getPath(), "application/pdf", result);
        host.pump();
        Intent view = host.startedActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.ralrario.provider/files/doc.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The read grant is what lets the viewer open a content URI owned by this app.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Starting the viewer alone does not settle the promise.
        assertFalse(result.settled);
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> main = (ActivityController<MainActivity>) host.activities.get(MainActivity.class);
        // Pausing and resuming MainActivity, as when the user comes back from the viewer, settles
        // it.
        main.pause().resume();
        assertTrue(result.settled);

        // Fresh Results here, so a settled state or code left from the call above cannot make
        // these checks pass.
        Host.Result unviewable = new Host.Result();
        files.actionViewIntent(file.getPath(), "application/x-unknown", unviewable);
        assertEquals("EUNSPECIFIED", unviewable.code);

        Host.Result outside = new Host.Result();
        // A path outside the files directory rejects with the same code as a type that no app
        // views.
        files.actionViewIntent("/etc/hosts", "text/plain", outside);
        assertEquals("EUNSPECIFIED", outside.code);
    }

    /** ModPow and mod on hex strings; a zero modulus and bad hex reject with their codes. */
    @Test
    public void bigInt() {
        RNBigIntModule bigInt = host.module("RNBigInt");
        Host.Result result = new Host.Result();
        // All inputs and outputs are hex: 3^4 = 81, and 81 mod 5 = 1.
        bigInt.modPow("3", "4", "5", result);
        assertEquals("1", result.value);
        // The result is never negative: -7 mod 3 gives 2, not the -1 a plain remainder gives.
        bigInt.mod("-7", "3", result);
        assertEquals("2", result.value);
        // ff is 255 and 10 is 16; 255 mod 16 = 15, printed as lower-case f.
        bigInt.mod("ff", "10", result);
        assertEquals("f", result.value);
        // A zero modulus and non-hex input reject with different codes, read from the same reused
        // Result.
        bigInt.modPow("3", "4", "0", result);
        assertEquals("E_ARITHMETIC_ERR", result.code);
        bigInt.mod("xyz", "3", result);
        assertEquals("E_OTHER_ERR", result.code);
    }

    /** Names resolve to addresses and back; a name that does not exist rejects. */
    @Test
    public void dns() {
        RNDnsModule dns = host.module("RNDns");
        Host.Result result = new Host.Result();
        dns.resolve("localhost", result);
        // Only that some address came back is checked, not which one.
        assertFalse(((List<?>) result.value).isEmpty());
        dns.reverse("127.0.0.1", result);
        assertTrue(((String) result.value).length() > 0);
        Host.Result unknown = new Host.Result();
        // The .invalid top-level domain is reserved and never resolves, so this lookup always
        // fails.
        dns.resolve("no-such-host.invalid", unknown);
        assertEquals("E_DNS_UNKNOWN_HOST", unknown.code);
    }

    /** Random ids are version 4; time ids are version 1 and give their timestamp back; ids differ, also after an earlier timestamp. */
    @Test
    public void ids() {
        RNIDModule ids = host.module("RNID");
        Host.Result result = new Host.Result();
        ids.getRandomId(result);
        assertEquals(4, UUID.fromString((String) result.value).version());

        // A timestamp in milliseconds, passed as a double because the bridge passes numbers that
        // way.
        long timestamp = 1700000000123L;
        ids.getIdForTimestamp((double) timestamp, result);
        UUID forTimestamp = UUID.fromString((String) result.value);
        assertEquals(1, forTimestamp.version());
        // UUID.timestamp() counts 100 ns units; subtracting the fixed offset and dividing by 10000
        // gives milliseconds, which must equal the input exactly.
        assertEquals(timestamp, (forTimestamp.timestamp() - 0x01B21DD213814000L) / 10000);
        // The same timestamp asked twice gives two different ids.
        ids.getIdForTimestamp((double) timestamp, result);
        assertNotEquals(forTimestamp, UUID.fromString((String) result.value));
        // Asking for an earlier time in between does not change this: the next id for the first
        // timestamp still differs from the first id and still carries exactly that timestamp.
        ids.getIdForTimestamp((double) timestamp - 1000, result);
        ids.getIdForTimestamp((double) timestamp, result);
        UUID again = UUID.fromString((String) result.value);
        assertNotEquals(forTimestamp, again);
        assertEquals(timestamp, (again.timestamp() - 0x01B21DD213814000L) / 10000);

        // The id made now must carry a time between this clock reading and the one taken after the
        // call.
        long before = System.currentTimeMillis();
        ids.getIdNow(result);
        UUID now = UUID.fromString((String) result.value);
        assertEquals(1, now.version());
        long millis = (now.timestamp() - 0x01B21DD213814000L) / 10000;
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        ids.getIdNow(result);
        // Two ids made now, one after the other, differ.
        assertNotEquals(now, UUID.fromString((String) result.value));
    }
}
