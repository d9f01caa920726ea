package com.calranor.privacycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrivacyCoreTest {
    private static final String HOUSTON_KEY = "0123456789abcdef0123456789abcdef";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void keyValueStoreKeepsEachTypeAcrossSaveAndLoadUntilReset() {
        KeyValueStore store = new KeyValueStore(activity, "privacy");
        store.Load();
        store.SetBoolean("b", true);
        store.SetFloat("f", 1.5f);
        store.SetInt("i", 7);
        store.SetLong("l", 1L << 40);
        store.SetString("s", "text");
        store.SetStringSet("set", Collections.singleton("x"));
        store.Save();

        KeyValueStore again = new KeyValueStore(activity, "privacy");
        again.Load();
        assertEquals(true, again.GetBoolean("b", false));
        assertEquals(1.5f, again.GetFloat("f", 0f), 0f);
        assertEquals(7, again.GetInt("i", 0));
        assertEquals(1L << 40, again.GetLong("l", 0L));
        assertEquals("text", again.GetString("s", ""));
        assertEquals(Collections.singleton("x"), activity.getSharedPreferences("privacy", 0).getStringSet("set", null));

        again.Reset();
        store.Load();
        assertFalse(store.GetBoolean("b", false));
        assertEquals(-1, store.GetInt("i", -1));
        assertEquals("gone", store.GetString("s", "gone"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void locationReadsDeviceAndSimCountries() {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        assertEquals("DE", Location.getDeviceLocale(activity));
        assertEquals("fr", Location.getSimLocale(activity));
    }

    @Test
    public void encryptionHelpers() throws Exception {
        byte[] iv = new byte[16];
        byte[] cipherText = EncryptionHelper.Encrypt(iv, "0123456789abcdef", "héllo");
        assertEquals("héllo", EncryptionHelper.Decrypt(iv, "0123456789abcdef", cipherText));
        assertNotEquals("héllo", EncryptionHelper.Decrypt(iv, "fedcba9876543210", cipherText));

        // The second string repeats over the first's length, and XOR twice gives the first back.
        assertEquals("\u0003\u0000\u0001", EncryptionHelper.XorStrings("abc", "b"));
        assertEquals("abcde", EncryptionHelper.XorStrings(EncryptionHelper.XorStrings("abcde", "xy"), "xy"));

        assertEquals("aGk=", EncryptionHelper.ToBase64("hi"));
        assertEquals("hi", new String(EncryptionHelper.FromBase64("aGk=")));

        // The zone's form is the platform's: "GMT" on Android, "+0000" on the JVM.
        assertEquals("Tue, 14 Nov 2023 22:13:20", EncryptionHelper.ConvertToRfc7231(1700000000L).substring(0, 25));
    }

    @Test
    public void deleteAccountPayloadDecryptsWithHoustonKeyXorDate() throws Exception {
        JSONObject plain = decrypt(EncryptionHelper.CreateHoustonDeleteAccountRequestPayload(
                42, HOUSTON_KEY, 1700000000L, "app", "userId", "u-1", true));
        assertEquals(1700000000L, plain.getLong("timestamp"));
        JSONObject bi = plain.getJSONObject("services").getJSONObject("bi");
        assertEquals("app/userId/u-1/true", bi.getString("appId") + "/" + bi.getString("idType") + "/"
                + bi.getString("id") + "/" + bi.getString("isTest"));
        assertFalse(plain.getJSONObject("services").has("game"));

        JSONObject game = decrypt(EncryptionHelper.CreateHoustonDeleteAccountRequestPayload(
                42, HOUSTON_KEY, 1700000000L, "app", "userId", "u-1", false, "g1",
                new String[]{"level", "3", "odd"})).getJSONObject("services").getJSONObject("game");
        assertEquals("g1", game.getString("id"));
        assertEquals("3", game.getString("level"));
        assertEquals(2, game.length());
    }

    private static JSONObject decrypt(String payload) throws Exception {
        JSONObject envelope = new JSONObject(payload);
        assertEquals(42, envelope.getInt("gameId"));
        assertEquals("Google", envelope.getString("platform"));
        String key = EncryptionHelper.XorStrings(HOUSTON_KEY, EncryptionHelper.ConvertToRfc7231(1700000000L));
        return new JSONObject(EncryptionHelper.Decrypt(EncryptionHelper.FromBase64(envelope.getString("iv")), key,
                EncryptionHelper.FromBase64(envelope.getString("data"))));
    }
}
