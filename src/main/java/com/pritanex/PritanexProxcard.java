package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/** Provides access to the proxcard scanner.
 * <p>
 * Call {@link #trigger(boolean)} to start or stop a scan, and add a
 * {@link PritanexProxcardListener} with {@link #addEventListener(PritanexProxcardListener)}
 * to receive the trigger, scanned, timeout and stopped events.
 * */
public class PritanexProxcard {

    /** A list of instances that implement the PritanexProxcardListener.
     *
     */
    private static EventListenerList<PritanexProxcardListener> eventListeners = new EventListenerList<PritanexProxcardListener>();

    /** The instance of the PritanexProxcard to make it a single class
     */
    private static PritanexProxcard instance = new PritanexProxcard();

    /**
     * Private so the only instance is the one created in the static field and returned by
     * getInstance.
     */
    private PritanexProxcard() {

    }
    
    /** Starts or stops a proxcard scan.
     * @param state If true, then trigger a scan. If false, then stop scanning.
     * @throws PritanexBusyException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     * @throws PritanexNoExclusiveAccessException
     */
    public void trigger(boolean state) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
        
        // The remote call does not throw the Pritanex exceptions. It fills in this object, and the
        // checks after the call turn it into the declared exceptions.
        RemotePritanexException e=new RemotePritanexException();
        
        try {
            // The session token from Pritanex goes with every service call.
            PritanexRemote.getServiceAPI().PritanexProxcard_trigger(Pritanex.getToken(),e,state);
        } catch (DeadObjectException ex) {
            // DeadObjectException is a subclass of RemoteException, so it must be caught first or
            // the next catch block would be unreachable. A dead service process is reported here
            // as lost exclusive access.
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            // Any other binder failure becomes PritanexNotOpenException. It is not in the throws
            // clause, so it is unchecked and callers are not forced to handle it.
            throw new PritanexNotOpenException();
        }

