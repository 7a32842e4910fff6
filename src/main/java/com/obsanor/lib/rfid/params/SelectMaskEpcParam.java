package com.obsanor.lib.rfid.params;

import java.util.Locale;

/**
 * 선택 마스크(EPC) 매개변수.
 * 
 */
public class SelectMaskEpcParam
{
	/**
	 * 기본 오프셋 값
	 */
	private static final int DEFAULT_OFFSET = 0x10;

	/**
	 * 기본 길이
	 */
	private static final int DEFAULT_LENGTH = 0;

	/**
	 * 기본 마스크
	 */
	private static final String DEFAULT_MASK = "";

	/**
	 * 오프셋 값(단위: 비트단위)
	 */
	private int mOffset = DEFAULT_OFFSET;

	/**
	 * 데이터의 길이(단위: 비트단위)
	 */
	private int mLength = DEFAULT_LENGTH;

	/**
	 * Hex 형태의 데이터 값
	 */
	private String mMask = DEFAULT_MASK;

	/**
	 * 선택 마스크(EPC) 매개변수
	 */
	public SelectMaskEpcParam()
	{
	}

	/**
	 * 선택 마스크(EPC) 매개변수
	 * 
	 * @param offset 오프셋(단위: 비트단위)
	 * @param length 길이(단위: 비트단위)
	 * @param mask 마스크(단위: HEX)
	 */
	public SelectMaskEpcParam(int offset, int length, String mask)
	{
		// Offset and length are in bits, and the mask is hex. Length is not derived from the mask,
		// so a 4-character hex mask needs length 16 set by the caller. The no-arg defaults are
		// offset 0x10 (16 bits), length 0 and an empty mask.
		mOffset = offset;
		mLength = length;
		mMask = mask;
	}

	/**
	 * 구조체 정보 출력
	 * 
	 * @return 구조체 정보
	 */
	@Override
	public String toString()
	{
		return String.format(Locale.US, "{%d, %d, [%s]}", mOffset, mLength, mMask);
	}

	/**
	 * 길이 값을 반환합니다.
	 * 
	 * @return 길이 값
	 */
	public int getLength()
	{
		return mLength;
	}

	/**
	 * 마스크 값을 반환합니다.
	 *
	 * @return 마스크 값
	 */
	public String getMask()
	{
		return mMask;
	}

	/**
	 * 오프셋 값을 반환합니다.
	 * 
	 * @return 오프셋 값
	 */
	public int getOffset()
	{
		return mOffset;
	}

	/**
	 * 길이 값을 설정합니다.
	 * 
	 * @param value 길이 값
	 */
	public void setLength(int value)
	{
		mLength = value;
	}

	/**
	 * 마스크 값을 설정합니다.
	 *
	 * @param value 마스크 값
	 */
	public void setMask(String value)
	{
		// Stored without a check against the current length or for hex characters.
		mMask = value;
	}

	/**
	 * 오프셋 값을 설정합니다.
	 *
	 * @param value 오프셋 값
	 */
	public void setOffset(int value)
	{
		mOffset = value;
	}
}
