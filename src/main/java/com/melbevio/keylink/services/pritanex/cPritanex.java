/*
 * Connects the app to the Pritanex SDK and turns its button, connection and prox card events into
 * calls on a single PritanexScanListener. open registers three SDK listeners and starts a
 * background thread that saves default prox preferences; close removes those listeners and
 * releases the device. A side button press always triggers one scan. When continuous mode is
 * enabled, the press also flips bContinuousScanState. While that state is on, each scan result or
 * timeout triggers the next scan. Scanning repeats until the button is pressed again or
 * setContinuousScan(false) is called.
 */
package com.melbevio.keylink.services.pritanex;

import android.content.Context;
import android.util.Log;

import com.pritanex.Pritanex;
import com.pritanex.PritanexButtonListener;
import com.pritanex.PritanexConnectionListener;
import com.pritanex.PritanexDriverNotInstalledException;
import com.pritanex.PritanexProxcard;
import com.pritanex.PritanexProxcardListener;
import com.melbevio.keylink.utils.helpers.cIClassSE;

/**
 * Wraps the Pritanex SDK: it registers listeners, starts prox scans from the side buttons, and can
 * keep re-triggering scans in continuous mode.
 */
public class cPritanex {
    private PritanexScanListener mPritanexScanListener;
    /**
     * bContinuousScanEnabled is the user setting and bContinuousScanState marks an active
     * continuous run. Automatic re-triggering needs both to be true.
     */
    private boolean bContinuousScanState = false;
    public boolean bContinuousScanEnabled = false;

    public interface PritanexScanListener {
        void pritanexScanEvent(String scanData);
        void pritanexAlertMessage(String sMsg);
    }

    private final PritanexConnectionListener pritanexConnectionListener = new PritanexConnectionListener() {

        // Connection changes reach the app only as alert messages and are dropped while no
        // listener is set.
        public void pritanexDisconnectedEvent() {
            if (mPritanexScanListener != null)
                mPritanexScanListener.pritanexAlertMessage("Pritanex Disconnected");
        }

        public void pritanexConnectedEvent() {
            if (mPritanexScanListener != null)
                mPritanexScanListener.pritanexAlertMessage("Pritanex Connected");
        }
    };

    public final PritanexButtonListener pritanexButtonListener = new PritanexButtonListener() {

        // Only presses are handled; releases arrive with status false and are ignored. Example
        // with continuous mode enabled: a press with the state false triggers a scan and sets it
        // true, and the next press triggers again and sets it false. With continuous mode
        // disabled, every press is a single scan and the state is forced false.
        public void pritanexRightButtonEvent(boolean status) {
            /* Right button press */
            if (status) {
                try {
                    if (bContinuousScanEnabled) {
                        PritanexProxcard.getInstance().trigger(true);
                        setContinuousScan(!bContinuousScanState);
                    } else {
                        PritanexProxcard.getInstance().trigger(true);
                        setContinuousScan(false);
                    }
                } catch (final Exception ex) {
                    Log.e("Error", "Error: " + ex.toString());
                }
            }
        }

        // Behaves exactly like the right button.
        public void pritanexLeftButtonEvent(boolean status) {
            /* Left button press */
            if (status) {
                try {
                    if (bContinuousScanEnabled) {
                        PritanexProxcard.getInstance().trigger(true);
                        setContinuousScan(!bContinuousScanState);
                    } else {
                        PritanexProxcard.getInstance().trigger(true);
                        setContinuousScan(false);
                    }
                } catch (final Exception ex) {
                    Log.e("Error", "Error: " + ex.toString());
                }
            }
        }
    };

    private final PritanexProxcardListener pritanexProxcardListener = new PritanexProxcardListener() {

        @Override
        public void proxcardScannedEvent(byte[] data, int tech) {
            String decoded = "";
            String scanResult = "";

            // The raw bytes are decoded by cIClassSE with fixed arguments, and the decoded text is
            // what the listener receives.
            decoded = cIClassSE.ProcessBytesPritanexIClassSE(data, true, false, "", "");
            scanResult = decoded;

            if (mPritanexScanListener != null)
                mPritanexScanListener.pritanexScanEvent(scanResult);

            if(bContinuousScanEnabled && bContinuousScanState) {
                try {
                	// The pause runs on the thread that delivered the event, delaying the next
                	// trigger by 1500 ms.
                	Thread.sleep(1500); // pause before re-triggering
                    PritanexProxcard.getInstance().trigger(true);
                } catch (final Exception ex) {
                    Log.e("Error", "Error: " + ex.toString());
                }
            }
        }

        @Override
        public void proxcardScanTimeoutEvent() {
            // A timeout re-triggers at once with no pause, so a continuous run keeps waiting for a
            // card.
            if(bContinuousScanEnabled && bContinuousScanState) {
                try {
                    PritanexProxcard.getInstance().trigger(true);
                } catch (final Exception ex) {
                    Log.e("Error", "Error: " + ex.toString());
                }
            }
        }
        
        @Override
        public void proxcardScanTriggerEvent() {
            
        }
        
        @Override
        public void proxcardScanningStopped() {
            
        }
        
    };
    
