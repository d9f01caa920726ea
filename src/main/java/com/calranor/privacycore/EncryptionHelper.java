/*
 * Builds an encrypted data-removal request body for Houston, along with the helpers it needs:
 * AES-CTR encryption and decryption, a repeating character XOR, Base64 without line breaks and an
 * RFC 7231 style GMT date string. CreateHoustonDeleteAccountRequestPayload formats the epoch time
 * as that date and XORs the caller's key with it to get a per-request AES key. It then serialises
 * the account details to JSON, encrypts them under a fresh random 16-byte IV, and wraps IV and
 * ciphertext as Base64 in an outer JSON object. Every method is static except SetDebugLog, which
 * still flips the static debugLog shared by all instances and helpers.
 */
package com.calranor.privacycore;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

// This class is more like an aggregator of generic cryptographic functions and
// Houston stuff.

public class EncryptionHelper {
    // ============================================================================= //
    // Members
    // ============================================================================= //
    private static boolean debugLog       = false;                   // Logger knobs

    // ============================================================================= //
    // Ctor
    // ============================================================================= //
    public EncryptionHelper() {
        Logger.logVerbose(debugLog, "[EncryptionHelper] ctor");

        // Repeated calls for a library already loaded by the same class loader return without
        // loading it again, so creating several instances is harmless.
        System.loadLibrary("MxPrivacyCore");
    }

    // ============================================================================= //
    // Cryptographic functions
    // ============================================================================= //

    private static final String CipherTransformation = "AES/CTR/NoPadding";
    /**
     * Key algorithm name for SecretKeySpec; CTR with no padding makes the ciphertext exactly as
     * long as the UTF-8 plaintext, e.g. 37 bytes in give 37 bytes out.
     */
    private static final String CipherAlgorithm      = "AES";

    /**
     * Reverses Encrypt with the same IV and key string, since CTR just XORs a keystream. The key's
     * ASCII bytes must number 16, 24 or 32, or cipher.init throws InvalidKeyException. A wrong key
     * yields garbled text rather than an error, because nothing checks padding or integrity.
     */
    public static String Decrypt(final byte[] iv, final String key, final byte[] textBytes) throws Exception {
        // Characters outside ASCII are replaced by '?' here, so only a plain ASCII key keeps its
        // intended bytes.
        byte[] keyBytes = key.getBytes(StandardCharsets.US_ASCII);

        Cipher cipher = Cipher.getInstance(CipherTransformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, CipherAlgorithm), new IvParameterSpec(iv));
        byte[] plainText = cipher.doFinal(textBytes);

