package fr.norvodor.sdk.utils.ui;

import android.widget.TextView;

/**
 * Useful class to set text asynchronously
 */
@Deprecated
public class TextSetter implements Runnable {

    /**
     * When mId is 0, run() uses mTxt. Otherwise it uses the string resource mId.
     */
    TextView mEdt;
    String mTxt;
    int mId;

    /**
     * Creator
     *
     * @param edt Text view whose text will be set
     * @param txt text to set
     */
    public TextSetter(TextView edt, String txt) {
        mId = 0;
        mEdt = edt;
        mTxt = txt;
        if (mEdt == null) {
            throw new NullPointerException("Edit text is null");
        }
        if (mTxt == null) {
            throw new NullPointerException("Text is null");
        }
    }

    /**
     * Creator
     *
     * @param edt Text view whose text will be set
     * @param id  id of the text
     */
    public TextSetter(TextView edt, int id) {
        mTxt = "";
        mEdt = edt;
        mId = id;
        if (mEdt == null) {
            throw new NullPointerException("Edit text is null");
        }
    }

    @Override
    public void run() {
        // 0 is never a valid Android resource id, so it marks the text constructor. An id
        // constructor given 0 sets an empty text.
        if (mId == 0) {
            mEdt.setText(mTxt);
        } else {
            mEdt.setText(mId);
        }
    }
}
