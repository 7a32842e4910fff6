/*
 * Runs a serial-attached card reader as an Android service. onStartCommand opens port 13 at 19200
 * baud, powers the reader, announces success or failure by local broadcast and starts the
 * inherited ReadThread. Each frame then reaches onDataReceived, which turns the reader's ASCII
 * text into a hex card number shaped by the stored preferences before handing off to the base
 * class. The shared Global.g_sService string carries the start-up outcome to onDestroy, which
 * sends the matching broadcast.
 */
package com.melbevio.keylink;

import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;

import com.balsikandar.crashreporter.CrashReporter;

public class XPIDOmniKeyService extends BaseXPIDService {
    private static final String TAG = "XPIDOmniKeyService";
    /**
     * Click sounds created in onStartCommand: mpOn plays once the reader is powered, and mpOff
     * plays in onDestroy just before both are released.
     */
    private MediaPlayer mpOn;
    private MediaPlayer mpOff;

    public XPIDOmniKeyService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.v(TAG,"IClassSE onStart");
        this.m_sDataType = "RFID";
        Global.g_sService = "omnikey";
    	 
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean bSuccess = true;
        final int iPortCX5000 = 13;
    	  	
      	        iPort = iPortCX5000;      	        
      	      	iBaud = 19200;
      	      	bufferSize = 12;
    	 
        mpOn = MediaPlayer.create(getApplicationContext(), R.raw.click_on);
        mpOff = MediaPlayer.create(getApplicationContext(), R.raw.click_off);
    	
    	  try
    	  {
    	    mSerialPort = new SerialPort(iPort, iBaud, 0);
    	    bSuccess = true;
    	  }
    	  catch (Exception localException)
    	  {
    		  CrashReporter.logException(localException);
    		  bSuccess = false;
    		  Log.i(TAG, "onStartCommand: Cannot Connect to Serial Port");
    	  }
    	 
