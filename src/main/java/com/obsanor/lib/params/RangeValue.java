package com.obsanor.lib.params;

import java.util.Locale;

/**
 * 범위 매개변수.
 * 
 */
public class RangeValue
{
    /**
     * 시작값
     */
    private int mStartValue = -1;

    /**
     * 종료값
     */
    private int mEndValue = -1;

    /**
     * 범위 매개변수
     * 
     */
    public RangeValue()
    {
    }

    /**
     * 범위 매개변수
     *
     * @param start    시작값
     * @param end    종료값
     */
    public RangeValue(int start, int end)
    {
        // Both values are stored as given. Nothing checks that start is at most end, or that
        // either is non-negative.
        mStartValue = start;
        mEndValue = end;
    }

    /**
     * 구조체 정보
     * 
     * @return 구조체 정보
     */
    @Override
    public String toString()
    {
        return String.format(Locale.US, "{%d, %d}", mStartValue, mEndValue);
    }

    /**
     * 정보를 초기화 합니다.
     */
    public void clear()
    {
        // Resets to -1, the same values a new no-arg instance starts with, so a cleared range and
        // a fresh one look alike.
        mStartValue = -1;
        mEndValue = -1;
    }

    /**
     * 종료값을 반환합니다.
     * 
     * @return 종료값
     */
    public int getEnd()
    {
        return mEndValue;
    }

    /**
     * 길이값을 반환합니다.
     * 
     * @return 길이값
     */
    public int getLength()
    {
        // Derived as end minus start, e.g. {3, 10} gives 7. A cleared range gives 0. It is
        // negative if end is below start.
        return mEndValue - mStartValue;
    }

    /**
     * 시작값을 반환합니다.
     * 
     * @return 시작값
     */
    public int getStart()
    {
        return mStartValue;
    }

    /**
     * 종료값을 설정합니다.
     *
     * @param value    종료값
     */
    public void setEnd(int value)
    {
        mEndValue = value;
    }

    /**
     * 시작값을 설정합니다.
     *
     * @param value    시작값
     */
    public void setStart(int value)
    {
        mStartValue = value;
    }
}