    /**
     * Returns false only when the driver is not installed. Other exceptions propagate to the
     * caller. The preference thread starts before the listeners are added and runs alongside the
     * rest of this method.
     */
    public boolean open(Context c) {

        try { 
        	//Open Pritanex reader.
        	Pritanex.open(c, "Pritanex");
        
        	//Update default settings on Pritanex in a background thread.
    		new updatePritanexDefaultSettingsThread().start();
            
            //Add Pritanex listeners
            Pritanex.getInstance().addConnectionListener(pritanexConnectionListener);
            // Listeners are added only after Pritanex.open has succeeded.
            Pritanex.getInstance().addButtonListener(pritanexButtonListener);
            PritanexProxcard.getInstance().addEventListener(pritanexProxcardListener);
            
            //Finished opening pritanex, return true
            return true;
        } catch (PritanexDriverNotInstalledException e1) {
            return false;
        }
    }
    
    /**
     * Errors are swallowed, so calling this with no Pritanex open only ends quietly.
     */
    public void close() {
    	//release pritanex and remove listeners
        try {
            // Removes the same final listener instances that open added.
            Pritanex.getInstance().removeConnectionListener(pritanexConnectionListener);
            Pritanex.getInstance().removeButtonListener(pritanexButtonListener);
            PritanexProxcard.getInstance().removeEventListener(pritanexProxcardListener);
            Pritanex.getInstance().releasePritanex();
        } catch (final Exception ex) {
            /* No pritanex is open */
        }
    }
    
    /**
     * Only sets the flag; the next scan waits for a button press or a scan event. A null argument
     * throws NullPointerException when it is unboxed.
     */
    public void setContinuousScan(Boolean on) {
        bContinuousScanState = on;
    }
    
    /*Sets a listener class to the Pritanex, so we have access to the events and data read by Pritanex */
    public void setmPritanexScanListener(PritanexScanListener mPritanexScanListener) {
        // With no listener set, scan results and alerts are dropped, but continuous re-triggering
        // still runs.
        this.mPritanexScanListener = mPritanexScanListener;
    }

     /*
    Updates a number of PritanexProxcard preferences on the Pritanex SDK
    (iClassSE force process media, raw HID data, Corporate 1000 and H10302 decoding)
    and saves them.
    */
    private class updatePritanexDefaultSettingsThread extends Thread{
    	/**
    	 * Sets each listed boolean preference to true, then saves them once. An exception is
    	 * printed and ends the thread, so any preference not yet saved keeps the SDK's value.
    	 */
    	public void run() {
    		super.run();
            try {
                Pritanex.getInstance().setBoolPreference("PritanexProxcardPreferences.iClassSE_forceProcessMediaBool false", true);
            	Pritanex.getInstance().setBoolPreference("PritanexProxcardPreferences.hid_returnRawBool false", true);
            	Pritanex.getInstance().setBoolPreference("PritanexProxcardPreferences.hid_decodeCorporate1000Bool false", true);
            	Pritanex.getInstance().setBoolPreference("PritanexProxcardPreferences.hid_decodeH10302Bool false", true);
                Pritanex.getInstance().savePreferences();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            
    	} 
    };

    
    /**
     * Stores the continuous flag in bEnabled. run writes 3000 to the scan timeout preference and
     * saves it.
     */
    private class updatePritanexTimeoutSettingThread extends Thread{
     	boolean bEnabled = false;
    	updatePritanexTimeoutSettingThread(Boolean continuous){
    		bEnabled = continuous;
    	}
    	public void run() {
    		super.run();
            try {
            	Pritanex.getInstance().setIntPreference("PritanexProxcardPreferences.scanTimeoutInt 5000",3000);
                Pritanex.getInstance().savePreferences();
            } catch (Exception e) {
            	e.printStackTrace();
            }
    	}
    }
    
    

    
}
