/*
 * Turns iClass SE reader responses into card-number output strings. A stateful step machine walks
 * the shared global list of sequence lines built by SetIClassSequence. Each call to
 * ProcessSequenceBytesIClassSE stores the previous reply and validates it, then either signals
 * that a command is pending or parses the card data by bit width and offset. Static helpers handle
 * one-shot replies instead: they unwrap nested TLV layers with cTLV and strip a leading
 * padding-bit count. All paths share the hex and binary string conversions and the optional byte
 * reversal, length prefix, prefix and postfix.
 */
package com.melbevio.keylink.utils.helpers;

import com.melbevio.keylink.readerconfig.iclass.cIClassSequenceLine;
import com.melbevio.keylink.utils.Global;

public class cIClassSE
{


    /**
     * Uppercase digits indexed by a nibble value, so byte 0x0A renders as "0A".
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Four-bit binary text for each nibble value from 0 to 15, indexed by the parsed hex digit.
     */
    private static String[] staticLookup = {"0000", "0001", "0010","0011","0100","0101","0110","0111","1000","1001","1010","1011","1100","1101","1110","1111"};
    /**
     * Index of the sequence line being handled. -1 means no step has started, and any value at or
     * past the list size makes the next call finish the sequence.
     */
    private int iSequenceState = -1;
    /**
     * Last result of a PARSE step, which holds the error text when parsing failed.
     */
    private String sWiegandData = "";
    private byte[] BytesToSend;


    /**
     * Replaces the shared sequence list with one line per non-blank line of the text. It must run
     * before a sequence is processed, because each step reads the list size and lines from it.
     */
    public static void SetIClassSequence(String sSequence)
    {
        Global.g_lstIClassSequenceLines.clear();

        String[] parts = sSequence.split("\n");
        for (String part : parts) {
            if (!part.trim().isEmpty()) {
                Global.g_lstIClassSequenceLines.add(new cIClassSequenceLine(part));
            }
        }
    }

    /**
     * Advances one step per reader reply and returns a status word: "DataToSend", "DataParsed",
     * "AutonomousResumed" or an "Error: ..." text. For a two-line list the calls run at states 0,
     * 1 and 2, and the last call resets to -1.
     */
    public String ProcessSequenceBytesIClassSE(byte[] bytes, boolean addLength, boolean reverse, boolean reverseBits, boolean inverseBits, String prefix, String postfix)
    {
        int iSequenceLength = Global.g_lstIClassSequenceLines.size();

        String sRetVal = "";

        iSequenceState++;

        if(iSequenceState >= iSequenceLength)
        {
            //completed sequence
            iSequenceState = -1;

                sRetVal = "AutonomousResumed";

        }
        else
        {

            // The reply passed in answers the previous line's command, so it is stored at index
            // minus one.
            if(iSequenceState > 0)
            {
                //if not first sequence, store response
                Global.g_lstIClassSequenceLines.get(iSequenceState-1).setBaResponse(bytes);

                //validate response, if fails exit out and resume autonomous (tap) mode
                if(Global.g_lstIClassSequenceLines.get(iSequenceState-1).getsValidationMethod() != null
                        && !Global.g_lstIClassSequenceLines.get(iSequenceState-1).isValidResponse())
                {
                    //enable reset autonomous to force a reset so it reruns
                    iSequenceState = iSequenceLength;
                        // State was set to the list size, so the next call lands past the end,
                        // returns "AutonomousResumed" and resets.
                        sRetVal = "Error: Invalid Response";
                    return sRetVal;
                }
            }


            //get command name
            String sCommand = Global.g_lstIClassSequenceLines.get(iSequenceState).getsCommandName();
            // A PARSE line ends the read by turning the bytes into card data with that line's
            // validation method and expected response.
            if(sCommand.contains("PARSE"))
            {
                //data is in memory, parse it into cardnumber based on parsing method and return it (keylink stop)
                sWiegandData = cIClassSE.ParseSequenceCommand(bytes, Global.g_lstIClassSequenceLines.get(iSequenceState).getsValidationMethod(), Global.g_lstIClassSequenceLines.get(iSequenceState).getsExpectedResponse(), addLength, reverse, reverseBits, inverseBits, prefix, postfix);
                // Any parse result containing "Error" aborts the sequence the same way a failed
                // validation does.
                if(sWiegandData.contains("Error"))
                {
                    iSequenceState = iSequenceLength;
                        sRetVal = "Error: " + sWiegandData;


                }
                else
                {
                        sRetVal = "DataParsed";
                }
            }
            else if(!sCommand.isEmpty())
            {
                // a command is pending, tell the caller there is data to send
                        sRetVal = "DataToSend";
            }
            else
            {
                // An empty command name can be neither sent nor parsed, so the sequence is forced
                // to end.
                iSequenceState = iSequenceLength;
                    sRetVal = "Error: General Error";

            }
        }

        return sRetVal;
    }

