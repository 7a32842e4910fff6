package com.melbevio.keylink.services.pritanex;

import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.helpers.cTLV;

public class PritanexProxiClassDecoder {

    public PritanexProxiClassDecoder() { }

    /**
     * Strips spaces, then unwraps two TLV layers. The first byte of the inner value is a bit count
     * and the rest is the payload. For example "04ABCD" gives a count of 4 and payload "ABCD",
     * whose 16 bits rotated right by 4 read "DABC". The result is "0x", then the hex of (bit
     * length − count), then the rotated hex.
     */
    public String decoder(String wstring) {
        wstring = wstring.replace(" ","" );
        
        cTLV tlv = new cTLV(wstring);
        
        wstring = tlv.Value;   
        tlv = new cTLV(wstring);
  	  	
   	  	// get the padding bit count and process 
  	  	
  	  	String db = tlv.Value.substring(0,2);

  	  	db = cConversion.hex2dec(db);
  	  	long paddedBits = Long.parseLong(db);
  	  	
  	  	String hrID = tlv.Value.substring(2);
  	  	String accumulator = "";
  	  	int length = hrID.length();
  	  	
  	  	// An odd number of payload hex digits yields "error".
  	  	if (length%2 == 0) {
              // convert to binary and pad to whole nibbles
              String Binary = cConversion.HexStrToBin(hrID);

              while ((Binary.length() % 4) != 0) {
            	  Binary = "0" + Binary;
              }

              String proxiBinary = null;
            
           // rotate the binary string right by the padding bit count
              proxiBinary = Binary.substring(Binary.length() - ((int)paddedBits)) + Binary.substring(0,Binary.length() - ((int)paddedBits));
           
              String proxiString = cConversion.dec2hex(Long.parseLong(cConversion.bin2dec(proxiBinary), 10));
              String binHex = cConversion.dec2hex(proxiBinary.length() - paddedBits);
              
              //accomodate for length in hex string vs binary string/ if proxstring got padded out 
              
               
        while (proxiString.length() != (proxiBinary.length()/4)) {
        	proxiString = "0" + proxiString;	
        }
              
                    accumulator = "0x" + binHex + proxiString; 

  
            return accumulator;
        
      	}
        

      	
      	return "error";
    }
}
