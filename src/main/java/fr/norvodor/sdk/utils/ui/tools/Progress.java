/*
 * Holds a current value and a non-zero total and gives their ratio. The constructor sets current
 * first, then validates total.
 */
package fr.norvodor.sdk.utils.ui.tools;

public class Progress {
    private double mCurrent = 0;
    private double mTotal = 1;

    public Progress(double current, double total) {
        setCurrent(current);
        setTotal(total);
    }

    /**
     * Only zero is refused, and the total starts at 1, so getRatio never divides by zero; negative
     * totals are accepted.
     */
    public void setTotal(double total) {
        if (total == 0) {
            throw new IllegalArgumentException("Total must be > 0");
        }
        mTotal = total;
    }

    @Override
    public String toString() {
        return "Progress : " + mCurrent + "/" + mTotal;
    }

    public double getCurrent() {
        return mCurrent;
    }

    /**
     * For current 3 and total 4 this returns 0.75.
     */
    public double getRatio() {
        return mCurrent / mTotal;
    }

    public double getTotal() {
        return mTotal;
    }

    public void setCurrent(double current) {
        mCurrent = current;
    }
}
