package com.pritanex;

/** Receives the side button events of the Pritanex.
 */
public interface PritanexButtonListener {

    /** @param status true when the right button is pressed, false when it is released */
    void pritanexRightButtonEvent(boolean status);

    /** @param status true when the left button is pressed, false when it is released */
    void pritanexLeftButtonEvent(boolean status);
}
