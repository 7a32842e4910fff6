/*
 * Batches updates for a progress wheel and applies them in one pass when run as a Runnable. Each
 * chainable setter only stores a value or flag, and run() pushes text, progress, reset, the
 * full-circle flag and colours to the wheel in that order before a single refresh. Stored values
 * persist after run(), so reusing the instance reapplies the same changes.
 */
package fr.norvodor.sdk.utils.ui.progress;

import android.graphics.Color;
import android.util.Log;

import fr.norvodor.sdk.utils.ui.tools.Progress;

public class ProgressWheelUpdater implements Runnable {
    private static final String TAG = "ProgressWheelUpdater";

    private final ProgressWheel progressWheel;

    private String text = null;
    private Progress progress = null;
    private boolean resetCount = false;
    private boolean setProgressMax = false;
    private ProgressWheelColor progressWheelColor = null;

    public ProgressWheelUpdater(ProgressWheel pw) {
        // Rejecting null here makes a missing wheel fail at construction instead of later, when
        // run() executes.
        if (pw == null) {
            throw new NullPointerException();
        }
        progressWheel = pw;
    }

    /**
     * Converts the Progress to degrees as current*360/total, cast to int; current 50 of total 200
     * gives 90.
     */
    private int getStep(Progress p) {
        Log.v(TAG, "Step " + p);
        if (p.getTotal() == 0) {
            p.setTotal(p.getCurrent() * 360);
            if (p.getTotal() == 0) {
                p.setTotal(1);
            }
        }
        return (int) (p.getCurrent() * 360 / p.getTotal());
    }

    @Override
    public void run() {
        if (text != null) {
            progressWheel.setText(text);
        }

        if (progress != null) {
            progressWheel.setProgress(getStep(progress));
        }

        if (resetCount) {
            progressWheel.resetCount();
        }

        // Placed after the progress step, so a max request overrides any step computed from the
        // Progress.
        if (setProgressMax) {
            progressWheel.setProgress(360);
        }

        if (progressWheelColor != null) {
            progressWheelColor.setColor(progressWheel);
        }

        // Done after all setters above so the wheel is redrawn once with every change.
        progressWheel.refreshTheWheel();
    }

    /**
     * Holds the three colours that setColor copies onto the wheel; the defaults can be overwritten
     * through the public fields.
     */
    public static class ProgressWheelColor {
        public int barColor = Color.parseColor("#339BB9");
        public int textColor = Color.parseColor("#eeeeeeee");
        public int rimColor = Color.parseColor("#44ffffff");

        public void setColor(ProgressWheel pw) {
            pw.setTextColor(textColor);
            pw.setRimColor(rimColor);
            pw.setBarColor(barColor);
        }
    }

    /**
     * Setters return this so several changes can be chained before the updater is run.
     */
    public ProgressWheelUpdater setText(String text) {
        this.text = text;

        return this;
    }

    public ProgressWheelUpdater setProgress(Progress progress) {
        this.progress = progress;

        return this;
    }

    public ProgressWheelUpdater setProgressWheelColor(ProgressWheelColor progressWheelColor) {
        this.progressWheelColor = progressWheelColor;

        return this;
    }

    public ProgressWheelUpdater setResetCount(boolean resetCount) {
        this.resetCount = resetCount;

        return this;
    }

    public ProgressWheelUpdater setSetProgressMax(boolean setProgressMax) {
        this.setProgressMax = setProgressMax;

        return this;
    }
}
