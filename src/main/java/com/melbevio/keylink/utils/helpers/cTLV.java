/*
 * Parses one hex-encoded BER-style tag-length-value element into public fields and keeps any bytes
 * after it as ExtraData. The tag is one or two bytes and the length is in short or long form. The
 * value is taken as twice the length in hex characters. Parse failures are written to the crash
 * report and rethrown as RuntimeException, so callers must catch them or let them propagate.
 */
package com.melbevio.keylink.utils.helpers;

import com.melbevio.keylink.utils.CrashReport;

public class cTLV
{
        /**
         * Tag as hex text, e.g. "5F2A" for a two-byte tag.
         */
        public String Tag;
        public int iTag;
        /**
         * Value length in bytes, not in hex characters.
         */
        public int Length;
        public String Value;
        public String ExtraData;
        /**
         * Leaves every field unset.
         */
        public cTLV()
        {

        }

        public cTLV(byte[] bytes)
        {
            String sTLV = cConversion.byteArrayToHexString(bytes);
            parseTLV(sTLV);
        }

        public cTLV(String sTLV)
        {
            parseTLV(sTLV);
        }

        public void parseTLV(String sTLV)
        {

            // Two hex characters make one byte, so a string of odd length cannot be split into
            // bytes.
            if(sTLV == null || sTLV.length() % 2 != 0)
            {
                throw new RuntimeException("Invalid sTLV, null or odd length");
            }

            try
            {
                //tag, may be 1 or 2 bytes
                int iStart = 0;
                int iEnd = 2;

                Tag = sTLV.substring(iStart, iEnd);
                iTag = Integer.parseInt(Tag, 16);

                //if the low five bits of the tag are all set, then it is a 2 byte tag
                if((Integer.parseInt(Tag, 16) & 0x001f) == 0x001f)
                {

                    iStart = 2;
                    iEnd = 4;

                    Tag = Tag + sTLV.substring(iStart,iEnd);
                    iTag = Integer.parseInt(Tag, 16);
                }

                //length byte
                iStart = iEnd;
                iEnd = iStart + 2;

                Length = Integer.parseInt(sTLV.substring(iStart,iEnd), 16);

                if(Length > 127)
                {
                    // Long form: the low bits give how many length bytes follow, so "820104" means
                    // two bytes and a length of 0x0104 = 260.
                    int iLengthLength = (Length - 128);
                    iStart = iEnd;
                    iEnd = iStart + (iLengthLength * 2);

                    Length = Integer.parseInt(sTLV.substring(iStart, iEnd),16);
                }

               if( Length > sTLV.substring(0).length()/2)
                {
                    // E.g. "5F2A020978AA" gives the Value "0978" and the ExtraData "AA". A
                    // declared length that runs past the end throws.
                    Value = sTLV.substring(iEnd,2 * Length + iEnd);
                    ExtraData = sTLV.substring(iEnd + (2 * Length));
                }
                else
                {
                    Value = sTLV.substring(iEnd,2 * Length + iEnd);
                    ExtraData = sTLV.substring(iEnd + (2 * Length));
                }

            }
            catch(NumberFormatException nfe)
            {
                CrashReport.writeToFile(CrashReport.getStackTrace(nfe));
                throw new RuntimeException("Error parsing number", nfe);
            }
            catch (IndexOutOfBoundsException e)
            {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                throw new RuntimeException("Error processing field", e);
            }

        }



}