    /**
     * Only the "bits_offset" method produces output; any other method returns an empty string.
     */
    private static String ParseSequenceCommand(byte[] bytes, String sValidationMethod, String sExpectedResponse, boolean addLength, boolean reverse,  boolean reverseBits, boolean inverseBits, String prefix, String postfix)
    {
        String sOutData = "";
        if(sValidationMethod.contains("bits_offset"))
        {

            // The expected response has the form "<bits>_<offset>", e.g. "26_8" takes 26 bits
            // starting at bit 8.
            String[] arrValidationMethod = sExpectedResponse.split("_");
            int iBits = Integer.parseInt(arrValidationMethod[0]);
            int iOffset = Integer.parseInt(arrValidationMethod[1]);
            //bytes as hex
            String sHex = byteArrayToHexString(bytes);
            //hex as bits
            String sBin = HexStrToBin(sHex);

            // This exact reply is treated as a failed read rather than as card data.
            if(sHex.contains("000F0A4400000000BE0780013C8102A2AE576D"))
            {
                //this is an invalid read, do nothing and stop right now
                return "Invalid Read Error";
            }

            //make sure offset is in bounds
            if((iBits + iOffset) > sBin.length() || iOffset > sBin.length() || iOffset < 0)
            {
                // E.g. a 4-byte reply gives 32 bits, while 26 bits from offset 8 need 34, so this
                // error is returned.
                return "Out Of Bounds Error";
            }

            //grab bits we want
            sBin = sBin.substring(iOffset, iBits + iOffset);
            //pad data to byte size if needed
            while(sBin.length() % 8 != 0)
            {
                // Left-pads to whole bytes: 26 bits gain 6 zeros to make 32.
                sBin = "0" + sBin;
            }
            //convert back to hex for nice reading
            sHex = cConversion.bin2hex(sBin);
            //for leading 0's
            int iNeededHexLength = iBits / 4;
            // 26 bits need 26/4 = 6 characters plus one for the remaining 2 bits, so 7.
            if(iBits % 4 > 0)
            {
                //need to add one more hex character
                iNeededHexLength++;
            }
            // Restores leading zero characters in case the converted hex is shorter than the bit
            // width needs.
            while(sHex.length() < iNeededHexLength)
            {
                //add leading zeros back on
                sHex = "0" + sHex;
            }
                sHex = ProcessOutputHelper.CheckHexStrBytes(sHex);

            //reverse bytes
            if(reverse)
            {

                int i = 0;
                StringBuilder sb = new StringBuilder();
                // Each pair is flipped and the whole string is reversed at the end, so byte order
                // reverses while each byte keeps its digits: "A1B2C3" becomes "1A2B3C", then
                // "C3B2A1". A lone trailing character is dropped.
                while (i <= sHex.length() - 2)
                {
                    String str = sHex.substring(i, i + 2);
                    sb.append(new StringBuilder(str).reverse());
                    i += 2;
                }
                sHex = sb.reverse().toString();

            }

            if(reverseBits)
            {
                sHex = ProcessOutputHelper.ReverseBits(sHex);
            }

            if(inverseBits)
            {
                sHex = ProcessOutputHelper.InverseBits(sHex);
            }




            if(addLength)
            {
                // The bit count goes in front as lowercase hex after all transforms, so 26 bits
                // add the prefix "1a".
                sHex = (Integer.toHexString(iBits) + sHex);
            }

            sOutData = prefix + sHex + postfix;

        }

        return sOutData;
    }

    /**
     * Hex-encodes the raw reply and hands both forms to ParseIClassSeHexString.
     */
    public static String ProcessBytesIClassSE(byte[] bytes, boolean addLength, boolean reverse, String prefix, String postfix)
    {

        String sOutData = "";

        String sHex = byteArrayToHexString(bytes);

        sOutData = ParseIClassSeHexString(sHex, bytes, addLength, reverse, prefix, postfix);

        return sOutData;
    }

