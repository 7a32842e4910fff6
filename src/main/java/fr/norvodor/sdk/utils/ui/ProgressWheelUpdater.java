/*
 * Collects pending changes for a progress wheel and applies them together when run as a Runnable.
 * The chainable setters only record text, a Progress, reset and max flags and a colour set. run()
 * pushes each recorded item to the wheel in a fixed order, then refreshes it once. Recorded values
 * are not cleared by run(), so running the same instance again reapplies them.
 */
package fr.norvodor.sdk.utils.ui;

import android.graphics.Color;
import android.util.Log;

import fr.norvodor.sdk.utils.ui.tools.Progress;

@Deprecated
public class ProgressWheelUpdater implements Runnable {
    private static final String TAG = "ProgressWheelUpdater";

    final ProgressWheel progressWheel;

    private String text = null;
    private Progress progress = null;
    private boolean resetCount = false;
    private boolean setProgressMax = false;
    private ProgressWheelColor progressWheelColor = null;

    public ProgressWheelUpdater(ProgressWheel pw) {
        progressWheel = pw;
    }

    /**
     * Maps the Progress onto the wheel's 0 to 360 scale as current*360/total, truncated to int:
     * current 3 of total 4 gives 270, and current 1 of total 3 gives 120.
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

        // Runs after the progress step is applied, so a reset requested together with a new
        // progress acts on the value just set.
        if (resetCount) {
            progressWheel.resetCount();
        }

        // Comes after the progress step, so when both are set the wheel ends at the full 360.
        if (setProgressMax) {
            progressWheel.setProgress(360);
        }

        if (progressWheelColor != null) {
            progressWheelColor.setColor(progressWheel);
        }

        // Called last so one refresh shows every change made above.
        progressWheel.refreshTheWheel();
    }

    /**
     * Default colours applied by setColor; the public fields can be changed before the instance is
     * given to setProgressWheelColor.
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
