package com.obsanor.lib.rfid.event;

import com.obsanor.event.EventListenerManager;
import com.obsanor.lib.ATRfidReader;
import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;

/**
 * RFID 이벤트 리스너 관리자.
 * 
 */
public class ATRfidEventListenerManager extends EventListenerManager<ATRfidEventListener>
{
	/**
	 * 클래스 태그 정의
	 */
	private static final String TAG = ATRfidEventListenerManager.class.getSimpleName();

	/**
	 * 디버깅 모드 활성화
	 */
	private static final boolean DEBUG = false;

	/**
	 * 발생한 명령 완료
	 * 
	 * @param reader 리더기
	 * @param command 명령
	 */
	public synchronized void raiseCommandComplete(ATRfidReader reader, CommandType command)
	{
		// Only the listener at getLastIndex() is notified, not every registered one. A negative
		// index means there is none, and the event is dropped. The method holds this manager's
		// lock while the listener runs, so a slow listener delays every other raise call.
		int index = getLastIndex();
		if (index >= 0)
		{
			ATRfidEventListener listener = mListeners.get(index);
			// A null slot is skipped silently, with no log.
			if (listener != null)
			{
				try
				{
					listener.onCommandComplete(reader, command);
				}
				catch (Exception ex)
				{
					// A listener exception is logged and swallowed, so it never reaches the code
					// that raised the event.
					ATLog.e(TAG, ex, "ERROR. Failed to raise command complete(%s)", command);
				}
			}
		}
	}

	/**
	 * 발생한 엑세스 결과 이벤트 호출
	 * 
	 * @param reader 리더기
	 * @param code 결과
	 * @param action 액션(읽기, 쓰기, 잠금)
	 * @param epc EPC
	 * @param data 데이터
	 * @param rssi RSSI
	 * @param phase 위상값
	 */
	public synchronized void raiseAccessResult(ATRfidReader reader, ResultCode code, ActionState action, String epc, String data, float rssi, float phase)
	{
		// Same single-listener dispatch as raiseCommandComplete. The log formats RSSI and phase to
		// two decimals, e.g. -61.5 becomes -61.50.
		int index = getLastIndex();
		if (index >= 0)
		{
			ATRfidEventListener listener = mListeners.get(index);
			if (listener != null)
			{
				try
				{
					listener.onAccessResult(reader, code, action, epc, data, rssi, phase);
				}
				catch (Exception ex)
				{
					ATLog.e(TAG, ex, "ERROR. Failed to raise access result(%s, %s, [%s], [%s], %.2f, %.2f)", code, action, epc, data, rssi, phase);
				}
			}
		}
	}

	/**
	 * 발생한 액션 변경 이벤트 호출
	 * 
	 * @param reader 리더기
	 * @param action 액션(읽기, 쓰기, 잠금)
	 */
	public synchronized void raiseActionChanged(ATRfidReader reader, ActionState action)
	{
		// Same single-listener dispatch and exception handling as raiseCommandComplete.
		int index = getLastIndex();
		if (index >= 0)
		{
			ATRfidEventListener listener = mListeners.get(index);
			if (listener != null)
			{
				try
				{
					listener.onActionChanged(reader, action);
				}
				catch (Exception ex)
				{
					ATLog.e(TAG, ex, "ERROR. Failed to raise action changed(%s)", action);
				}
			}
		}
	}

	/**
	 * 발생한 디버그 메시지 이벤트 호출
	 * 
	 * @param reader 리더기
	 * @param message 메시지
	 */
	public synchronized void raiseDebugMessage(ATRfidReader reader, String message)
	{
		// Same dispatch rules. The message is passed on unchanged, including null.
		int index = getLastIndex();
		if (index >= 0)
		{
			ATRfidEventListener listener = mListeners.get(index);
			if (listener != null)
			{
				try
				{
					listener.onDebugMessage(reader, message);
				}
				catch (Exception ex)
				{
					ATLog.e(TAG, ex, "ERROR. Failed to raise debug message(%s)", message);
				}
			}
		}
	}

