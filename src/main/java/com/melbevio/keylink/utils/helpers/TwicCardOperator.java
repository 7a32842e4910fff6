package com.melbevio.keylink.utils.helpers;

import android.util.Log;

/**
 * The TwicCardOperator class parses CHUID data according to the TWIC spec,
 * extracts relevant fields (e.g. FASC-N, GUID, Certificate/128-bit FASC-N),
 * and builds Wiegand-like bit output. It also modifies TWICFields to track parsed results.
 */
public class TwicCardOperator {

    private static final String TAG = "TwicCardOperator";

    /**
     * TLV structure used to hold tag, length, and value parsed from a TLV string.
     */
    private static class TLV {
        final String tag;
        final int length;
        final String value;
        /**
         * headerLen is counted in hex characters and covers the tag, the length byte and any extra
         * length bytes. value may be shorter than length × 2 when the buffer ends early.
         */
        final int headerLen;

        TLV(String tag, int length, String value, int headerLen) {
            this.tag = tag;
            this.length = length;
            this.value = value;
            this.headerLen = headerLen;
        }
    }

    /**
     * Fields decoded from a TWIC card's FASC-N and CHUID.
     */
    public static class TWICFields {
        public String credentialNumber;
        public String systemCode;
        public String agencyCode;
        public String personIdentifier;
        public String individualCredentialIssue;
        public String credentialSeries;
        public String organizationCategoryName;
        public String organizationCategoryCode;
        public String organizationIdentifier;
        public String personAssociationName;
        public String personAssociationCode;
        public String cardDataOutput;
        public String LRC_val;
        public String guid128;
        public String expDate;
        public String expHex;
        public String GUID;

        public void setFromFascn(String fascn) {
            // Positions 0, 5, 10, 17, 19 and 21 are skipped. They hold the start and separator
            // characters that processBitFormat writes back as 11010 and 10110. Only the first 38
            // characters are read; a 25-byte FASC-N decodes to 40.
            if (fascn != null && fascn.length() >= 38) {
                // Start index 1 and length 4
                this.agencyCode            = fascn.substring(1, 5);

                // Start index 6 and length 4
                this.systemCode            = fascn.substring(6, 10);

                // Start index 11 and length 6
                this.credentialNumber      = fascn.substring(11, 17);

                // Start index 18 and length 1
                this.credentialSeries      = fascn.substring(18, 19);

                // Start index 20 and length 1
                this.individualCredentialIssue = fascn.substring(20, 21);

                // Start index 22 and length 10
                this.personIdentifier      = fascn.substring(22, 32);

                // Start index 32 and length 1
                this.organizationCategoryCode = fascn.substring(32, 33);

                // Start index 33 and length 4
                this.organizationIdentifier   = fascn.substring(33, 37);

                // Start index 37 and length 1
                this.personAssociationCode    = fascn.substring(37, 38);

            } else {
                // Insufficient length: clear the fields
                this.credentialNumber = "";
                this.systemCode = "";
                this.agencyCode = "";
                this.personIdentifier = "";
                this.individualCredentialIssue = "";
                this.credentialSeries = "";
                this.organizationIdentifier = "";
                this.organizationCategoryCode = "";
                this.personAssociationCode = "";
            }
        }

        public void processOrgNumbers() {
            // organizationCategory processing
            switch(this.organizationCategoryCode) {
                case "1": this.organizationCategoryName = "Federal";    break;
                case "2": this.organizationCategoryName = "State";      break;
                case "3": this.organizationCategoryName = "Commercial"; break;
                case "4": this.organizationCategoryName = "Foreign";    break;
                default: this.organizationCategoryName = "Unknown";     break;
            }

            // personAssociation processing
            switch(this.personAssociationCode) {
                case "1": this.personAssociationName = "Employee";          break;
                case "2": this.personAssociationName = "Civil";             break;
                case "3": this.personAssociationName = "Executive Staff";   break;
                case "4": this.personAssociationName = "Uniformed Service"; break;
                case "5": this.personAssociationName = "Contractor";        break;
                default: this.personAssociationName = "Unknown";           break;
            }
        }

        public void clearAll() {
            this.credentialNumber          = "";
            this.systemCode                = "";
            this.agencyCode                = "";
            this.personIdentifier          = "";
            this.individualCredentialIssue = "";
            this.credentialSeries          = "";
            this.organizationCategoryName  = "";
            this.organizationCategoryCode  = "";
            this.organizationIdentifier    = "";
            this.personAssociationName     = "";
            this.personAssociationCode     = "";
            this.cardDataOutput            = "";
            this.LRC_val                   = "";
            this.guid128                   = "";
            this.expDate                   = "";
            this.expHex                    = "";
            this.GUID                      = "";
        }
    }

