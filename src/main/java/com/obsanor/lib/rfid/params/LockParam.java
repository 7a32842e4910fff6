package com.obsanor.lib.rfid.params;

/**
 * 잠금 매개변수.
 * 
 */
public class LockParam
{
  /** 마스크 인덱스(암호) */
	public static final int KILL_PASSWORD = 0;

	/** 마스크 인덱스(접근 암호) */
	public static final int ACCESS_PASSWORD = 1;

	/** 마스크 인덱스(EPC) */
	public static final int EPC = 2;

	/** 마스크 인덱스(TID) */
	public static final int TID = 3;

	/** 마스크 인덱스(사용자) */
	public static final int USER = 4;

	/** 마스크 최대 개수 */
	private static final int MAX_LOCK = 5;

	/** 배열 마스크 */
	private boolean[] mLocks = new boolean[MAX_LOCK];

	/**
	 * All five flags start false because a new boolean array is zero-filled, so getValue() returns
	 * 0.
	 */
	public LockParam()
	{
	}

	/**
	 * 잠금 매개변수
	 * 
	 * @param killPassword 암호 상태
	 * @param accessPassword 접근 암호 상태
	 * @param epc EPC 상태
	 * @param tid TID 상태
	 * @param user 사용자 상태
	 */
	public LockParam(boolean killPassword, boolean accessPassword, boolean epc, boolean tid, boolean user)
	{
		// 초기화 수행
		mLocks[KILL_PASSWORD] = killPassword;
		// The index order set here fixes the bit weights in getValue(): kill password 0x10, access
		// password 0x08, EPC 0x04, TID 0x02, user 0x01. For example, EPC and user locked gives
		// 0x05, and all five locked gives 0x1F.
		mLocks[ACCESS_PASSWORD] = accessPassword;
		mLocks[EPC] = epc;
		mLocks[TID] = tid;
		mLocks[USER] = user;
	}

	/**
	 * 잠금 상태를 반환합니다.
	 * 
	 * @param bank 마스크 인덱스(정의된 인덱스)
	 * @return 잠금 상태(잠김, 잠김아님)
	 */
	public boolean getLock(int bank)
	{
		// bank must be one of the index constants, 0 to 4. Any other value throws
		// ArrayIndexOutOfBoundsException.
		return mLocks[bank];
	}

	/**
	 * 잠금 상태를 설정합니다.
	 * 
	 * @param bank 마스크 인덱스(정의된 인덱스)
	 * @param value 잠금 상태(잠김, 잠김아님)
	 */
	public void setLock(int bank, boolean value)
	{
		// Same range rule as getLock. Out-of-range values throw instead of being ignored.
		mLocks[bank] = value;
	}

	/**
	 * 암호 상태를 반환합니다.
	 * 
	 * @return 암호 상태(잠김, 잠김아님)
	 */
	public boolean getKillPassword()
	{
		return getLock(KILL_PASSWORD);
	}

	/**
	 * 암호 상태를 설정합니다.
	 * 
	 * @param value 잠금 상태(잠김, 잠김아님)
	 */
	public void setKillPassword(boolean value)
	{
		setLock(KILL_PASSWORD, value);
	}

	/**
	 * 접근 암호 상태를 반환합니다.
	 * 
	 * @return 접근 암호 상태(잠김, 잠김아님)
	 */
	public boolean getAccessPassword()
	{
		return getLock(ACCESS_PASSWORD);
	}

	/**
	 * 접근 암호 상태를 설정합니다.
	 * 
	 * @param value 잠금 상태(잠김, 잠김아님)
	 */
	public void setAccessPassword(boolean value)
	{
		setLock(ACCESS_PASSWORD, value);
	}

	/**
	 * EPC 상태를 반환합니다.
	 * 
	 * @return EPC 상태(잠김, 잠김아님)
	 */
	public boolean getEPC()
	{
		return getLock(EPC);
	}

	/**
	 * EPC 상태를 설정합니다.
	 * 
	 * @param value 잠금 상태(잠김, 잠김아님)
	 */
	public void setEPC(boolean value)
	{
		setLock(EPC, value);
	}

	/**
	 * TID 상태를 반환합니다.
	 * 
	 * @return TID 상태(잠김, 잠김아님)
	 */
	public boolean getTID()
	{
		return getLock(TID);
	}

	/**
	 * TID 상태를 설정합니다.
	 * 
	 * @param value 잠금 상태(잠김, 잠김아님)
	 */
	public void setTID(boolean value)
	{
		setLock(TID, value);
	}

	/**
	 * 사용자 상태를 반환합니다.
	 * 
	 * @return 사용자 상태(잠김, 잠김아님)
	 */
	public boolean getUser()
	{
		return getLock(USER);
	}

	/**
	 * 사용자 상태를 설정합니다.
	 * 
	 * @param value 잠금 상태(잠김, 잠김아님)
	 */
	public void setUser(boolean value)
	{
		setLock(USER, value);
	}

	/**
	 * 잠금 총계 값을 반환합니다.
	 * 
	 * @return 잠금 총계 값
	 */
	public int getValue()
	{
		// 결과 리턴
		return (mLocks[0] ? 0x10 : 0) + (mLocks[1] ? 0x08 : 0) + (mLocks[2] ? 0x04 : 0) + (mLocks[3] ? 0x02 : 0) + (mLocks[4] ? 0x01 : 0);
	}

	/**
	 * 잠금 상태 정보 출력
	 * 
	 * @return 잠금 상태 정보
	 */
	@Override
	public String toString()
	{
		// Flags are listed in index order, kill password first and user last.
		return mLocks[0] + ", " + mLocks[1] + ", " + mLocks[2] + ", " + mLocks[3] + ", " + mLocks[4];
	}
}
