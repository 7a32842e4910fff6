/*
 * Base for the card decoders. It holds the three option flags that the CardDecoder setters write,
 * and offers logging helpers under one fixed tag.
 */
package com.syrevio;

import android.util.Log;

public abstract class AbstractDecoder implements CardDecoder {
    private static final String TAG = "AbstractDecoder";
    protected boolean isReverse;
    protected boolean isAllowDuplicateCard;
    protected boolean isDecimalCardNo;

    /**
     * Defaults: no byte reversal, repeated cards allowed, card numbers left in hex.
     */
    public AbstractDecoder(){
        isReverse = false;
        isAllowDuplicateCard = true;
        isDecimalCardNo = false;
    }

    protected void logW(String info){
        Log.w(TAG, info);
    }
    protected void logD(String info){
        Log.d(TAG, info);
    }
    protected void logI(String info){
        Log.i(TAG, info);
    }
    protected void logE(String info){
        Log.e(TAG, info);
    }
}
