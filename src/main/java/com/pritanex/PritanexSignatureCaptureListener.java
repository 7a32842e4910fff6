package com.pritanex;

/** Receives the events of {@link PritanexSignatureCapture}.
 */
public interface PritanexSignatureCaptureListener {

    /** The start button was pressed. */
    void signatureCaptureStartPressed();

    /** The stop button was pressed. */
    void signatureCaptureStopPressed();

    /** The pen is down and has been dragged through these points. */
    void signatureCapturePenPoints(PritanexSignatureCapturePoint[] points);

    /** The pen has been lifted. */
    void signatureCapturePenUp();
}