    public static String ProcessMifareBytesIClassSE(byte[] bytes, boolean addLength, boolean reverse, String prefix, String postfix)
    {

        String sOutData = "";

        String sHex = byteArrayToHexString(bytes);
        if (addLength) {
            // The length is the bit count, bytes times 8, so 4 bytes give "20".
            sOutData = prefix + (Integer.toHexString(sHex.length() / 2 * 8) + sHex) + postfix;
        }
        else
        {
            sOutData = prefix + ( sHex)+ postfix;
        }

        return sOutData;
    }

    public static String ProcessBytesPritanexIClassSE(byte[] bytes, boolean addLength, boolean reverse, String prefix, String postfix)
    {

        String sOutData = "";

        String sHex = byteArrayToHexString(bytes);
        System.out.println(sHex);
        try
        {

            // Any failure here, including the RuntimeException that cTLV throws on bad input,
            // falls back to the plain hex.
            sOutData = ParseIClassSePritanexHexString(sHex, bytes, addLength, reverse, prefix, postfix);
        }
        catch(Exception e)
        {

            // The fallback carries no prefix or postfix.
            sOutData = sHex;
        }

        return sOutData;
    }

    /**
     * Returns an empty string when the reply matches neither expected layout.
     */
    public static String ParseIClassSeHexString(String sHex, byte[] bytes, boolean addLength, boolean reverse, String prefix, String postfix)
    {

        String sOutData = "";


        sHex.replace(" ", "");

        // The TLV is built from the bytes, while the "80"/"81" check below looks at the hex
        // string.
        cTLV objtlv = new cTLV(bytes);

        // Accepts either a wrapped reply whose value starts with the 6-byte header "0A4400000000"
        // or a bare element whose tag is 80 or 81.
        if(objtlv.Value.startsWith("0A4400000000") || sHex.startsWith("80")|| sHex.startsWith("81"))
        {

            String sNewValue = "";

            if(objtlv.Value.startsWith("0A4400000000"))
            {
                // Skips the 12 hex characters of the header, then peels three nested TLV layers to
                // reach the innermost value.
                sNewValue = objtlv.Value.substring(12);
                cTLV objNewtlv = new cTLV(sNewValue);
                cTLV objNewtlv2 = new cTLV(objNewtlv.Value);
                cTLV objNewtlv3 = new cTLV(objNewtlv2.Value);

                if(objNewtlv3.Tag.equals(Integer.toHexString(80)))
                {
                    sNewValue = objNewtlv3.Value;
                }
                else if(objNewtlv3.Tag.equals("81"))
                {
                    sNewValue = objNewtlv3.Value;
                }
                else
                {
                    sNewValue = objNewtlv3.Value;
                }



            }
            else
            {

                cTLV objNewTLV = new cTLV(sHex);
                sNewValue = objNewTLV.Value;
            }

            sHex = sNewValue;

            //hex as bits
            String sBin = HexStrToBin(sHex);

            //pull first byte, tells us how many bits to remove (padding)
            String sNewHex = sHex;
            // The first byte of the value is the count of padding bits at the end of the data,
            // read as a decimal number.
            int iPaddedBits = Integer.parseInt(hex2dec(sNewHex.substring(0,2)));


            String sFinalOut = "";
            // Drops the 8 bits of the padding-count byte.
            sBin = sBin.substring(8);
            // E.g. for value "02C0" the count is 2, so the data bits "11000000" lose their last 2
            // and become "110000".
            sFinalOut = sBin.substring(0,sBin.length() - iPaddedBits);//remove padded bits
            String sPaddedOut = "";
            for(int iPaddedBit = 0; iPaddedBit < iPaddedBits; iPaddedBit++)
            {
                sPaddedOut = sPaddedOut + "0";
            }

            // The removed bits are put back as leading zeros, so "110000" becomes "00110000" and
            // the data stays a whole number of bytes.
            sPaddedOut = sPaddedOut + sFinalOut;

            //grab bits we want
            String sBinOut = sPaddedOut;
            //convert to hex
            String sHexOut = cConversion.bin2hex(sBinOut);
            sHexOut = ProcessOutputHelper.CheckHexStrBytes(sHexOut);

            // Counts only the real data bits, 6 in the example, for the nibble padding and the
            // length prefix.
            int iNumOfOutBits = sFinalOut.length();
            int iNumOfOutNibbles = (int)Math.ceil(iNumOfOutBits / 4.0);
            // Adds whole zero bytes until there are at least as many characters as data nibbles.
            while(sHexOut.length() < iNumOfOutNibbles)
            {
                sHexOut = "00" + sHexOut;
            }
            //reverse bytes
            if(reverse)
            {

                int i = 0;
                StringBuilder sb = new StringBuilder();
                while (i <= sHexOut.length() - 2)
                {

                    String str = sHexOut.substring(i, i + 2);
                    sb.append(new StringBuilder(str).reverse());
                    i += 2;
                }
                sHexOut = sb.reverse().toString();

            }


            if(addLength)
            {
                // With 6 data bits the prefix is "6".
                sOutData = Integer.toHexString(iNumOfOutBits) + sHexOut;
            }
            else
            {
                sOutData = sHexOut;
            }

            sOutData = prefix + sOutData+ postfix;

        }
        else
        {
            //data is not in expected format, return empty

        }

        return sOutData;
    }