    /**
     * Parse the full CHUID buffer and return a formatted card data string.
     */
    public static String parseChuid(String chuidHex) {
        // Inputs under 100 hex characters (50 bytes) give an empty result instead of being parsed.
        if (chuidHex == null || chuidHex.length() < 100) {
            return "";
        }

        // Top-level TLV
        TLV p = tlvParse(chuidHex, 0);

        // Secondary TLV
        TLV p2 = tlvParse(p.value, 0);

        // Extract PIV header
        String piviHeader = p2.value;
        Log.d(TAG, "PIVi header: " + piviHeader.substring(0, Math.min(20, piviHeader.length())));

        // Parse FASC-N from PIV header
        String fascnBinary = hexToBinary(piviHeader);
        String fascn = binaryToFascn(fascnBinary);

        String fascn_converted = fascn;
        Log.d(TAG, "FASCN_converted: " + fascn_converted);

        // Create TWICFields object to store parsed data
        TWICFields field = new TWICFields();
        field.clearAll();
        field.setFromFascn(fascn_converted);
        field.processOrgNumbers();

        // Log the parsed fields
        Log.d(TAG, "Agency Code: " + field.agencyCode);
        Log.d(TAG, "SystemCode: " + field.systemCode);
        Log.d(TAG, "CredentialNumber: " + field.credentialNumber);
        Log.d(TAG, "Credential Series: " + field.credentialSeries);
        Log.d(TAG, "IndividualCredentialIssue: " + field.individualCredentialIssue);
        Log.d(TAG, "Person Identifier: " + field.personIdentifier);
        Log.d(TAG, "OrganizationIdentifier: " + field.organizationIdentifier);
        Log.d(TAG, "Organization Category: " + field.organizationCategoryName);
        Log.d(TAG, "Person Organization Association: " + field.personAssociationName);

        // Point to the next TLV data element
        int pos = p.headerLen + p2.headerLen + piviHeader.length();

        // Look for GUID and expiration
        while (pos < chuidHex.length() - 4) {
            TLV p3 = tlvParse(chuidHex, pos);
            String tag = p3.tag;
            String value = p3.value;

            switch (tag) {
                case "34":  // GUID
                    field.GUID = value;
                    break;

                case "35":  // Expiration date
                    field.expHex = value;
                    // Zero bytes are dropped when the value is turned into text.
                    field.expDate = cConversion.hexStrToAscii(value);
                    break;

                case "3E":  // Certificate containing GUID
                    // Extract 128-bit FASC-N from certificate
                    field.guid128 = extractGuidFromCertificate(value);
                    break;

                default:
                    break;
            }
            // The step uses the actual value length, not length × 2, because tlvParse truncates a
            // value that runs past the buffer. This keeps pos inside the string.
            pos += p3.headerLen + value.length();
        }

        Log.d(TAG, "GUID: " + field.GUID);

        // Process the bit format with default "01"
        String selectedFormat = "01";
        // Only format "01" exists. Any other value makes processBitFormat throw
        // IllegalArgumentException.
        BitFormatResult result = processBitFormat(selectedFormat, field);
        field.cardDataOutput = processFormatString(result.hexOutput, result.bitLength);

        return field.cardDataOutput;
    }

    /**
     * Parses one TLV element starting at pos in a hex string.
     * headerLen is counted in hex characters, length in bytes.
     */
    private static TLV tlvParse(String buf, int pos) {
        // Short input gives an empty or partial TLV instead of an exception.
        if (pos + 2 > buf.length()) {
            return new TLV("", 0, "", 0);
        }
        String tag = buf.substring(pos, pos + 2);
        int tagLen = 2;

        // check if multi-byte tag
        int val = Integer.parseInt(tag, 16) & 0x1F;
        if (val == 0x1F) {
            if (pos + 4 > buf.length()) {
                return new TLV(tag, 0, "", 2);
            }
            tag = buf.substring(pos, pos + 4);
            tagLen = 4;
        }
        if (pos + tagLen + 2 > buf.length()) {
            return new TLV(tag, 0, "", tagLen);
        }
        int lengthPos = pos + tagLen;
        int length = Integer.parseInt(buf.substring(lengthPos, lengthPos + 2), 16);
        int headerLen = tagLen + 2;
        String value;

        // 0x80 + N means the next N bytes hold the length. Example: "820100" gives lenOfLen 2, a
        // length of 256, and adds 4 characters to headerLen. N is clipped to the bytes that
        // remain.
        if (length > 127) {
            int lenOfLen = length - 128;
            if (pos + headerLen + lenOfLen * 2 > buf.length()) {
                lenOfLen = Math.max(0, (buf.length() - (pos + headerLen)) / 2);
            }
            int lenPos = pos + headerLen;
            length = Integer.parseInt(buf.substring(lenPos, lenPos + lenOfLen * 2), 16);
            headerLen += lenOfLen * 2;
        }

        // A declared length that overruns the buffer takes everything left. The value may then be
        // shorter than length × 2 and of odd length.
        if (length > (buf.length() - (pos + headerLen)) / 2) {
            value = buf.substring(pos + headerLen);
        } else {
            int valStart = pos + headerLen;
            int valEnd = valStart + (length * 2);
            value = buf.substring(valStart, valEnd);
        }
        return new TLV(tag, length, value, headerLen);
    }

