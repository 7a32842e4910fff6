package com.pritanex;

import android.graphics.Bitmap;
import android.os.DeadObjectException;
import android.os.RemoteException;

/** This class is used by android programs that want to capture
 * signatures from the user.
 *
 */
public class PritanexSignatureCapture {

    /** A list of instances that implement the PritanexSignatureCaptureListener.
     *
     */
    private static EventListenerList<PritanexSignatureCaptureListener> eventListeners = new EventListenerList<PritanexSignatureCaptureListener>();
    
      /** The instance of the PritanexSignatureCapture to make it a single class
     */
    private static PritanexSignatureCapture instance=new PritanexSignatureCapture();

    /**
     * Private so the only instance is the one created in the static field and returned by
     * getInstance.
     */
    private PritanexSignatureCapture()
    {
        
    }

   /** Add a PritanexSignatureCaptureListener to handle events in the application.
     *
     * @param eventListener This class receives the callback events for the PritanexSignatureCapture.
     * @see PritanexSignatureCaptureListener
     */
    public void addEventListener(PritanexSignatureCaptureListener eventListener) {
        // The list is static, so a listener stays registered for the life of the process until it
        // is removed.
        eventListeners.addListener(eventListener);
    }

    /** Stop receiving events from the PritanexSignatureCapture
     *
     * @param eventListener the listener to remove
     * @see PritanexSignatureCaptureListener
     */
    public void removeEventListener(PritanexSignatureCaptureListener eventListener) {
        eventListeners.removeListener(eventListener);
    }

    /** Return true if the signature capture is supported.
     * 
     * @return true if supported
     */
    public boolean isSignatureCaptureSupported() {

        try {
            // A dead service yields false here instead of an exception. Other binder failures
            // still throw PritanexNotOpenException.
            return PritanexRemote.getServiceAPI().signatureCapture_isSignatureCaptureSupported(Pritanex.getToken());
        } catch (DeadObjectException ex) {
            return false;
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
    }

    /** This method dispatches the start pressed event to
     *  all listeners.
     *
     */
    static void dispatchStartedEvent() {
        // Package-private so only code in com.pritanex raises these events. Each dispatch applies
        // one callback to every registered listener.
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener>() {

            @Override
            public void run(PritanexSignatureCaptureListener eventListener) {
                eventListener.signatureCaptureStartPressed();
            }
        });
    }

    /** This method dispatches the stop pressed event to
     *  all listeners.
     *
     */
    static void dispatchStoppedEvent() {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener>() {

            @Override
            public void run(PritanexSignatureCaptureListener eventListener) {
                eventListener.signatureCaptureStopPressed();
            }
        });
    }

    /** Pen is down and these are the points that it has been dragged through
     * 
     * @param points combined X,Y point
     */
    static void penPoints(final PritanexSignatureCapturePoint[] points) {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener>() {

            @Override
            public void run(PritanexSignatureCaptureListener eventListener) {
                // The same points array goes to every listener, so changes made by one listener
                // are seen by the next.
                eventListener.signatureCapturePenPoints(points);
            }
        });
    }



    /** Pen has been lifted
     * 
     */
    static void penUp() {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener>() {

            @Override
            public void run(PritanexSignatureCaptureListener eventListener) {
                eventListener.signatureCapturePenUp();
            }
        });
    }

    /** Turns on the signature capture mode in the Pritanex.
     * 
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    public final void startCapture() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
        
        // The service reports errors by filling in this object rather than by throwing across the
        // process boundary.
        RemotePritanexException e=new RemotePritanexException();

        try {
            PritanexRemote.getServiceAPI().signatureCapture_start(Pritanex.getToken(), e);
        } catch (DeadObjectException ex) {
            // DeadObjectException must be caught before its superclass RemoteException.
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        
        // The order of the checks decides which exception the caller sees when more than one
        // condition applies.
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
        
    }

    /** Turns off the signature capture mode of the Pritanex.
     *
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    public final void stopCapture() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {

        RemotePritanexException e=new RemotePritanexException();

        try {
            PritanexRemote.getServiceAPI().signatureCapture_stop(Pritanex.getToken(), e);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }

        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
    }

    /** Gets a Bitmap of the captured signature.
     * 
     * @return the captured signature
     */
    public final Bitmap getSignatureBitmap() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexNoExclusiveAccessException {

        RemotePritanexException e=new RemotePritanexException();

        Bitmap bitmap;
        try {
            // The bitmap is returned only if the checks below pass. Unlike start and stop, busy
            // state is not checked here.
            bitmap=PritanexRemote.getServiceAPI().signatureCapture_getSignatureBitmap(Pritanex.getToken(),e);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }

        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        
        return bitmap;
    }

    /**
     *
     * @return the single PritanexSignatureCapture instance
     */
    public static PritanexSignatureCapture getInstance() {
        // The instance is created eagerly, so this never returns null and needs no locking.
        return instance;
    }

}
