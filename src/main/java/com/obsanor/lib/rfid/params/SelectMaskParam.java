package com.obsanor.lib.rfid.params;

import com.obsanor.lib.rfid.type.MaskActionType;
import com.obsanor.lib.rfid.type.MaskTargetType;
import com.obsanor.lib.rfid.type.MemoryBank;

import java.util.Locale;

/**
 * 선택 마스크 매개변수.
 * 
 */
public class SelectMaskParam
{
	/**
	 * 타겟 종류
	 */
	private MaskTargetType mTarget = MaskTargetType.SL;

	/**
	 * 액션 종류
	 */
	private MaskActionType mAction = MaskActionType.AB;

	/**
	 * 메모리 뱅크
	 */
	private MemoryBank mBank = MemoryBank.EPC;

	/**
	 * 오프셋(단위: 비트단위)
	 */
	private int mOffset = 0;

	/**
	 * 마스크 데이터 (단위: HEX)
	 */
	private String mMask = "";

	/**
	 * 길이
	 */
	private int mLength = 0;

	/**
	 * 선택 마스크 매개변수
	 */
	public SelectMaskParam()
	{
	}

	/**
	 * 선택 마스크 매개변수
	 * 
	 * @param membank 메모리 뱅크
	 * @param offset 오프셋(단위: 비트단위)
	 * @param mask 마스크 데이터(단위: HEX)
	 */
	public SelectMaskParam(MemoryBank membank, int offset, String mask)
	{
		// 매개변수 설정
		mBank = membank;
		// Constructors without a target or action keep the field defaults, SL and AB. Offset is in
		// bits, and the mask is hex.
		mOffset = offset;
		mMask = mask;
		// Length is forced to 0 here, not computed from the mask. A caller that needs a length
		// must use the four-argument form or setLength.
		mLength = 0;
	}

	/**
	 * 선택 마스크 매개변수
	 * 
	 * @param membank 메모리 뱅크
	 * @param offset 오프셋(단위: 비트단위)
	 * @param mask 마스크 데이터(단위: HEX)
	 * @param length 길이
	 */
	public SelectMaskParam(MemoryBank membank, int offset, String mask, int length)
	{
		// 초기화 수행
		mBank = membank;
		mOffset = offset;
		mMask = mask;
		// Length is stored as given. Nothing checks that it matches the number of bits in the hex
		// mask.
		mLength = length;
	}

	/**
	 * 선택 마스크 매개변수
	 * 
	 * @param target 마스크 설정 대상
	 * @param action 마스크 동작 종류
	 * @param membank 메모리 뱅크
	 * @param offset 오프셋(단위: 비트단위)
	 * @param mask 마스크(단위: HEX)
	 */
	public SelectMaskParam(MaskTargetType target, MaskActionType action, MemoryBank membank, int offset, String mask)
	{
		// 매개변수 설정
		mTarget = target;
		// Null target, action or bank values are stored as is. toString then prints them as null.
		mAction = action;
		mBank = membank;
		mOffset = offset;
		mMask = mask;
		// As in the three-argument form, length is 0 unless set later.
		mLength = 0;
	}

	/**
	 * 선택 마스크 매개변수
	 * 
	 * @param target 마스크 설정대상
	 * @param action 마스크 동작 종류
	 * @param membank 메모리 뱅크
	 * @param offset 오프셋(단위: 비트단위)
	 * @param mask 마스크(단위: HEX)
	 * @param length 길이
	 */
	public SelectMaskParam(MaskTargetType target, MaskActionType action, MemoryBank membank, int offset, String mask, int length)
	{
		// 매개변수 설정
		mTarget = target;
		mAction = action;
		mBank = membank;
		mOffset = offset;
		mMask = mask;
		// Every field comes from the caller here, and no field default survives.
		mLength = length;
	}

	/**
	 * 구조체 정보 출력
	 * 
	 * @return 구조체 정보
	 */
	@Override
	public String toString()
	{
		// Fields are printed in constructor order: target, action, bank, offset, mask, length.
		return String.format(Locale.US, "{%s, %s, %s, %d, [%s], %d}", mTarget, mAction, mBank, mOffset, mMask, mLength);
	}

	/**
	 * 마스크 동작 종류를 반환합니다.
	 * 
	 * @return 마스크 동작 종류
	 */
	public MaskActionType getAction()
	{
		return mAction;
	}

	/**
	 * 메모리 뱅크 종류를 반환합니다.
	 * 
	 * @return 메모리 뱅크 종류
	 */
	public MemoryBank getBank()
	{
		return mBank;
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
	 * 마스크(타겟) 종류를 반환합니다.
	 * 
	 * @return 마스크(타겟) 종류
	 */
	public MaskTargetType getTarget()
	{
		return mTarget;
	}

	/**
	 * 마스크 동작을 설정합니다.
	 * 
	 * @param value 마스크 동작
	 */
	public void setAction(MaskActionType value)
	{
		mAction = value;
	}

	/**
	 * 메모리 뱅크 정보를 설정합니다.
	 * 
	 * @param value 메모리 뱅크 정보
	 */
	public void setBank(MemoryBank value)
	{
		mBank = value;
	}

	/**
	 * 길이 값을 설정합니다.
	 * 
	 * @param value 길이 값
	 */
	public void setLength(int value)
	{
		// Setters store values without validation. Keeping offset, length and mask consistent is
		// the caller's job.
		mLength = value;
	}

	/**
	 * 마스크 값을 설정합니다.
	 * 
	 * @param value 마스크 값
	 */
	public void setMask(String value)
	{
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

	/**
	 * 마스크(타겟) 종류를 설정합니다.
	 * 
	 * @param value 마스크(타겟) 종류
	 */
	public void setTarget(MaskTargetType value)
	{
		mTarget = value;
	}
}