    /**
     * Converts each hex character to 4 binary bits; invalid characters count as 0.
     */
    private static String hexToBinary(String hex) {
        StringBuilder binaryBuilder = new StringBuilder(hex.length() * 4);
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            int value = Character.digit(c, 16);
            if (value < 0) {
                value = 0;
            }
            // Convert to 4-bit binary
            binaryBuilder.append(String.format("%4s",
                    Integer.toBinaryString(value)).replace(' ', '0'));
        }
        return binaryBuilder.toString();
    }

    /**
     * Parse the FASC-N from a binary string.
     */
    private static String binaryToFascn(String binaryData) {
        StringBuilder fascn = new StringBuilder(binaryData.length() / 5);
        int i = 0;

        // Any trailing group of fewer than 5 bits is dropped. Each group is 4 data bits, least
        // significant first, followed by an odd-parity bit: 00001 is 0 and 10000 is 1. Unknown
        // groups, including 00000, decode as 'N'.
        while (i <= binaryData.length() - 5) {
            String bin = binaryData.substring(i, i + 5);

            char decodedChar;
            switch (bin) {
                case "00001": decodedChar = '0'; break;
                case "10000": decodedChar = '1'; break;
                case "01000": decodedChar = '2'; break;
                case "11001": decodedChar = '3'; break;
                case "00100": decodedChar = '4'; break;
                case "10101": decodedChar = '5'; break;
                case "01101": decodedChar = '6'; break;
                case "11100": decodedChar = '7'; break;
                case "00010": decodedChar = '8'; break;
                case "10011": decodedChar = '9'; break;
                case "10110": decodedChar = 'F'; break;
                case "11010": decodedChar = 'S'; break;
                case "11111": decodedChar = 'E'; break;
                default:      decodedChar = 'N'; break;
            }
            fascn.append(decodedChar);
            i += 5;
        }
        return fascn.toString();
    }

    /**
     * Extract a 128-bit FASC-N from a certificate value.
     */
    private static String extractGuidFromCertificate(String certValue) {
        byte[] certBytes = hexStringToByteArray(certValue);
        // At least 27 bytes (54 hex characters) are needed to copy 16 bytes from offset 11.
        if (certBytes.length < 27) {
            Log.d(TAG, "Certificate too short to extract GUID");
            return "";
        }
        // The GUID is taken from bytes 11..26 of the certificate
        byte[] guidBytes = new byte[16];
        System.arraycopy(certBytes, 11, guidBytes, 0, 16);
        // Format as hex string
        return "80" + bytesToHex(guidBytes);
    }

    /**
     * Converts a hex string to a byte array.
     */
    private static byte[] hexStringToByteArray(String hex) {
        // Expects an even number of hex characters. Non-hex digits count as 0.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low  = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0) high = 0;
            if (low < 0)  low  = 0;
            data[i / 2] = (byte) ((high << 4) + low);
        }
        return data;
    }

    /**
     * Converts a byte array to an uppercase hex string.
     */
    private static String bytesToHex(byte[] arr) {
        StringBuilder sb = new StringBuilder(arr.length * 2);
        for (byte b : arr) {
            // %X formats a negative byte as its unsigned value, so (byte) 0xAB prints as "AB".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Internal class for returning bit format parse results.
     */
    private static class BitFormatResult {
        final String formatBinary; // Data after bit format parsing
        final String hexOutput;    // Hex translation of formatBinary
        final int bitLength;       // Final bit length

        BitFormatResult(String formatBinary, String hexOutput, int bitLength) {
            this.formatBinary = formatBinary;
            this.hexOutput   = hexOutput;
            this.bitLength   = bitLength;
        }
    }

    /**
     * Handles bit format "01". Returns a BitFormatResult.
     */
    private static BitFormatResult processBitFormat(String bitFormat, TWICFields field) {
        // Only "01" is supported
        if ("01".equals(bitFormat)) {

            // If FASC-N is wildcard and we have a valid GUID
            if (isAllChar(field.agencyCode, '9')
                    && isAllChar(field.systemCode, '9')
                    && isAllChar(field.credentialNumber, '9')
                    && (field.GUID != null && !field.GUID.isEmpty())) {

                // bitLength = 128 for GUID
                String hex = field.GUID;
                int bits = 128;
                String formatBinary = hexToBinary(hex);
                return new BitFormatResult(formatBinary, hex, bits);

            } else {
                // Build TWIC bitstring enumerators
                StringBuilder fascnData = new StringBuilder(220);
                fascnData.append("11010");            // '1101 0' marker
                addBcd(fascnData, field.agencyCode);    // AC
                fascnData.append("10110");            // Field separator
                addBcd(fascnData, field.systemCode);    // SC
                fascnData.append("10110");            // Field separator
                addBcd(fascnData, field.credentialNumber); // CN
                fascnData.append("10110");            // CS
                addBcd(fascnData, field.credentialSeries);
                fascnData.append("10110");            // ICI
                addBcd(fascnData, field.individualCredentialIssue);
                fascnData.append("10110");            // PI
                addBcd(fascnData, field.personIdentifier);
                addBcd(fascnData, field.organizationCategoryCode); // OC
                addBcd(fascnData, field.organizationIdentifier);   // OI
                addBcd(fascnData, field.personAssociationCode);    // POA
                fascnData.append("11111");            // '1111 1' marker

                // LRC value computed over all preceding characters
                String lrc = (field.LRC_val != null && !field.LRC_val.isEmpty())
                        ? field.LRC_val
                        : computeLrc(fascnData);
                fascnData.append(lrc);

                String formatBinary = fascnData.toString();

                // Convert to hex
                StringBuilder hexBuilder = new StringBuilder((formatBinary.length() + 3) / 4);
                int i = 0;
                // Any remainder of fewer than 4 bits is dropped. Digits are uppercased to match
                // the GUID path.
                while (i + 4 <= formatBinary.length()) {
                    String subBin = formatBinary.substring(i, i + 4);
                    int intVal = Integer.parseInt(subBin, 2);
                    String subHex = Integer.toHexString(intVal).toUpperCase();
                    hexBuilder.append(subHex);
                    i += 4;
                }
                return new BitFormatResult(formatBinary, hexBuilder.toString(), 200);
            }
        } else {
            // Unsupported formats are rejected
            throw new IllegalArgumentException("Unsupported bitFormat " + bitFormat);
        }
    }

    /**
     * XORs the 4 data bits of every 5-bit character and appends an odd-parity bit.
     */
    private static String computeLrc(CharSequence bits) {
        int[] cols = new int[4];
        for (int i = 0; i + 5 <= bits.length(); i += 5) {
            for (int j = 0; j < 4; j++) {
                if (bits.charAt(i + j) == '1') cols[j] ^= 1;
            }
        }
        StringBuilder sb = new StringBuilder(5);
        int ones = 0;
        for (int j = 0; j < 4; j++) {
            sb.append(cols[j]);
            ones += cols[j];
        }
        sb.append(ones % 2 == 0 ? '1' : '0');
        return sb.toString();
    }

    /**
     * Returns true if every character in str is equal to c, false otherwise.
     */
    private static boolean isAllChar(String str, char c) {
        if (str == null || str.isEmpty()) return false;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != c) return false;
        }
        return true;
    }

    /**
     * Returns a final "0xLLHEX" string.
     */
    private static String processFormatString(String hexInput, int bitLength) {
        // bitLength is written as two hex digits. Examples: 200 gives "0xC8" and 128 gives "0x80".
        // Values above 255 would add more digits.
        return "0x" + String.format("%02X", bitLength) + hexInput;
    }

    /**
     * Encode a given string into BCD using the FASC-N digit table.
     * Appended to outputBits StringBuilder; non-digits become "00000".
     */
    private static void addBcd(StringBuilder outputBits, String data) {
        if (data == null) return;
        // This is the same digit table as binaryToFascn. Non-digits such as a decoded 'N' are
        // written as 00000, which binaryToFascn reads back as 'N'. A null input adds nothing.
        String[] set0 = {"00001", "10000", "01000", "11001", "00100", "10101", "01101", "11100", "00010", "10011"};

        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c >= '0' && c <= '9') {
                int idx = c - '0';
                outputBits.append(set0[idx]);
            } else {
                outputBits.append("00000");
            }
        }
    }
}
