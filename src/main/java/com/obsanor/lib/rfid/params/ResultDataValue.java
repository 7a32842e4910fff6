package com.obsanor.lib.rfid.params;

import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.diagnostics.Dump;
import com.obsanor.lib.rfid.type.ResultCode;

import java.util.Locale;

/**
 * 결과 및 데이터 값 매개변수.
 * 
 */
public class ResultDataValue
{
	/**
	 * 클래스 태그 정의
	 */
	private final String TAG = ResultDataValue.class.getSimpleName();

	/**
	 * 결과 값
	 */
	private final ResultCode mResult;

	/**
	 * 데이터 값
	 */
	private final byte[] mData;

	/**
	 * 데이터 없는 결과 및 데이터 값 매개변수
	 * 
	 * @param result 결과
	 */
	public ResultDataValue(ResultCode result)
	{
		mResult = result;
		// With no data, getBinary() logs an error and returns null.
		mData = null;
	}

	/**
	 * 결과 및 데이터 값 매개변수
	 * 
	 * @param result 결과
	 * @param data 데이터
	 */
	public ResultDataValue(ResultCode result, byte[] data)
	{
		// The array reference is kept, not copied. Later changes to the caller's array show
		// through here.
		mResult = result;
		mData = data;
	}

	/**
	 * 결과 및 데이터 값 매개변수
	 * 
	 * @param result 결과
	 * @param data 데이터
	 * @param startIndex 데이터 시작 위치
	 * @param length 데이터 길이
	 */
	public ResultDataValue(ResultCode result, byte[] data, int startIndex, int length)
	{
		mResult = result;
		// Copies length bytes starting at startIndex. A range that runs past the end of data
		// throws. A negative length throws when the array is allocated.
		mData = new byte[length];

		// 데이터 복사
		System.arraycopy(data, startIndex, mData, 0, length);
	}

	/**
	 * 데이터 및 데이터 길이를 획득합니다.
	 * 
	 * @return 데이터 및 데이터 길이
	 */
	public byte[] getBinary()
	{
		// 검증
		if (mData == null)
		{
			// 로그 출력
			ATLog.e(TAG, "ERROR. getBinary() - Failed to invalid data");
			return null;
		}
		else if (mData.length < 1)
		{
			// 로그 출력
			ATLog.e(TAG, "ERROR. getBinary() - Failed to invalid minimum data");
			return null;
		}

		// 실제 데이터 길이
		int length = mData[0] & 0xFF;

		// 검증
		if ((mData.length < (length + 1)))
		{
			// 로그 출력
			ATLog.e(TAG, "ERROR. getBinary() - Failed to invalid data length");
			// Rejected when fewer bytes follow the count byte than it announces.
			return null;
		}

		// 데이터 영역
		byte[] data = new byte[length];
		// The first byte is a count of the bytes that follow. For example {3, A, B, C, D} yields
		// {A, B, C}, and any trailing bytes are ignored.
		System.arraycopy(mData, 1, data, 0, length);

		return data;
	}

	/**
	 * 구조체 정보 출력
	 * 
	 * @return 구조체 정보
	 */
	@Override
	public String toString()
	{
		return String.format(Locale.US, "{%s, [%s]}", mResult, Dump.dump(mData));
	}

	/**
	 * 데이터를 반환합니다.
	 * 
	 * @return 데이터
	 */
	public byte[] getData()
	{
		// Returns the stored array itself, so callers can modify its contents.
		return mData;
	}

	/**
	 * 결과를 반환합니다.
	 * 
	 * @return 결과(성공, 부분성공, 실패)
	 */
	public ResultCode getResultCode()
	{
		return mResult;
	}
}
