/*
 * Stand-in for the Pritanex driver app's binder service (com.pritanex.PritanexRemote and the
 * service interface it returns), with the proxcard reader and side buttons behind it. A run drives
 * it through the public static hook below: driverInstalled (default true) says whether the driver
 * app is installed, presentCard/removeCard put a card's bytes in and out of the reader's field,
 * and pressButton presses a side button. A triggered scan reads the card in the field, at once or
 * when one is presented; events reach the SDK's listeners on one callback thread, as the driver's
 * binder callbacks would. This reader has no signature pad.
 */
package com.pritanex;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PritanexRemote {

    /** The calls the SDK makes on the driver's service. */
    interface ServiceAPI {
        void PritanexProxcard_trigger(int token, RemotePritanexException e, boolean state) throws RemoteException;
        boolean Proxcard_isProxcardSupported(int token) throws RemoteException;
        String Proxcard_formatAsString(int token, RemotePritanexException e, byte[] uid) throws RemoteException;
        boolean signatureCapture_isSignatureCaptureSupported(int token) throws RemoteException;
        void signatureCapture_start(int token, RemotePritanexException e) throws RemoteException;
        void signatureCapture_stop(int token, RemotePritanexException e) throws RemoteException;
        Bitmap signatureCapture_getSignatureBitmap(int token, RemotePritanexException e) throws RemoteException;
    }

    /** Hook: false makes Pritanex.open fail as it does when the driver app is not installed. */
    public static volatile boolean driverInstalled = true;

    private static int lastToken;
    private static int owner;
    private static boolean connected;
    private static boolean scanning;
    private static byte[] card;
    private static int cardType;

    private static final ExecutorService callbacks = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Pritanex driver callbacks");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final ServiceAPI service = new ServiceAPI() {
        @Override
        public void PritanexProxcard_trigger(int token, RemotePritanexException e, boolean state) {
            synchronized (PritanexRemote.class) {
                if (!check(token, e)) {
                    return;
                }
                if (state) {
                    if (scanning) {
                        e.busy = true;
                        return;
                    }
                    scanning = true;
                    callbacks.execute(new Runnable() {
                        @Override
                        public void run() {
                            PritanexProxcard.dispatchProxcardTriggeredEvent();
                        }
                    });
                    if (card != null) {
                        read();
                    }
                } else if (scanning) {
                    scanning = false;
                    callbacks.execute(new Runnable() {
                        @Override
                        public void run() {
                            PritanexProxcard.dispatchProxcardStoppedEvent();
                        }
                    });
                }
            }
        }

        @Override
        public boolean Proxcard_isProxcardSupported(int token) {
            return true;
        }

        @Override
        public String Proxcard_formatAsString(int token, RemotePritanexException e, byte[] uid) {
            synchronized (PritanexRemote.class) {
                check(token, e);
            }
            return PritanexUtil.getHexString(uid);
        }

        @Override
        public boolean signatureCapture_isSignatureCaptureSupported(int token) {
            return false;
        }

        @Override
        public void signatureCapture_start(int token, RemotePritanexException e) {
            e.functionNotSupported = true;
        }

        @Override
        public void signatureCapture_stop(int token, RemotePritanexException e) {
            e.functionNotSupported = true;
        }

        @Override
        public Bitmap signatureCapture_getSignatureBitmap(int token, RemotePritanexException e) {
            e.functionNotSupported = true;
            return null;
        }
    };

    static ServiceAPI getServiceAPI() {
        return service;
    }

    /** Sets the error flags for a caller without exclusive access or without a connection. */
    private static boolean check(int token, RemotePritanexException e) {
        e.noExclusiveAccess = owner != token;
        e.notConnected = !connected;
        return !e.noExclusiveAccess && !e.notConnected;
    }

    /** Ends the scan underway with the card in the field. */
    private static void read() {
        scanning = false;
        final byte[] data = card.clone();
        final int type = cardType;
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                PritanexProxcard.dispatchProxcardScannedEvent(data, type);
            }
        });
    }

    /** A new session is not connected until the driver's connection comes in. */
    static synchronized int openSession() {
        connected = false;
        return ++lastToken;
    }

    static synchronized void connect() {
        connected = true;
    }

    static synchronized void acquire(int token) {
        owner = token;
    }

    static synchronized void release(int token) {
        if (owner == token) {
            owner = 0;
            scanning = false;
        }
    }

    /** Hook: puts a card in the reader's field; a scan underway, or the next one, reads it.
     * @param type one of the {@link PritanexProxcard.TYPE} values */
    public static synchronized void presentCard(byte[] data, int type) {
        card = data.clone();
        cardType = type;
        if (scanning) {
            read();
        }
    }

    /** Hook: takes the card out of the reader's field. */
    public static synchronized void removeCard() {
        card = null;
    }

    /** Hook: presses and releases a side button of the open, connected Pritanex. */
    public static synchronized void pressButton(final boolean right) {
        if (!connected) {
            return;
        }
        final Pritanex pritanex = Pritanex.getInstance();
        for (final boolean status : new boolean[] {true, false}) {
            callbacks.execute(new Runnable() {
                @Override
                public void run() {
                    pritanex.buttonListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexButtonListener>() {
                        @Override
                        public void run(PritanexButtonListener eventListener) {
                            if (right) {
                                eventListener.pritanexRightButtonEvent(status);
                            } else {
                                eventListener.pritanexLeftButtonEvent(status);
                            }
                        }
                    });
                }
            });
        }
    }
}