        // The checks run only after the call has returned. Their order decides which exception the
        // caller sees, so exclusive access is checked before support, connection and busy state.
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
    }
    
    /** Add a PritanexProxcardListener to receive events from the Proxcard scanner.
     * 
     * @param eventListener will receive events from the Proxcard scanner
     */
    public void addEventListener(PritanexProxcardListener eventListener) {
        // The list is static, so a listener stays registered for the life of the process until
        // removeEventListener is called.
        eventListeners.addListener(eventListener);
    }

    /** Remove a PritanexProxcardListener so it no longer receives Proxcard scanning events
     * 
     * @param eventListener the listener to remove
     */
    public void removeEventListener(PritanexProxcardListener eventListener) {
        eventListeners.removeListener(eventListener);
    }

    /** This method dispatches the proxcardTriggered event to
     *  all listeners to signal that scanning is underway.
     *
     */
    static void dispatchProxcardTriggeredEvent() {
        // Package-private so that only code in com.pritanex can raise events. Each dispatch method
        // wraps one listener callback in an EventRunner for the list to apply to every listener.
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {

            @Override
            public void run(PritanexProxcardListener eventListener) {
                eventListener.proxcardScanTriggerEvent();
            }
        });
    }

    /** This method dispatches the proxcardScanned event to
     *  all listeners to signal that data have been received
     *
     */
    static void dispatchProxcardScannedEvent(final byte[] data, final int type) {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {

            @Override
            public void run(PritanexProxcardListener eventListener) {
                // The same data array is handed to every listener, so a listener that changes it
                // changes what the later listeners receive.
                eventListener.proxcardScannedEvent(data, type);
            }
        });
    }
    
    /** Notifies all listeners that the scan has timed out.
     * 
     */
    static void dispatchProxcardTimeoutEvent() {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {

            @Override
            public void run(PritanexProxcardListener eventListener) {
                eventListener.proxcardScanTimeoutEvent();
            }
        });
    }

    /** Notifies all listeners that the Proxcard is no longer scanning
     *
     * This dispatches the "stopped" event back to the application.
     */
    static void dispatchProxcardStoppedEvent() {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {

            @Override
            public void run(PritanexProxcardListener eventListener) {
                eventListener.proxcardScanningStopped();
            }
        });
    }
    
    
    /**
     * Returns true if the Proxcard scanner is supported on this device
     * @return true if a Proxcard scanner is installed on this device.
     */
    public boolean isProxcardSupported() {
        try {
            // Unlike trigger, a dead service here yields false instead of an exception, so this
            // check can be made without a try block.
            return PritanexRemote.getServiceAPI().Proxcard_isProxcardSupported(Pritanex.getToken());
        } catch (DeadObjectException ex) {
            return false;
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
    }
    
    /** Format the byte array as a String
     *
     * @param uid is the raw hex
     * @return a formatted String, which may be different for each type of card
     * @throws PritanexNotConnectedException 
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public final String formatAsString(byte[] uid) throws PritanexNotConnectedException, PritanexNoExclusiveAccessException {
        
        RemotePritanexException e=new RemotePritanexException();
        
        String result;
        
        try {
            // The result is returned only if the checks below pass; otherwise it is discarded and
            // an exception is thrown.
            result=PritanexRemote.getServiceAPI().Proxcard_formatAsString(Pritanex.getToken(),e,uid);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }

        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        
        return result;
    }

    /**
     *
     * @return the single PritanexProxcard instance
     */
    public static PritanexProxcard getInstance() {
        // The instance is built in the static initializer, so this never returns null and needs no
        // locking.
        return instance;
    }

    /**
     * Constants for the Proxcard type
     */
    public static final class TYPE {

        /**
         * ICLASS
         */
        public static final int ICLASS=0;
        /**
         * MIFARE
         */
        public static final int MIFARE=1;
        /**
         * MIFARE 4K
         */
        public static final int MIFARE4K=2;
        /**
         * MIFARE UL
         */
        public static final int MIFAREUL=3;

        /**
         * MIFAREPROX
         */
        public static final int MIFAREPROX=4;

        /**
         * SLE55RXX
         */
        public static final int SLE55RXX=5;

        /**
         * SLE66CL160S
         */
        public static final int SLE66CL160S=6;

        /**
         * ICODE
         */
        public static final int ICODE=7;

        /**
         * ICODESLI
         */
        public static final int ICODESLI=8;

        /**
         * TAG-IT
         */
        public static final int TAGIT=9;

        /**
         * TAG-IT HFI
         */
        public static final int TAGITHFI=10;

        /**
         * ICODE EPC
         */
        public static final int ICODEEPC=11;

        /**
         * ICODE UID
         */
        public static final int ICODEUID=12;

        /**
         * ISO15693
         */
        public static final int ISO15693=13;

        /**
         * LRI512
         */
        public static final int LRI512=14;

        /**
         * SRF55VXXP
         */
        public static final int SRF55VXXP=15;

        /**
         * SRF55VXXS
         */
        public static final int SRF55VXXS=16;
        /**
         * TEMPSENSE
         */
        public static final int TEMPSENSE=17;

        /**
         * SR176
         */
        public static final int SR176=18;

        /**
         * FELICA
         */
        public static final int FELICA=19;


        /**
         * EM4X02
         */
        public static final int EM4X02=20;

        /**
         * EM4X05
         */
        public static final int EM4X05=21;
        /**
         * EM4X50
         */
        public static final int EM4X50=22;

        /**
         * HITAG1
         */
        public static final int HITAG1=23;

        /**
         * HITAG2
         */
        public static final int HITAG2=24;

        /**
         * Q5
         */
        public static final int Q5=25;

        /**
         * HIDPROX
         */
        public static final int HIDPROX=26;
        /**
         * ISO14443A
         */
        public static final int ISO14443A=27;

        /**
         * ISO14443B
         */
        public static final int ISO14443B=28;

        /**
         * ISO14443C
         */
        public static final int ISO14443C=29;

        /**
         * ICLASS PROGRAMMED ID
         */
        public static final int ICLASS_PROGRAMMED_ID=30;

        /**
         * TI RFID
         */
        public static final int TI_RFID=31;

        /**
         * UHF
         */
        public static final int UHF=32;

        /**
         * DESFIRE
         */
        public static final int DESFIRE=33;

        /**
         * HDX 
         */
        public static final int HDX=34;

        /**
         * FDX-B
         */
        public static final int FDXB=35;

        /**
         * Gallagher LF 
         */
        public static final int GALLAGHER=38;

        /**
         * Unknown type
         */
        public static final int UNKNOWN=-1;
                
        /**
         * Holds constants only and is never instantiated.
         */
        private TYPE()
        {
        }

        /**
         * Return the card type as a String
         * @param type as defined in this class
         * @return String describing the type
         */
        public static final String getString(int type) {
            // Any code without a case falls to "UNKNOWN". That includes UNKNOWN (-1) and the
            // unassigned 36 and 37, so getString(36) returns "UNKNOWN".
            switch (type) {
                case ICLASS:
                    return "iCLASS";
                case MIFARE:
                    return "Mifare";
                case MIFAREUL:
                    return "Mifare UL";
                case MIFAREPROX:
                    return "Mifare Prox";
                case MIFARE4K:
                    return "Mifare 4k";
                case FELICA: 
                    return "FELICA";
                case EM4X02: 
                    return "EM4X02"; 
                case EM4X05: 
                    return "EM4X05"; 
                case EM4X50: 
                    return "EM4X50"; 
                case HIDPROX: 
                    return "HIDPROX"; 
                case Q5: 
                    return "Q5"; 
                case HITAG1: 
                    return "HITAG1"; 
                case HITAG2: 
                    return "HITAG2"; 
                case ICLASS_PROGRAMMED_ID: 
                    return "ICLASS_PROGRAMMED_ID"; 
                case SLE66CL160S: 
                    return "SLE66CL160S"; 
                case SLE55RXX: 
                    return "SLE55RXX"; 
                case SRF55VXXS: 
                    return "SRF55VXXS"; 
                case SRF55VXXP: 
                    return "SRF55VXXP"; 
                case ISO14443A: 
                    return "ISO14443A"; 
                case ISO14443B: 
                    return "ISO14443B"; 
                case ISO14443C: 
                    return "ISO14443C"; 
                case ICODE: 
                    return "ICODE"; 
                case ICODEEPC: 
                    return "ICODEEPC"; 
                case ICODESLI: 
                    return "ICODESLI"; 
                case ICODEUID: 
                    return "ICODEUID"; 
                case TAGIT: 
                    return "TAGIT"; 
                case TAGITHFI: 
                    return "TAGITHFI"; 
                case TEMPSENSE: 
                    return "TEMPSENSE"; 
                case UHF: 
                    return "UHF"; 
                case  LRI512 :
                    return "LRI512";
                case ISO15693:
                    return "ISO15693";
                case SR176:
                    return "SR176";
                case TI_RFID:
                    return "TI_RFID";
                case DESFIRE:
                    return "DESFIRE";
                case HDX:
                    return "HDX";
                case FDXB:
                    // The text differs from the constant name: FDXB is shown as "FDX-B".
                    return "FDX-B";
                case GALLAGHER:
                    return "Gallagher LF";
                default:
                    return "UNKNOWN";
            }

        }




    };
    
}
