package com.pritanex;

/** A combined X,Y point of the pen during signature capture.
 */
public class PritanexSignatureCapturePoint {
    public final int x;
    public final int y;

    public PritanexSignatureCapturePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