    /**
     * Always peels exactly two TLV layers, with no header or tag checks, then applies the same
     * padding-count handling and output options as ParseIClassSeHexString. Malformed input throws.
     */
    public static String ParseIClassSePritanexHexString(String sHex, byte[] bytes, boolean addLength, boolean reverse, String prefix, String postfix)
    {

        String sOutData = "";

        cTLV objTLV = new cTLV(sHex);
        String sNewValue = objTLV.Value;


        objTLV = new cTLV(sNewValue);
        sNewValue = objTLV.Value;

        String sBin = HexStrToBin (sNewValue);

        String sNewHex = sNewValue;
        int iPaddedBits = Integer.parseInt(hex2dec(sNewHex.substring(0,2)));


        String sFinalOut = "";
        sBin = sBin.substring(8);
        sFinalOut = sBin.substring(0,sBin.length() - iPaddedBits);//remove padded bits
        String sPaddedOut = "";
        for(int iPaddedBit = 0; iPaddedBit < iPaddedBits; iPaddedBit++)
        {
            sPaddedOut = sPaddedOut + "0";
        }

        sPaddedOut = sPaddedOut + sFinalOut;

        //grab bits we want
        String sBinOut = sPaddedOut;
        //convert to hex
        String sHexOut = cConversion.bin2hex(sBinOut);
        sHexOut = ProcessOutputHelper.CheckHexStrBytes(sHexOut);

        int iNumOfOutBits = sFinalOut.length();
        int iNumOfOutNibbles = (int)Math.ceil(iNumOfOutBits / 4.0);
        while(sHexOut.length() < iNumOfOutNibbles)
        {
            sHexOut = "00" + sHexOut;
        }
        //reverse bytes
        if(reverse)
        {

            int i = 0;
            StringBuilder sb = new StringBuilder();
            while (i <= sHexOut.length() - 2)
            {

                String str = sHexOut.substring(i, i + 2);
                sb.append(new StringBuilder(str).reverse());
                i += 2;
            }
            sHexOut = sb.reverse().toString();

        }


        if(addLength)
        {
            sOutData = Integer.toHexString(iNumOfOutBits) + sHexOut;
        }
        else
        {
            sOutData = sHexOut;
        }

        sOutData = prefix + sOutData+ postfix;

        return sOutData;
    }

    /**
     * Parses base-16 text and returns it as decimal text, e.g. "1F" gives "31".
     */
    public static String hex2dec(String s)
    {
        Long ilong = Long.parseLong(s, 16);
        return Long.toString(ilong);
    }

    public static String HexCharToBinary(char cHex)
    {

        // Throws NumberFormatException for a non-hex character; 'A' maps to "1010".
        return staticLookup[Integer.parseInt(Character.toString(cHex),16)];
    }

    public static String HexStrToBin(String sHex)
    {
        String sBin = "";
        // Spaces are removed so that grouped hex such as "0A FF" converts.
        sHex = sHex.replace(" ", "");
        char[] cHex = sHex.toCharArray();
        for(int i = 0; i < sHex.length(); i++)
        {
            sBin = sBin + HexCharToBinary(cHex[i]);
        }

        return sBin;
    }

    public static String byteArrayToHexString(byte[] bb){
        char[] hexChars = new char[bb.length * 2];
        for ( int j = 0; j < bb.length; j++ ) {
            // Masking with 0xFF keeps negative bytes from sign-extending, so (byte)0xFF indexes 15
            // twice and gives "FF".
            int v = bb[j] & 0xFF;
            hexChars[j*2] = hexArray[v >>> 4];
            hexChars[j*2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public byte[] getBytesToSend() {
        return BytesToSend;
    }

    public int getiSequenceState() {
        return iSequenceState;
    }

    public String getsWiegandData() {
        return sWiegandData;
    }
}