	/**
	* 발생한 바코드 검출 이벤트 호출
	*
	* @param reader 리더기
	* @param type 바코드 유형
	* @param codeId 코드 ID
	* @param data 검출된 바코드 데이터
	*/
	public synchronized void raiseDetactBarcode(ATRfidReader reader, BarcodeType type, String codeId, String data)
	{
		// Same dispatch rules. Type, code id and data reach the listener as given.
		int index = getLastIndex();
		if (index >= 0)
		{
			ATRfidEventListener listener = mListeners.get(index);
			if (listener != null)
			{
				try
				{
					 listener.onDetactBarcode(reader, type, codeId, data);
				}
				catch (Exception ex)
				{
					ATLog.e(TAG, ex, "ERROR. Failed to raise detact barcode(%s, %s, [%s])", type, codeId, data);
				}
			}
		}
	}

	/**
	 * 발생한 원격키 상태 변경 이벤트 호출
	 * 
	 * @param reader 리더기
	 * @param state 원격키 상태
	 */
	public synchronized void raiseRemoteKeyStateChanged(ATRfidReader reader, RemoteKeyState state)
	{
		// Same dispatch rules as the other raise methods.
		int index = getLastIndex();
		if (index >= 0)
		{
			ATRfidEventListener listener = mListeners.get(index);
			if (listener != null)
			{
				try
				{
					 listener.onRemoteKeyStateChanged(reader, state);
				}
				catch (Exception ex)
				{
					ATLog.e(TAG, ex, "ERROR. Failed to raise detact barcode(%s)", state);
				}
			}
		}
	}

	/**
	 * 발생한 읽은 태그 이벤트 호출
	 * 
	 * @param reader 리더기
	 * @param action 액션(읽기, 쓰기, 잠금)
	 * @param tag EPC
	 * @param rssi RSSI
	 * @param phase 위상값
	 */
	public synchronized void raiseReadedTag(ATRfidReader reader, ActionState action, String tag, float rssi, float phase)
	{
		// Same dispatch rules. Tag, RSSI and phase are forwarded unchanged.
		int index = getLastIndex();
		if (index >= 0)
		{
			ATRfidEventListener listener = mListeners.get(index);
			if (listener != null)
			{
				try
				{
					listener.onReadedTag(reader, action, tag, rssi, phase);
				}
				catch (Exception ex)
				{
					ATLog.e(TAG, ex, "ERROR. Failed to raise readed tag(%s, [%s], %.2f, %.2f)", action, tag, rssi, phase);
				}
			}
		}
	}

	/**
	 * 로드된 태그 이벤트 호출
	 * 
	 * @param reader 리더기
	 * @param tag EPC
	 */
	public synchronized void raiseLoadTag(ATRfidReader reader, String tag)
	{
		// Same dispatch rules as the other raise methods.
		int index = getLastIndex();
		if (index >= 0)
		{
			ATRfidEventListener listener = mListeners.get(index);
			if (listener != null)
			{
				try
				{
					listener.onLoadTag(reader, tag);
				}
				catch (Exception ex)
				{
					ATLog.e(TAG, ex, "ERROR. Failed to raise load tag([%s])", tag);
				}
			}
		}
	}

	/**
	 * 발생한 상태 변경 이벤트 호출
	 * 
	 * @param reader 리더기
	 * @param state 장치 상태
	 */
	public synchronized void raiseStateChanged(ATRfidReader reader, ConnectionState state)
	{
		// Same dispatch rules as the other raise methods.
		int index = getLastIndex();
		if (index >= 0)
		{
			ATRfidEventListener listener = mListeners.get(index);
			if (listener != null)
			{
				try
				{
					listener.onStateChanged(reader, state);
				}
				catch (Exception ex)
				{
					ATLog.e(TAG, ex, "ERROR. Failed to raise state changed(%s)", state);
				}
			}
		}
	}
}