    	  if (bSuccess)
    	  {
	    	  try
	    	  {
	    	    mInputStream = mSerialPort.getInputStream();
	    	    mOutputStream = mSerialPort.getOutputStream();
	    	    

				// Power comes up in two steps 150 ms apart, then a 2 s wait, so this call blocks
				// for over two seconds before the reader counts as ready.
				mSerialPort.power_5Von();
				Thread.sleep(150);
				mSerialPort.rfid_poweron();
		                
	    		Thread.sleep(2000);
 	               
	    		Log.v(TAG, "Omnikey start response ");

                mpOn.start();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.omnikey_success"));
    	    	  	    	  	    	  	    	                                                         
	    		mReadThread = new ReadThread();
	    	    mReadThread.start();

	    	   prefs.edit().putInt("device", Device.XPID.getValue()).apply();
	    	   prefs.edit().putInt("rfid", Reader.OMNIKEY.getValue()).apply();
	    	  }
	      	catch (Exception localException)
	      	{
	      		CrashReporter.logException(localException);
			  // Both failure paths set g_sService to "failure" before stopping, so onDestroy
			  // repeats the failure broadcast.
			  LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.omnikey_failure"));
    		  Global.g_sService = "failure";
    		  stopService(new Intent(this, XPIDOmniKeyService.class));
	    	  }
    	  }
    	  else
    	  {
			  LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.omnikey_failure"));
    		  Global.g_sService = "failure";
    		  stopService(new Intent(this, XPIDOmniKeyService.class));
   
    	  }
    	return START_STICKY;
    }
  
    @Override
    public void onDestroy() {
        Log.v(TAG,"OmniKey onDestroy called");
        mpOff.start();
        if(mpOn != null)
            mpOn.release();
        if (mpOff != null)
            mpOff.release();

        super.onDestroy();
    	 
          // Only "failure" or "close" produce a broadcast; after a normal start the value is
          // "omnikey" and nothing is sent.
          if (Global.g_sService.equals("failure"))
      	  LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.omnikey_failure"));
      	else if (Global.g_sService.equals("close"))
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.omnikey_close"));
        Log.v(TAG,"OmniKey onDestroy finished");
      }

    @Override
    protected void onDataReceived(byte[] pBuffer, int nReadSize, String TagType) {

        try {
            boolean chkLength = prefs.getBoolean("chk_length", true);
            boolean chkReverse = prefs.getBoolean("chk_reverse", false);
            String prefix = prefs.getString("prefix", "");
            String postfix = prefs.getString("postfix", "");

            // Frames arrive as ASCII text: bytes go to hex and back to characters, then
            // dash-separated fields are scanned, taking the text after the first colon as the
            // value.
            sRawOutputData = cConversion.byteArrayToHexString(pBuffer);
            sRawOutputData = cConversion.hexToAscii(sRawOutputData);

            String[] data = sRawOutputData.split("-");
            String CSN = "", PACS = "";
            String sTagType = "";

            for(String s : data)
            {
                if(s.contains("CSN"))
                {
                    String splitStr[] = s.split(":");
                    sTagType = splitStr[0];
                    CSN = splitStr[1];
                }
                else if(s.contains("PACS"))
                {
                    PACS = s.split(":")[1];
                }
            }

            String bin;
            int BitLen;

            // Without a PACS field the whole CSN is used and its binary length is the bit length,
            // except that tag types containing "MIFARE" are fixed at 32 bits.
            if(PACS.equals(""))
            {
                bin = cIClassSE.HexStrToBin(CSN);
                BitLen = bin.length();
                if(sTagType.contains("MIFARE"))
                    BitLen = 32;

            } else {
                // The first two PACS characters are read as a decimal count of bits to drop from
                // the end: with "04ABCD", "ABCD" becomes binary and its last 4 bits are cut, so 16
                // bits give 12.
                int oemByte = Integer.parseInt(PACS.substring(0, 2));
                bin = cIClassSE.HexStrToBin(PACS.substring(2));
                bin = bin.substring(0, bin.length() - oemByte);
                BitLen = bin.length();
            }

            sRawOutputData = cConversion.bin2hex(bin);

            // An odd hex length gets one leading 0, then zero pairs are added until the hex covers
            // BitLen: "ABCDEF" with BitLen 32 becomes "00ABCDEF".
            if(sRawOutputData.length() % 2 != 0)
                sRawOutputData = "0" + sRawOutputData;
            //pad with zeros
            while(sRawOutputData.length() * 4 < BitLen){
                sRawOutputData = "00" + sRawOutputData;
            }

            //Reverse byte order
            if(chkReverse)
            {
                // Pairs are taken from the end, so "00ABCDEF" becomes "EFCDAB00"; the even length
                // made above means no character is left over.
                StringBuilder sb = new StringBuilder();
                for(int end = sRawOutputData.length(); end >= 2; end -= 2)
                    sb.append(sRawOutputData.substring(end - 2, end));
                sRawOutputData = sb.toString();
            }

            // The bit length is prepended as unpadded lower-case hex, so 32 gives "20" and 26
            // gives "1a".
            if(chkLength)
                sRawOutputData = Integer.toHexString(BitLen) + sRawOutputData;

            sRawOutputData = prefix + sRawOutputData + postfix;

            // The base is given the original buffer; the formatted text stays in sRawOutputData.
            if (!TextUtils.isEmpty(sRawOutputData)) {
                Log.e(TAG, "Data from Reader: " + sRawOutputData);
                super.onDataReceived(pBuffer, nReadSize, TagType);
            } else {
                Log.e(TAG, "Empty Data from Reader");
            }
        } catch (Exception e) {
            // A malformed frame, such as a field without a colon or a non-numeric PACS lead, ends
            // here and never reaches the base class.
            Log.e(TAG, "Error in onDataReceived");
            CrashReporter.logException(e);
        }

    }
}