        // Malformed UTF-8 in the decrypted bytes is replaced with substitution characters rather
        // than rejected.
        return new String(plainText, StandardCharsets.UTF_8);
    }

    /**
     * Same key and IV rules as Decrypt; the caller supplies the IV, and the payload builder draws
     * a new random one on every call.
     */
    public static byte[] Encrypt(final byte[] iv, final String key, final String text) throws Exception {
        byte[] keyBytes   = key.getBytes(StandardCharsets.US_ASCII);
        byte[] textBytes  = text.getBytes(StandardCharsets.UTF_8);

        Cipher cipher = Cipher.getInstance(CipherTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, CipherAlgorithm), new IvParameterSpec(iv));
        return cipher.doFinal(textBytes);
    }

    // XORs text with mask repeated over its length
    public static String XorStrings(final String text, final String mask) throws Exception {
        // The result has text's length. Example: lengths 5 and 2 use mask indices 0,1,0,1,0. An
        // empty mask with a non-empty text throws ArithmeticException from the modulo, and an
        // empty text returns "".
        final char[] textChars = text.toCharArray();
        final char[] maskChars = mask.toCharArray();
        final int textLength = textChars.length;
        final int maskLength = maskChars.length;
        char[] result = new char[textLength];
        for(int i=0; i < textLength; i++) {
            // Chars are XORed as 16-bit values, so an ASCII text and mask give an ASCII result,
            // e.g. 'A' (0x41) ^ 'T' (0x54) = 0x15.
            result[i] = (char) (textChars[i] ^ maskChars[i % maskLength]);
        }

        return new String(result);
    }

    // ============================================================================= //
    // Base64 helper functions
    // ============================================================================= //
    public static byte[] FromBase64(final String text_base64) {
        // Base64 decoding without line wrapping
        return Base64.decode(text_base64.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Encodes the string's UTF-8 bytes, so FromBase64 followed by new String(bytes, UTF_8) gives
     * the text back.
     */
    public static String ToBase64(final String text) {
        // Base64 encoding without line wrapping
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String ToBase64(final byte[] text_bytes) {
        // Base64 encoding without line wrapping
        return Base64.encodeToString(text_bytes, Base64.NO_WRAP);
    }

    // ============================================================================= //
    // Text helper functions
    // ============================================================================= //

    public static String ConvertToRfc7231() {
        // Takes the current instant; the device's time zone does not matter because the formatter
        // below fixes GMT.
        Date now = Calendar.getInstance().getTime();
        return ConvertToRfc7231(now);
    }

    public static String ConvertToRfc7231(long epochInSeconds) {
        Logger.logVerbose(debugLog, "[EncryptionHelper] ConvertToRfc7231");

        final long milliInSeconds = 1000L;
        // Seconds become milliseconds, e.g. 90 becomes 90000; inputs above Long.MAX_VALUE / 1000
        // overflow and wrap.
        Date date = new Date(epochInSeconds * milliInSeconds);
        return ConvertToRfc7231(date);
    }

    public static String ConvertToRfc7231(Date date) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.ROOT keeps day and month names independent of the device language, which matters
        // because this text becomes the XOR mask for the key.
        SimpleDateFormat RFC7231 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.ROOT);
        // Fixing GMT makes the string, and therefore the derived key, depend only on the instant.
        RFC7231.setTimeZone(TimeZone.getTimeZone("GMT"));
        return RFC7231.format(date);
    }

    // ============================================================================= //
    // Houston - Make data removal payload
    // ============================================================================= //
    public static String CreateHoustonDeleteAccountRequestPayload(
                                                           final int    houstonGameID
                                                         , final String houstonKey
                                                         , final long   epochInSeconds
                                                         , final String biAppName
                                                         , final String biIDType
                                                         , final String biID
                                                         , final boolean isTest
                                                         ) throws Exception {
        // Passes null for both game arguments, so the payload gets no game section.
        return CreateHoustonDeleteAccountRequestPayload(houstonGameID, houstonKey, epochInSeconds
                                                      , biAppName, biIDType, biID, isTest
                                                      , null, null);
    }

    // ============================================================================= //
    // Houston - Make data removal payload
    // ============================================================================= //
    public static String CreateHoustonDeleteAccountRequestPayload(
                                                           final int    houstonGameID
                                                         , final String houstonKey
                                                         , final long   epochInSeconds
                                                         , final String biAppName
                                                         , final String biIDType
                                                         , final String biID
                                                         , final boolean isTest
                                                         , final String gameList
                                                         , final String[] gameInfo
                                                         ) throws Exception {
        // epochInSeconds drives both the XOR key and the timestamp field inside the encrypted
        // JSON.
        Logger.logVerbose(debugLog, "[EncryptionHelper] CreateHoustonDeleteAccountRequestPayload for [" + biAppName + "] " + biIDType + " = " + biID);

        // Generate date and per request key
        String date = ConvertToRfc7231(epochInSeconds);
        Logger.logVerbose(debugLog, "[EncryptionHelper] date: " + date);
        // The result keeps houstonKey's length, with the date repeated as the mask. A 16-character
        // key therefore gives a 16-byte AES-128 key, and any length other than 16, 24 or 32 makes
        // Encrypt throw.
        String key  = XorStrings(houstonKey,  date);
        Logger.logVerbose(debugLog, "[EncryptionHelper] key generated");

        JSONObject rootInfo = new JSONObject();
        rootInfo.put("timestamp", epochInSeconds);
        rootInfo.put("platform", "Google");
        JSONObject servicesInfo = new JSONObject();
        JSONObject biInfo = new JSONObject();
        biInfo.put("appId",  biAppName);
        biInfo.put("idType", biIDType);
        biInfo.put("id",     biID);
        // isTest is sent as the string "true" or "false", not as a JSON boolean.
        biInfo.put("isTest", isTest ? "true" : "false");
        servicesInfo.put("bi", biInfo);
        // A null or empty gameList leaves out the game section entirely, and gameInfo is then
        // ignored.
        if (gameList != null && !gameList.equals("")) {
            JSONObject gameInfos = new JSONObject();
            gameInfos.put("id", gameList);
            if (gameInfo != null) {
	            // gameInfo is read as key/value pairs, and an odd trailing element is dropped,
	            // e.g. {"a","1","b"} adds only a:1. A later duplicate key, including "id",
	            // overwrites the earlier value.
	            for (int i=0; i < gameInfo.length-1; i+=2) {
	            	gameInfos.put(gameInfo[i], gameInfo[i+1]);
	            }
            }
            servicesInfo.put("game", gameInfos);
        }
        rootInfo.put("services", servicesInfo);
        // Only this inner JSON is encrypted; gameId, iv and platform in the outer object stay
        // readable.
        String bi = rootInfo.toString();
        Logger.logVerbose(debugLog, "[EncryptionHelper] bi: " + bi);

        // Generate crypto iv
        final int ivLength = 16; // 128-bit IV length
        // 16 bytes is the AES block size, which CTR requires for its IV; a fresh random IV per
        // call keeps keystreams under one key from repeating.
        byte[] iv = new byte[ivLength];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        // Encrypt data
        byte[] cipherText = Encrypt(iv, key, bi);
        String iv_base64   = ToBase64(iv);
        String data_base64 = ToBase64(cipherText);

        // Build request data
        JSONObject houstonRequestJson = new JSONObject();
        houstonRequestJson.put("gameId",   houstonGameID);
        houstonRequestJson.put("iv",       iv_base64);
        houstonRequestJson.put("data",     data_base64);
        houstonRequestJson.put("platform", "Google");
        return houstonRequestJson.toString();
    }

    // ============================================================================= //
    // Debug
    // ============================================================================= //
    public void SetDebugLog(boolean onOff) {
        // debugLog is static, so this switches logging for every instance and every static helper
        // at once.
        debugLog = onOff;
    }

    // ============================================================================= //
}
