package com.melbevio.keylink.utils.helpers;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.melbevio.keylink.utils.CrashReport;

import timber.log.Timber;

/**
 * Converts XPressProx reader text into output card data, using the formatting options stored in
 * preferences.
 */
public class cXPressProxHelper {

    private static final String TAG = "cXPressProxHelper";

    /**
     * The result can be null if processing fails before validation. A failure after validation
     * returns the NORMAL result with processedData still set to the raw card text.
     */
    public static XPPProcessResult ProcessXPPBytes(
            byte[] bInput,
            SharedPreferences prefs
    ) {
        XPPProcessResult result = null;
        try {
            // --- PREFERENCE & SETUP ---
            boolean addLength       = prefs.getBoolean("chk_length", true);
            boolean reverseBytes    = prefs.getBoolean("chk_reverse", false);
            boolean reverseBits     = prefs.getBoolean("chk_reverse_bits", false);
            boolean inverseBits     = prefs.getBoolean("chk_inverse_bits", false);
            String sPrefix = prefs.getString("sPrefix", "");
            String sPostfix = prefs.getString("sPostfix", "");

            //convert card bytes to ascii and strip line breaks
            String cardData = cConversion.byteArrayToAscii(bInput)
                    .replace("\r", "")
                    .replace("\n", "");
            //validate card data read
            result = IsValidCardData(cardData);
            //if not normal card data, return the validation result as is
            if (result.action != XPPAction.NORMAL) {
                // INVALID, IGNORE and RESTART_REQUIRED are returned without any formatting, prefix
                // or postfix.
                return  result;
            }

            // --- BINARY-ONLY OPERATIONS ---
            if (reverseBytes) {
                String prefix = "";
                if (cardData.startsWith("0x")) {
                    // A "0x" value keeps its first four characters out of the transform, so only
                    // the characters after them are changed.
                    prefix = cardData.substring(0, 4);
                    cardData = cardData.substring(4);
                }
                cardData = prefix + ProcessOutputHelper.ReverseBytes(cardData);
            }

            if (reverseBits) {
                String prefix = "";
                if (cardData.startsWith("0x")) {
                    prefix = cardData.substring(0, 4);
                    cardData = cardData.substring(4);
                }
                cardData = prefix + ProcessOutputHelper.ReverseBits(cardData);
            }

            if (inverseBits) {
                String prefix = "";
                if (cardData.startsWith("0x")) {
                    prefix = cardData.substring(0, 4);
                    cardData = cardData.substring(4);
                }
                cardData = prefix + ProcessOutputHelper.InverseBits(cardData);
            }

            // --- HEX LENGTH OPERATIONS ---
            if (addLength) {
                // If hex and not already binary prefixed ("0x") -> add length
                if (!cardData.startsWith("0x")) {
                    String hexStr = ProcessOutputHelper.CheckHexStrBytes(cardData);
                    // The length is counted after CheckHexStrBytes has normalised the value.
                    // "ABCDEF" gives 24 bits, which is prefixed as "18".
                    int bitLength = hexStr.length() * 4; // 4 bits per hex char
                    cardData = ProcessOutputHelper.CheckHexStrBytes(Integer.toHexString(bitLength))
                            + hexStr;
                }
            } else {
                // If length not wanted but binary prefix exists -> strip it
                if (cardData.startsWith("0x")) {
                    // Without a length, the 4-character "0x" header is dropped. With a length, it
                    // is kept as it is.
                    cardData = cardData.substring(4);
                }
            }
            // --- OUTPUT ---
            result.processedData = sPrefix + cardData + sPostfix;
            return result;

        } catch (Exception e) {
            //processing failed, return whatever result was reached
            Log.e("cXPressProxHelper", "Error in ProcessXPPBytes");
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return result;

        }
    }



    // Helper method to validate card data
    public static XPPProcessResult IsValidCardData(String card) {
        try {
            // Check for null/empty or too short data
            if (TextUtils.isEmpty(card) || card.length() < 2) {
                // Input that is null, empty or a single character is INVALID.
                Timber.tag(TAG).d("IsValidCardData: %s", card);
                return new XPPProcessResult(card, XPPAction.INVALID);
            }

            // Check for receive status
            if (card.contains("RECV")) {
                Timber.tag(TAG).d("IsValidCardData: %s", card);
                return new XPPProcessResult(card, XPPAction.IGNORE);
            }

            // Look for XPP crash
            if (card.contains("APPSCREAM")) {
                Timber.tag(TAG).d("APP Crash Detected, Restart Required: %s", card);
                return new XPPProcessResult(card, XPPAction.RESTART_REQUIRED);
            }

            // Valid card prefix or hex string
            if (card.startsWith("0x") || cConversion.isHex(card)) {
                return new XPPProcessResult(card, XPPAction.NORMAL);
            }

            // Default invalid case if none of the above conditions matched
            return new XPPProcessResult(card, XPPAction.INVALID);

        } catch (Exception ex) {
            Timber.tag(TAG).e("Error in CheckValidCardData");
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            // On exception the result carries empty data instead of the input.
            return new XPPProcessResult("", XPPAction.INVALID);
        }
    }

    public enum XPPAction {
        NORMAL,
        INVALID,
        IGNORE,
        RESTART_REQUIRED
    }

    public static class XPPProcessResult {
        public String processedData;
        public XPPAction action;

        public XPPProcessResult(String processedData, XPPAction action) {
            this.processedData = processedData;
            this.action = action;
        }
    }

}
