/*
 * Drives a serial reader that handles RFID tags and a barcode decoder: it writes framed commands
 * through a Device and turns received frames into listener callbacks. Synchronous calls write a
 * frame, start the Watcher's timer and block on the shared Packet until ReceiveThread hands over
 * the reply or the Watcher flags a timeout; asynchronous calls only write. mLastCmdType decides
 * which command may start, and it is cleared after the reply or by later acknowledgements in
 * Analysis. mIsBarcodeMode switches receive parsing between '~'-prefixed CR LF frames and
 * length-prefixed SSI packets with a two-byte checksum. start() must run before any command,
 * timeout or barcode-mode call.
 */
package com.obsanor.lib.rfid.protocol;

import android.os.SystemClock;

import com.obsanor.lib.barcode.param.PayloadBuffer;
import com.obsanor.lib.barcode.param.ResultBytesValue;
import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.barcode.type.SSICommand;
import com.obsanor.lib.device.Device;
import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.diagnostics.Dump;
import com.obsanor.lib.rfid.params.ResultDataValue;
import com.obsanor.lib.rfid.protocol.event.ProtocolRfidEventListener;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;
import com.obsanor.lib.rfid.type.TagDataType;
import com.obsanor.lib.util.BitConvert;
import com.obsanor.lib.util.ByteQueue;
import com.obsanor.lib.util.StringConvert;
import com.obsanor.lib.util.SysUtil;
import com.obsanor.lib.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Semaphore;

/**
 * Two locks are involved: the public command methods synchronize on this object for the whole
 * exchange, and the static mMutex semaphore also serializes sendPacket across every instance in
 * the process.
 */
public class ProtocolRfBlaster {
	//---------------------------------------------------------------------------------------
	// Private Constant variable
	//---------------------------------------------------------------------------------------
	private static final String TAG = ProtocolRfBlaster.class.getSimpleName(); 	
	private static final boolean DEBUG = true;
	private static final boolean DEBUG1 = false;
	private static final boolean USE_ASCII = false;
	
	/**
	 * Text the decoder sends in place of data when nothing was read; both barcode parsers map it
	 * to BarcodeType.NoRead.
	 */
	private static final String NOT_DETECT_BARCODE = "BNR";

	/**
	 * In RFID mode a frame in either direction is PACKET_PREFIX, a command byte, a subcommand
	 * byte, an optional payload, then PACKET_SUFFIX; ReceiveThread splits the input stream on
	 * these two markers.
	 */
	private static final byte PACKET_PREFIX = 0x7E;							// '~'
	private static final byte[] PACKET_SUFFIX = { (byte) 0x0D, (byte) 0x0A };	// <CR><LF>

	/**
	 * Command bytes placed second in a request frame: 'd' by the debug methods, 'w' by
	 * setParameter and 'r' by getParameter.
	 */
	private static final byte CMD_DEBUG = 'd';
	private static final byte CMD_SET_PARAMETER = 'w';
	private static final byte CMD_GET_PARAMETER = 'r';
	    
	//---------------------------------------------------------------------------------------
	// Q Decoder Send/Recv Field
	//---------------------------------------------------------------------------------------	
	// SSI 메시지 SRC
	private static final byte MSGSRC_DECODER = 0x00;
	/**
	 * Written into the source byte of every SSI packet this class builds.
	 */
	private static final byte MSGSRC_HOST = 0x04;
	
	
	// 사용자 명령
	private static final byte CMD_COMMAND = 'a';

	// Response 명령	
	private static final byte CMD_COMMAND_ACK = 'A';
	/**
	 * Analysis passes 'R', 'W' and 'E' frames straight to the waiting Packet; 'A' and 'D' frames
	 * are split further by subcommand.
	 */
	private static final byte CMD_PARAMETER_VALUE = 'R';
	private static final byte CMD_SET_RESULT = 'W';
	private static final byte CMD_DEBUG_ACK = 'D';
	private static final byte CMD_ERROR_ACK = 'E';
	
	/**
	 * Command byte of unsolicited event frames: tag, barcode, remote key, stored tag and access
	 * result. Unlike every other frame, these do not reset the Watcher's timer.
	 */
	private static final byte CMD_EVENT = 'e';

	  
	
	//---------------------------------------------------------------------------------------
	// Private class
	//---------------------------------------------------------------------------------------
	private class Packet {
		/**
		 * Command and subcommand of the request being awaited. setTimeout logs them, and the SSI
		 * overload of setResponse overwrites mSubCmd with the reply opcode.
		 */
		private byte mCmd;
    	private byte mSubCmd;
    	/**
    	 * Reply payload without the frame header. It is null after setCommand and after a timeout,
    	 * and sendPacket treats null as no reply.
    	 */
    	private byte[] mData;
    	/**
    	 * True only from the moment waitResponse enters its wait until the first setResponse or
    	 * setTimeout; a reply that arrives while it is false is not stored.
    	 */
    	private boolean mIsWaitResponse;
    	/**
    	 * Set by setTimeout and cleared by setCommand; the waiting thread checks it before reading
    	 * mData.
    	 */
    	private boolean mIsTimeout;
    	/**
    	 * True from setCommand until waitResponse starts. While it is set, ReceiveThread does not
    	 * read the input stream, so a fast reply cannot be parsed and dropped before anyone is
    	 * waiting for it.
    	 */
    	private boolean mIsWaitPacket;
    	
		public Packet() {
			mCmd = 0;
			mSubCmd = 0;
			mData = null;
			mIsWaitResponse = false;
    		mIsWaitPacket = false;
    	}
		
    	/**
    	 * Arms the packet for a new request before the frame is written, clearing any earlier
    	 * reply and timeout.
    	 */
    	public void setCommand(byte cmd, byte subCmd) {
    		mCmd = cmd;
    		mSubCmd = subCmd;
    		mData = null;
    		mIsWaitResponse = false;
    		mIsTimeout = false;
    		mIsWaitPacket = true;
    		ATLog.i(TAG, "INFO. Packet.setCommand(%02X, %02X)", cmd, subCmd);
    	}
    	
    	/**
    	 * SSI variant: the opcode takes the command slot and the subcommand is zeroed, so
    	 * setTimeout's log line, which needs both values non-zero, is skipped for SSI requests.
    	 */
    	public void setCommand(SSICommand code) {
    		mCmd = code.getCode();
    		mSubCmd = 0x00;
    		mData = null;
    		mIsWaitResponse = false;
    		mIsTimeout = false;
    		mIsWaitPacket = true;
    		ATLog.i(TAG, "INFO. Packet.setCommand(%s)", code);
    	}
    	
    	/**
    	 * Has no timeout of its own; the wait ends only through setResponse or through the Watcher
    	 * calling setTimeout. The flags are set inside this monitor, so a setResponse from
    	 * ReceiveThread blocks until wait() releases it and the notify cannot be missed. On
    	 * interrupt it returns early with mIsTimeout false and mData null, which sendPacket
    	 * reports as InvalidResponse.
    	 */
    	public synchronized void waitResponse() {
    		try {
	    		mIsWaitResponse = true;
	    		mIsWaitPacket = false;
	    		ATLog.d(TAG, "DEBUG. Packet.waitResponse() - Enter wait(%d)", Thread.currentThread().getId());
	    		wait();
	    		ATLog.d(TAG, "DEBUG. Packet.waitResponse() - Leave wait(%d)", Thread.currentThread().getId());
    		}
    		catch (InterruptedException e) {
    			ATLog.e(TAG, e, "ERROR. Packet.waitResponse() - Failed to wait [0x%02X, 0x%02X] response", mCmd, mSubCmd);
    			return;
    		}
    		ATLog.i(TAG, "INFO. Packet.waitResponse()");
    	}
    	
    	/**
    	 * Used for RFID-mode replies. It copies length bytes from offset, stops the Watcher's
    	 * timer and wakes the waiting thread. It returns whether a request was waiting; Analysis
    	 * takes a false result on an 'A' frame to mean an unsolicited acknowledgement.
    	 */
    	public synchronized boolean setResponse(byte cmd, byte subCmd, byte[] data, int offset, int length) {
    		boolean isWaitResponse = mIsWaitResponse;
    		if (mIsWaitResponse) {
    			watchReset();
    			mData = new byte[length];
    			System.arraycopy(data, offset, mData, 0, length);
    			mIsWaitResponse = false;
    			ATLog.d(TAG, "DEBUG. Packet.setResponse() - Enter notify(%d)", Thread.currentThread().getId());
    			// mPacket is this same object, so this lock is the monitor already held; notify()
    			// wakes the single thread parked in waitResponse.
    			synchronized (mPacket) {
    				notify();
    			}
    			ATLog.d(TAG, "DEBUG. Packet.setResponse() - Leave notify(%d)", Thread.currentThread().getId());
    		}
    		ATLog.i(TAG, "INFO. Packet.setResponse(%02X, %02X, {%s}, %d, %d)", cmd, subCmd, Dump.dump(data, offset, length), offset, length);
    		return isWaitResponse;
    	}
    	
    	/**
    	 * Used for SSI replies. It keeps the array reference instead of copying it, and it records
    	 * the reply opcode in mSubCmd. Only parseSsiEvent calls it.
    	 */
    	public synchronized boolean setResponse(byte cmd, byte[] data) {
    		boolean isWaitResponse = mIsWaitResponse;
    		ATLog.d(TAG, "DEBUG. setResponse(0x%02X, [%s])", cmd, Dump.dump(data));
    		if (mIsWaitResponse) {
    			watchReset();
    			mSubCmd = cmd;
    			mData = data;
    			mIsWaitResponse = false;
    			ATLog.d(TAG, "DEBUG. Packet.setResponse() - Enter notify(%d)", Thread.currentThread().getId());
    			synchronized (mPacket) {
    				notify();
    			}
    			ATLog.d(TAG, "DEBUG. Packet.setResponse() - Leave notify(%d)", Thread.currentThread().getId());
    		}
    		ATLog.i(TAG, "INFO. Packet.setResponse(%02X, {%s})", cmd, Dump.dump(data));
    		return isWaitResponse;
    	}
    	
    	/**
    	 * Called by the Watcher thread. When no request is waiting it does nothing. Otherwise
    	 * notifyAll wakes the waiting thread, which then sees mIsTimeout set and, in sendPacket,
    	 * clears the receive queue.
    	 */
    	public void setTimeout() {
    		if (mIsWaitResponse) {
    			synchronized (this) {
    				watchReset();
    				mData = null;
					mIsTimeout = true;
					mIsWaitResponse = false;
    				notifyAll();
    			}
    		}
    		if (mCmd != 0x00 && mSubCmd != 0x00) {
    			ATLog.i(TAG, "INFO. setTimetout(%02X, %02X)", mCmd, mSubCmd);
    		}
    	}
		
    	public byte[] getData() {
    		return mData;
    	}

		public boolean isTimeout() {
			return mIsTimeout;
		}
		
		/**
		 * Polled by ReceiveThread.run on every loop to decide whether it may read from the stream.
		 */
		public boolean isWaitPacket() {
			return mIsWaitPacket;
		}
	}
	
	
	
	
	//---------------------------------------------------------------------------------------
	// Variable
	//---------------------------------------------------------------------------------------
	private CommandType mLastCmdType;
	/**
	 * Subcommand of the command that set mLastCmdType; it appears only in the InOperation error
	 * logs.
	 */
	private byte mLastCommand;
	/**
	 * Set by setBarcodeMode. When true, ReceiveThread parses SSI packets instead of '~' frames,
	 * and Analysis forwards remote-key events.
	 */
	private boolean mIsBarcodeMode;
	
	private final Device mDevInterface;
	private final ProtocolRfidEventListener mListener;
	/**
	 * Single reply slot shared by the calling thread and ReceiveThread, so only one synchronous
	 * request can be outstanding at a time.
	 */
	private Packet mPacket;
	private ReceiveThread mRecvThread;
	private Watcher mWatcher;
	private Charset mCharset;
	/**
	 * Collects SSI payloads across packets whose status flag marks a continuation, until
	 * AnalysisSSI hands them to parseSsiEvent.
	 */
	private PayloadBuffer mPayload;
	/**
	 * Selects how tag bytes are framed and decoded: HEX means a binary tag with a length prefix,
	 * anything else means text. ReceiveThread also uses it to find where frames end.
	 */
	private TagDataType mDataType;
	/**
	 * Read only by onAccessResult, to decide whether the first fields after the tag are RSSI and
	 * phase or part of the handle.
	 */
	private boolean mIsReportRssi;
	
	//---------------------------------------------------------------------------------------
	// Public Constant variable
	//---------------------------------------------------------------------------------------
	/**
	 * Access Password
	 */
	public static final byte PARAM_ACCESS_PASSWORD = (byte)0x77;  
	/**
	 * 최대 읽어오는 tag의 byte 수 
	 */
	public static final byte PARAM_ACT_READ_LEN = (byte)0x33;


	// 현재 작동 중인 Profile ID
	public static final byte PARAM_CURRENT_PROFILE = (byte)0x34;


	// Default Profile ID
	public static final byte PARAM_DEFAULT_PROFILE = (byte)0x35;

	
	/**
	 * Carrier Wave Start Delay Time
	 */
	public static final byte PARAM_CARRIER_WAVE_DELAY = (byte)0x36; 
	
	// Tag 데이터 송수신 방식 
	public static final byte PARAM_TAG_DATA_TYPE = (byte)0x23;
	 

	// 저장된 Tag 갯수
	public static final byte PARAM_STORED_TAG_COUNT = (byte)0x43;

	/**
	 * None of the PARAM_* codes is read inside this class; each is a byte value exported for
	 * callers.
	 */
	public static final byte PARAM_MASK_ACTION = (byte)0x41;
	
	public static final byte PARAM_REPORT_RSSI = (byte)0x38;
	
	public static final byte PARAM_TIME = (byte)0x72;
	
	/**
	 * Same Tag Report Time
	 */
	public static final byte PARAM_SAME_TAG_REPORT_TIME = (byte)'1';
	// Q
	public static final byte PARAM_MIN_Q = (byte)'N';
	public static final byte PARAM_MAX_Q = (byte)'X';
	
	
	//Tag systems 
	public static final byte PARAM_USE_SELECTION_MASK = (byte)'U';
	
	
	 public static final byte PARAM_IDLE_TIME = (byte)0x30;
	 public static final byte PARAM_INVENTORY_TIME = (byte)0x32;
	//내부 Inventory Session 값 
	 public static final byte PARAM_INVENTORY_SESSION = (byte)0x73;
	 public static final byte PARAM_MASK_TARGET = (byte)0x54;
	
	// Mask
	 public static final byte PARAM_MASK = (byte)0x4D;
	 public static final byte PARAM_MASK_OFFSET = (byte)0x4F;
	 public static final byte PARAM_MASK_TRUNC = (byte)0x52;
	 public static final byte PARAM_MASK_BANK = (byte)0x42;
	 public static final byte PARAM_MASK_USED = (byte)0x45;
	
	//Continuous Mode
	 public static final byte PARAM_CONTINUOUS_MODE = (byte)'c';
	 
	// EPC mask
	 public static final byte PARAM_EPC_MASK = (byte)'d';
	 public static final byte PARAM_EPC_MASK_DATA = (byte)'D';
	 public static final byte PARAM_EPC_MASK_MODE = (byte)'u';
	 
	//Algorithm
	 public static final byte PARAM_ALGORITHM = (byte)'G';
	 
	//Buzzer 
	 public static final byte PARAM_BUZZER = (byte)'b';

	//Etc information
	 public static final byte PARAM_FIRMWARE_VERSION = (byte)'v';
	 
	//RFID Power 
	 public static final byte PARAM_POWER_GAIN = (byte)'p';
	 public static final byte PARAM_POWER_GAIN_RANGE = (byte)'a';
	 
	// Tag Region
	 public static final byte PARAM_REGION = (byte)'g';
	//Session Flag 
	 public static final byte PARAM_SESSION_FLAG = (byte)'f';
	 
	//Action LBT 
	 public static final byte PARAM_LBT = (byte)'L';
	 public static final byte PARAM_LBT_FREQUENCY = (byte)'F';
	 public static final byte PARAM_LBT_MASK = (byte)'9';
	 
	//Auto Power off 
	 public static final byte PARAM_AUTO_OFF_TIME = (byte)'t';
	 //배터리 정보
	 public static final byte PARAM_BATTERY_STATUS = (byte)'e';
	 
	 public static final byte PARAM_REMOTE_MODE = (byte)'h';
	 public static final byte PARAM_REGISTER = (byte)'j';
	 
	//Key에대한 액션
	 public static final byte PARAM_KEY_ACTION = (byte)'k';
	 
	 public static final byte PARAM_OPERATION_TIME=(byte)'i';
	 public static final byte PARAM_OPERATION_MODE= (byte)'o';
			 
	//스캐너 전력 
	 public static final byte PARAM_BARCODE_POWER = (byte)'R';
	
	 public static final byte PARAM_STORED_MODE = (byte)'I';
	 public static final byte PARAM_LIMIT_TAG_COUNT = (byte)'l';
	 
	 public static final byte PARAM_REPORT_MODE = (byte)'m';
	 
	 public static final byte PARAM_BARCODE_PARAM = (byte)'H';
	 public static final byte PARAM_BARCODE_STATUS = (byte)'x';
	 public static final byte PARAM_BARCODE_REVISION = (byte)'K';
    
	 public static final byte PARAM_SERIAL_NUMBER = (byte)0x53;
	 
	// Recv 버퍼 크기
	private static final int MIN_RECV_BUFFER = 1 * 1024;
	/**
	 * Flow-control thresholds compared with InputStream.available() after each read. Above 2048
	 * bytes ReceiveThread sends xoff, below 1024 it sends xon, and between the two the current
	 * state is kept.
	 */
	private static final int MAX_RECV_BUFFER = 2 * 1024;
	/**
	 * CRC_LENGTH counts the hex characters that getDetachCRC strips. CRC_SIZE is the two-byte SSI
	 * checksum (4 / 2).
	 */
	private static final int CRC_LENGTH = 4;
	private static final int CRC_SIZE = CRC_LENGTH / 2;

	// Default Timeout (milliseconds)
	private static final int DEFAULT_TIMEOUT = 3500; 
	/**
	 * Milliseconds the Watcher lets a synchronous request wait; a value of 0 or less turns the
	 * timeout off.
	 */
	private int mTimeout = DEFAULT_TIMEOUT;
	/**
	 * SystemClock.elapsedRealtime() at the moment the current request was written, or 0 when
	 * nothing is being timed.
	 */
	private long watchingTime = 0;
	/**
	 * Static, so one permit is shared by every instance. sendPacket holds it from building the
	 * frame until the reply is parsed; sendSsiPacket and the post* methods do not take it.
	 */
	public static final Semaphore mMutex = new Semaphore(1);
	
	    
  
	// 명령 Sub command
	public static final byte SUBCMD_ENTER_BYPASS_MODE = (byte)0x42;
	public static final byte SUBCMD_LEAVE_BYPASS_MODE = (byte)0x43;
	public static final byte SUBCMD_KILL = (byte)0x6B;
	public static final byte SUBCMD_SAVE_STORED_TAG = (byte)0x54;
	public static final byte SUBCMD_LOAD_STORED_TAG = (byte)0x4C;
	public static final byte SUBCMD_REMOVE_ALL_STORED_TAG = (byte)0x44;
	public static final byte SUBCMD_SAVE_PARAMETER = (byte)0x53;
	public static final byte SUBCMD_READ_MEMORY = (byte)0x72;
	public static final byte SUBCMD_WRITE_MEMORY = (byte)0x77;
	public static final byte SUBCMD_STOP_OPERATION = (byte)0x73;
	public static final byte SUBCMD_INVENTORY = (byte)0x66;
	public static final byte SUBCMD_DEFAULT_PARAMETER = (byte)0x61;
	public static final byte SUBCMD_BLOCK_ERASE = (byte)0x45;
	public static final byte SUBCMD_SOFT_RESET = (byte)0x62;
	public static final byte SUBCMD_LOCK = (byte)0x6c;
	public static final byte SUBCMD_PERMA_LOCK = (byte)0x70;
	public static final byte SUBCMD_HARD_RESET = (byte)0x68;
	public static final byte SUBCMD_BLOCK_WRITE = (byte)0x57;
	
	/**
	 * Subcommands of 'd' and 'D' frames. On a 'D' frame, 'd' completes a debug session and 'g' and
	 * 's' replies go to the waiting thread; sendPacket returns the reply to a 'g' request raw.
	 */
	public static final byte SUBDEBUG_MODE = (byte)'s';
	public static final byte SUBDEBUG_MSG = (byte)'d';
	public static final byte SUBDEBUG_BLE_VER = (byte)'g';
	
	public static final byte SUBERROR_ERROR = (byte)0x45;
	
	//바코드 스캐너 모드
	public static final byte SUBCMD_ENTER_BARCODE_BYPADD_MODE =(byte)0x59;
	/**
	 * Both names hold 0x64; Analysis lists SUBCMD_DECODE_START among the real-time
	 * acknowledgements.
	 */
	public static final byte SUBCMD_DECODE_START = (byte)0x64;
	public static final byte SUBCMD_START_DECODE = (byte)0x64;
	
	/**
	 * Subcommands of 'e' event frames, dispatched by Analysis.
	 */
	private static final byte EVENT_TAG_VALUE = (byte)0x54;
	private static final byte EVENT_BARCODE_VALUE = (byte)0x43;
	private static final byte EVENT_REMOTE_KEY = (byte)0x42;
	private static final byte EVENT_STORED_TAG_VALUE = (byte)0x46;
	private static final byte EVENT_ACCESS_RESULT= (byte)0x41;
	
	// SSI 패킷 위치
	private static final int POS_SSI_LENGTH = 0;
	/**
	 * Byte layout of an SSI packet: length, opcode, source, status flag, payload, then two
	 * checksum bytes at the offset given by the length byte.
	 */
	private static final int POS_SSI_CMD = 1;
	private static final int POS_SSI_FLAG = 3;
	private static final int POS_SSI_PAYLOAD = 4;
	/**
	 * Number of header bytes counted by the SSI length byte. A packet with no payload has length 4
	 * and is 6 bytes long including its checksum.
	 */
	private static final byte MIN_SSI_LENGTH = 4;
	/**
	 * Replies to sendPacket start with four hex characters holding the ResultCode number.
	 */
	private static final int RESULT_CODE_LEN = 4;
	
	// Remote key 이벤트 패킷
	public static final byte SCANNER_ONKEYDOWN[] = {0x7e, 0x65, 0x42, 0x31, 0x0D, 0x0A};
	/**
	 * Complete key-down and key-up event frames: prefix, 'e' (CMD_EVENT), 'B' (EVENT_REMOTE_KEY),
	 * '1' or '0', then CR LF; Analysis would route them to onRemoteKey.
	 */
	public static final byte SCANNER_ONKEYUP[] = {0x7e, 0x65, 0x42, 0x30, 0x0D, 0x0A};
	/**
	 * Records whether xoff was the last signal sent, so sendXon and sendXoff each write only when
	 * the state changes.
	 */
	private boolean mIsXoff; 
	/**
	 * Turns xon/xoff flow control on. Analysis turns it off when it sees acknowledgements for
	 * save, reset, default or stored-tag commands.
	 */
	private boolean mUseControl;
	/**
	 * When true, SSI remote-key packets are not passed to Analysis, so no remote-key event reaches
	 * the listener by that path.
	 */
	public boolean mBarcodeKeyAction;	
	
	
	//---------------------------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------------------------
    public ProtocolRfBlaster(Device devInterface, ProtocolRfidEventListener listener) {
		mDevInterface = devInterface;
		mListener = listener;
		mPacket = new Packet();
		mWatcher = null;
		mLastCmdType = CommandType.None;
		mLastCommand = 0x00;
		mIsBarcodeMode = false;
		mPayload = new PayloadBuffer();
		mDataType = TagDataType.ASCII;
		mIsReportRssi = false;
		mBarcodeKeyAction = false;
		mIsXoff = false;
		mUseControl = false;
		mCharset = Charset.forName("UTF-8");
	}


	//---------------------------------------------------------------------------------------
	// Public operation
	//---------------------------------------------------------------------------------------
	public void start() {
		// The Watcher must exist before any synchronous call, timeout accessor or setBarcodeMode,
		// because those lock on it or use the receive thread; stop() sets both to null again.
		mWatcher = new Watcher();
		mWatcher.start();
		// ReceiveThread reads from the stream that Device.getReader() returns at this moment.
		mRecvThread = new ReceiveThread(mDevInterface.getReader());
		mRecvThread.start();
		ATLog.i(TAG, "INFO. start()");
	}
	
	public void stop() {
		// ReceiveThread.cancel joins the thread, so stop() returns only after the receive loop has
		// ended. The Watcher is only flagged and ends after its current 500 ms sleep.
		if (mRecvThread != null) {
			mRecvThread.cancel();
			mRecvThread = null;
		}
		if (mWatcher != null) {
			mWatcher.cancel();
			mWatcher = null;
		}
		ATLog.i(TAG, "INFO. stop()");
	}
	
	public CommandType getLastCommandType() {
		ATLog.i(TAG, "INFO. getLastCommand() - [%s]", mLastCmdType);
		return mLastCmdType;
	}
	public boolean isBarcodeMode() {
		ATLog.i(TAG, "INFO. isBarcodeMode() - [%s]", mIsBarcodeMode);
		return mIsBarcodeMode;
	}

	/**
	 * Clears bytes buffered under the old framing so they are not parsed with the new one.
	 */
	public void setBarcodeMode(boolean isBarcodeMode) {
		mRecvThread.clear();
		mIsBarcodeMode = isBarcodeMode;
		ATLog.i(TAG, "INFO. setBarcodeMode(%s)", isBarcodeMode);
	} 
	  
	public void setTagDataType(TagDataType type) {
		mDataType = type;
		ATLog.i(TAG, "INFO. setTagDataType(%s)", type);
	}
	
	public void setRssiMode(boolean use) {
		mIsReportRssi = use;
		ATLog.i(TAG, "INFO. setRssiMode(%s)", use);
	}
	
	/**
	 * Charset used to decode barcode text in onBarcodeValue; tag text is always decoded as UTF-8.
	 */
	public Charset getCharset() {
		synchronized (mCharset) {
			return mCharset;
		}
	}
	
	public boolean setCharset(Charset charset) {
		synchronized (mCharset) {
			mCharset = charset;
			return true;
		}
	}

	// LastCmdType이 None 일 경우에만 성공
	public synchronized ResultCode setDebugParameter(byte subCmd, byte[] parameter) {
		// The state check and the assignment after it both run under this object's lock, so two
		// callers cannot both pass it. The state is cleared once sendPacket returns, whatever the
		// outcome.
		if (mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. setDebugParameter(%02X, {%s}) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, Dump.dump(parameter), mLastCmdType.getCode(), mLastCommand);
			return ResultCode.InOperation;
		}
		ResultCode retCode;
		mLastCmdType = CommandType.DebugMode;
		mLastCommand = subCmd;
		ResultDataValue result = sendPacket(CMD_DEBUG, subCmd, parameter);
		mLastCmdType = CommandType.None;
		retCode = result.getResultCode();
		ATLog.i(TAG, "INFO. setDebugParameter(%02X, {%s}) - [%s]", subCmd, Dump.dump(parameter), retCode);
		return retCode;
	}
		
	// LastCmdType이 None 일 경우에만 성공
	public synchronized ResultCode setParameter(byte subCmd, byte[] parameter) {
		// The setParameter overloads write 'w' plus subCmd and return only the ResultCode,
		// discarding any reply bytes.
		if (mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. setParameter(%02X, {%s}) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, Dump.dump(parameter), mLastCmdType.getCode(), mLastCommand);
			return ResultCode.InOperation;
		}
		mLastCmdType = CommandType.SetProperty;
		mLastCommand = subCmd;
		ResultDataValue result = sendPacket(CMD_SET_PARAMETER, subCmd, parameter);
		mLastCmdType = CommandType.None;
		ATLog.i(TAG, "INFO. setParameter(%02X, {%s}) - [%s]", subCmd, Dump.dump(parameter), result.getResultCode());
		return result.getResultCode();
	}

	// LastCmdType이 None 일 경우에만 성공
	public synchronized ResultCode setParameter(byte subCmd) {
		if (mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. setParameter(%02X) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, mLastCmdType.getCode(), mLastCommand);
			return ResultCode.InOperation;
		}
		mLastCmdType = CommandType.SetProperty;
		mLastCommand = subCmd;
		ResultDataValue result = sendPacket(CMD_SET_PARAMETER, subCmd);
		mLastCmdType = CommandType.None;
		ATLog.i(TAG, "INFO. setParameter[%02X] - [%s]", subCmd, result.getResultCode());
		return result.getResultCode();
	}

	// LastCmdType이 None 일 경우에만 성공
	public synchronized ResultDataValue getParameter(byte subCmd) {
		if (mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. getParameter(%02X) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, mLastCmdType.getCode(), mLastCommand);
			return new ResultDataValue(ResultCode.InOperation);
		}
		// The returned value holds the ResultCode plus any reply bytes after the four-character
		// code, or null data when the reply is only the code.
		mLastCmdType = CommandType.GetProperty;
		mLastCommand = subCmd;
		ResultDataValue result = sendPacket(CMD_GET_PARAMETER, subCmd);
		mLastCmdType = CommandType.None;
		ATLog.i(TAG, "INFO. getParameter(%02X) - [%s]", subCmd, result);
		return result;
	}

	// LastCmdType이 None 일 경우에만 성공
	public synchronized ResultDataValue getParameter(byte subCmd, byte[] parameter) {
		if (mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. getParamter(%02X, {%s}) - Failed to in operation , LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, Dump.dump(parameter), mLastCmdType.getCode(), mLastCommand);
			return new ResultDataValue(ResultCode.InOperation);
		}
		mLastCmdType = CommandType.GetProperty;
		mLastCommand = subCmd;
		ResultDataValue result = sendPacket(CMD_GET_PARAMETER, subCmd, parameter);
		mLastCmdType = CommandType.None;
		ATLog.i(TAG, "INFO. getParamter(%02X, {%s}) - [%s]", subCmd, Dump.dump(parameter), result);
		return result;
	}
	
	// 정지 명령 외에는 LastCmdType이 None 일 경우에만 성공
	public synchronized ResultCode command(byte subCmd) {
		// STOP is allowed even while another operation is marked, and it leaves mLastCmdType
		// untouched; the reset after sendPacket then clears whichever operation it stopped.
		if (subCmd != SUBCMD_STOP_OPERATION) {
			if (mLastCmdType != CommandType.None) {
				ATLog.e(TAG, "ERROR. command(%02X) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
						subCmd, mLastCmdType.getCode(), mLastCommand);
				return ResultCode.InOperation;
			}
			mLastCmdType = CommandType.Operation;
			mLastCommand = subCmd;
		}
		ResultDataValue result = sendPacket(CMD_COMMAND, subCmd);
		mLastCmdType = CommandType.None;
		
		ATLog.i(TAG, "INFO. command(%02X) - [%s]", subCmd, result);
		return result.getResultCode();
	}

	// 정지 명령 외에는 LastCmdType이 None 일 경우에만 성공
	public synchronized ResultCode command(byte subCmd, byte[] data) {
		if (subCmd != SUBCMD_STOP_OPERATION) {
			if (mLastCmdType != CommandType.None) {
				ATLog.e(TAG, "ERROR. command(%02X, {%s}) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
						subCmd, Dump.dump(data), mLastCmdType.getCode(), mLastCommand);
				return ResultCode.InOperation;
			}
			if (subCmd == SUBCMD_LOAD_STORED_TAG) { // LoadTag 명령은 별도 처리
				// LoadStoredTag makes onTagValue send incoming tag events to onLoadTag instead of
				// onReadedTag while this request is in progress.
				mLastCmdType = CommandType.LoadStoredTag;
			}
			else {
				mLastCmdType = CommandType.Operation;
			}
			mLastCommand = subCmd;
		}
		ResultDataValue result = sendPacket(CMD_COMMAND, subCmd, data);
		mLastCmdType = CommandType.None;
		ATLog.i(TAG, "INFO. command(%02X, {%s}) - [%s]", subCmd, Dump.dump(data), result);
		return result.getResultCode();
	}
	
	// 정지 명령 외에는 LastCmdType이 None 일 경우에만 성공
	public synchronized ResultDataValue commandSync(byte subCmd) {
		// Unlike command(), this form records Operation for STOP too, overwriting any running
		// state; in both forms the state is reset to None after the reply.
		if (subCmd != SUBCMD_STOP_OPERATION && mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. commandSync(%02X) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, mLastCmdType.getCode(), mLastCommand);
			return new ResultDataValue(ResultCode.InOperation);
		}
		mLastCmdType = CommandType.Operation;
		mLastCommand = subCmd;
		ResultDataValue result = sendPacket(CMD_COMMAND, subCmd);
		mLastCmdType = CommandType.None;
		ATLog.i(TAG, "INFO. commandSync(%02X) - [%s]", subCmd, result);
		return result;
	}
	
	// 정지 명령 외에는 LastCmdType이 None 일 경우에만 성공
	public synchronized ResultDataValue commandSync(byte subCmd, byte[] data) {
		if (subCmd != SUBCMD_STOP_OPERATION && mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. commandSync(%02X, {%s}) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, Dump.dump(data), mLastCmdType.getCode(), mLastCommand);
			return new ResultDataValue(ResultCode.InOperation);
		}
		mLastCmdType = CommandType.Operation;
		mLastCommand = subCmd;
		ResultDataValue result = sendPacket(CMD_COMMAND, subCmd, data);
		mLastCmdType = CommandType.None;
		ATLog.i(TAG, "INFO. commandSync(%02X, {%s}) - [%s]", subCmd, Dump.dump(data), result);
		return result;
	}
	
	// 정지 명령 외에는 LastCmdType이 None 일 경우에만 성공
	public synchronized ResultCode commandAsync(byte subCmd) {
		ResultCode retCode;
		if (subCmd != SUBCMD_STOP_OPERATION) {
			if (mLastCmdType != CommandType.None) {
				ATLog.e(TAG, "ERROR. commandAsync(%02X) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
	    				subCmd,  mLastCmdType.getCode(), mLastCommand);
				return ResultCode.InOperation;
			}
			if (subCmd == SUBCMD_LOAD_STORED_TAG) { // LoadTag 명령은 별도 처리
				mLastCmdType = CommandType.LoadStoredTag;
			}
			else {
				mLastCmdType = CommandType.Operation;
			}
			mLastCommand = subCmd;
		}
		// No reply is awaited, so on success mLastCmdType stays set. Analysis clears it when an
		// unsolicited 'A' acknowledgement arrives for STOP or for a save, reset, default or
		// stored-tag command. Until then other commands return InOperation.
		retCode = postPacket(CMD_COMMAND, subCmd);
		// A failed write clears the state so the next command can run; for STOP the state was
		// never set.
		if (retCode != ResultCode.NoError && subCmd != SUBCMD_STOP_OPERATION) {
			mLastCmdType = CommandType.None;
		}
		ATLog.i(TAG, "INFO. commandAsync(%02X) - [%s]", subCmd, retCode);
		return retCode;
	}
	
	// 정지 명령 외에는 LastCmdType이 None 일 경우에만 성공
	public synchronized ResultCode commandAsync(byte subCmd, byte[] data) {
		ResultCode retCode;
		if (subCmd != SUBCMD_STOP_OPERATION) {
			if (mLastCmdType != CommandType.None) {
				ATLog.e(TAG, "ERROR. commandAsync(%02X, {%s}) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
						subCmd, Dump.dump(data), mLastCmdType.getCode(), mLastCommand);
				return ResultCode.InOperation;
			}
			if (subCmd == SUBCMD_LOAD_STORED_TAG) { // LoadTag 명령은 별도 처리
				mLastCmdType = CommandType.LoadStoredTag;
			}
			else {
				mLastCmdType = CommandType.Operation;
			}
			mLastCommand = subCmd;
		}
		// Follows the same state rules as the one-argument form. With LOAD_STORED_TAG, the
		// LoadStoredTag state lasts until its acknowledgement arrives, so every tag event in
		// between is reported through onLoadTag.
		retCode = postPacket(CMD_COMMAND, subCmd, data);
		if (retCode != ResultCode.NoError && subCmd != SUBCMD_STOP_OPERATION) {
			mLastCmdType = CommandType.None;
		}
		ATLog.i(TAG, "INFO. commandAsync(%02X, {%s}) - [%s]", subCmd, Dump.dump(data), retCode);
		return retCode;
	}

	// LastCmdType이 None 일 경우에만 성공
	public synchronized ResultCode debugAsync(byte subCmd) {
		ResultCode retCode;
		if (mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. debugAsync(%02X) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, mLastCmdType.getCode(), mLastCommand);
			return ResultCode.InOperation;
		}
		// The Debug state is not cleared here. Analysis sends every frame to onDebugMessage until
		// a 'D' frame with subcommand 'd' arrives.
		mLastCmdType = CommandType.Debug;
		mLastCommand = subCmd;
		retCode = postPacket(CMD_DEBUG, subCmd);
		ATLog.i(TAG, "INFO. debugAsync(%02X) - [%s]", subCmd, retCode);
		return retCode;
	}
	
	// LastCmdType이 None 일 경우에만 성공
	public synchronized ResultCode debugAsync(byte subCmd, byte[] data) {
		ResultCode retCode;
		if (mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. debugAsync(%02X, {%s}) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, Dump.dump(data), mLastCmdType.getCode(), mLastCommand);
			return ResultCode.InOperation;
		}
		// Sets the same Debug state as the one-argument form; the payload bytes follow the
		// subcommand unchanged.
		mLastCmdType = CommandType.Debug;
		mLastCommand = subCmd;
		retCode = postPacket(CMD_DEBUG, subCmd, data);
		ATLog.i(TAG, "INFO. debugAsync(%02X, {%s}) - [%s]", subCmd, Dump.dump(data), retCode);
		return retCode;
	}	
	
	// LastCmdType이 None 일 경우에만 성공
	public synchronized ResultDataValue debugSync(byte subCmd) {
		if (mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. debugSync(%02X) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, mLastCmdType.getCode(), mLastCommand);
			return new ResultDataValue(ResultCode.InOperation);
		}
		// Synchronous debug requests record Operation, not Debug, so Analysis keeps its normal
		// routing and the reply reaches the waiting thread.
		mLastCmdType = CommandType.Operation;
		mLastCommand = subCmd;
		ResultDataValue result = sendPacket(CMD_DEBUG, subCmd);
		mLastCmdType = CommandType.None;
		ATLog.i(TAG, "INFO. debugSync(%02X) - [%s]", subCmd, result);
		return result;
	}
	
	// LastCmdType이 None 일 경우에만 성공
	public synchronized ResultDataValue debugSync(byte subCmd, byte[] data) {
		if (mLastCmdType != CommandType.None) {
			ATLog.e(TAG, "ERROR. debugSync(%02X, {%s}) - Failed to in operation, LastCmdType(%02X) LastCmd(%02X)",
    				subCmd, Dump.dump(data), mLastCmdType.getCode(), mLastCommand);
			return new ResultDataValue(ResultCode.InOperation);
		}
		mLastCmdType = CommandType.Operation;
		mLastCommand = subCmd;
		ResultDataValue result = sendPacket(CMD_DEBUG, subCmd, data);
		mLastCmdType = CommandType.None;
		ATLog.i(TAG, "INFO. debugSync(%02X, {%s}) - [%s]", subCmd, Dump.dump(data), result);
		return result;
	}
	
	//---------------------------------------------------------------------------------------
	// Private operation
	//---------------------------------------------------------------------------------------
    private synchronized ResultCode postPacket(byte commandType, byte subCommandType) {
        return postPacket(commandType, subCommandType, null);
    }
	
    /**
     * Builds and writes one frame without waiting for a reply and without touching the Packet,
     * Watcher or mutex. For example, command 'w', subcommand 'p' and a two-byte payload give the
     * seven bytes 7E 77 70 p0 p1 0D 0A. It returns NonSpecificError if building or writing throws.
     */
    private synchronized ResultCode postPacket(byte commandType, byte subCommandType, byte[] payload) {
		int length;
		if (payload == null) {
			length = 0;
		}
		else {
			length = payload.length;
		}
    	byte[] packet = new byte[1 + 2 + length + PACKET_SUFFIX.length]; // prefix(1), commandtype(1), sub commandtype(1), suffix
		try {
			packet[0] = PACKET_PREFIX;
			packet[1] = commandType;
			packet[2] = subCommandType;
			if (payload != null && payload.length>0) {
				System.arraycopy(payload, 0, packet, 3, payload.length);
			}
			System.arraycopy(PACKET_SUFFIX, 0, packet, 3 + length, PACKET_SUFFIX.length);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. postPacket(%02X, %02X, {%s}) - Failed to make post packet", commandType, subCommandType, Dump.dump(payload));
			return ResultCode.NonSpecificError;
		}
		try {
			ATLog.d(TAG, "SEND. [%4d] [%s]", packet.length, Dump.dump(packet));
			mDevInterface.write(packet);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. postPacket(%02X, %02X, {%s}) - Failed to send data", commandType, subCommandType, Dump.dump(payload));
			return ResultCode.NonSpecificError;
		}
		ATLog.i(TAG, "INFO. postPacket(%02X, %02X, {%s})", commandType, subCommandType, Dump.dump(payload));
		return ResultCode.NoError;
	}
	
	private synchronized ResultDataValue sendPacket(byte commandType, byte subCommandType) {
		return sendPacket(commandType, subCommandType, null);
	}

	/**
	 * Full round trip for RFID-mode requests: it takes the static permit, writes the frame, starts
	 * the Watcher's timer, blocks in Packet.waitResponse and then parses the reply. Every exit
	 * after the acquire releases the permit; a return that skipped the release would block the
	 * next sendPacket for good. Callers hold this object's lock throughout, so other synchronized
	 * methods here wait until the reply or the timeout.
	 */
	private synchronized ResultDataValue sendPacket(byte commandType, byte subCommandType, byte[] payload) {
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			ATLog.e(TAG, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to acquire mutex", commandType, subCommandType, Dump.dump(payload));
		}
		int length;
		if (payload == null) {
			length = 0;
		}
		else {
			length = payload.length;
		}
    	byte[] packet = new byte[1 + 2 + length + PACKET_SUFFIX.length]; // prefix(1), commandtype(1), sub commandtype(1), suffix
    	try {
			packet[0] = PACKET_PREFIX;
			packet[1] = commandType;
			packet[2] = subCommandType;
			if (payload != null && payload.length>0) {
				System.arraycopy(payload, 0, packet, 3, payload.length);
			}
			System.arraycopy(PACKET_SUFFIX, 0, packet, 3 + length, PACKET_SUFFIX.length);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to make send packet", commandType, subCommandType, Dump.dump(payload));
			mMutex.release();
			return new ResultDataValue(ResultCode.NonSpecificError);
		}
		
		try {
			// setCommand runs before the write so ReceiveThread stops reading until waitResponse
			// is entered. If the write fails, the flag is cleared directly so reading resumes.
			mPacket.setCommand(commandType, subCommandType);
			ATLog.d(TAG, "SEND. [%4d] [%s]", packet.length, Dump.dump(packet));
			mDevInterface.write(packet);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to send data", commandType, subCommandType, Dump.dump(payload));
			mPacket.mIsWaitPacket = false;
			mMutex.release();
			return new ResultDataValue(ResultCode.NonSpecificError);
		}
		// Timing starts only after the write. The Watcher checks every 500 ms, so with the default
		// 3500 ms a silent device is reported after roughly 3.5 to 4 seconds.
		watchStart();
		mPacket.waitResponse();
		if (mPacket.isTimeout()) {
    		// 요청한 Timeout 시간동안 응답이 없는 경우
			mRecvThread.clear();
    		ATLog.e(TAG, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to response timeout", commandType, subCommandType, Dump.dump(payload));
			mMutex.release();
			return new ResultDataValue(ResultCode.Timeout);
    	}
		byte[] data = mPacket.getData();
		int dataLength;
		if (data == null) {
			dataLength = 0;
		}
		else {
			dataLength = data.length;
		}
    	if (data == null) {
    		ATLog.e(TAG, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to not response [%4d:%s]", commandType, subCommandType, Dump.dump(payload), dataLength, Dump.dump(data));
			mMutex.release();
    		return new ResultDataValue(ResultCode.InvalidResponse);
    	}
    	if (data.length < RESULT_CODE_LEN) {
    		ATLog.e(TAG, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to invalid response length [%4d:%s]", commandType, subCommandType, Dump.dump(payload), dataLength, Dump.dump(data));
			mMutex.release();
    		return new ResultDataValue(ResultCode.InvalidResponse);
    	}
    	// Example: the reply "00001A2B" gives ResultCode.valueOf(0) from hex "0000" and the data
    	// bytes '1','A','2','B'. A reply of exactly four characters gives null data.
    	String tmp = new String(data, 0, RESULT_CODE_LEN);
    	ResultCode resultCode = ResultCode.NoError;
    	
    	// type이 d일때 response data는 result code가 아니라 데이터이므로 그대로 반환
    	if(commandType == CMD_DEBUG && subCommandType == SUBDEBUG_BLE_VER) {
    		mMutex.release();
			return new ResultDataValue(resultCode, data);
        }
    	
		try {
			// Non-hex characters make parseInt throw, and that is reported as InvalidResponse.
			resultCode = ResultCode.valueOf(Integer.parseInt(tmp, 16));
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to parse result code [%4d:%s]", commandType, subCommandType, Dump.dump(payload), dataLength, Dump.dump(data));
			mMutex.release();
			return new ResultDataValue(ResultCode.InvalidResponse);
		}
		byte[] result;
		int resultLength = dataLength - RESULT_CODE_LEN;
		if (resultLength > 0) {
			result = new byte[resultLength];
			System.arraycopy(data, RESULT_CODE_LEN, result, 0, resultLength);
		}
		else {
			result = null;
		}
		ResultDataValue ret = new ResultDataValue(resultCode, result);
		mMutex.release();
		ATLog.i(TAG, "INFO. sendPacket(%02X, %02X, {%s}) - [%s]", commandType, subCommandType, Dump.dump(payload), ret);
		return ret;
	}
	
	/**
	 * Drops the last CRC_LENGTH (4) characters; for example, "3000ABCDEF12" becomes "3000ABCD".
	 * Strings shorter than four characters come back unchanged, and exactly four characters give
	 * an empty string.
	 */
	private String getDetachCRC(String data) {
		if (data.length() < CRC_LENGTH) {
			return data;
		}
		return data.substring(0, data.length() - CRC_LENGTH);
	}

	public synchronized boolean postSsiPacket(SSICommand command) {
		return postSsiPacket(command, null);
	}
	
	/**
	 * Builds an SSI packet (length, opcode, host source, status 0, payload, checksum) and writes
	 * it without waiting. The length byte is 4 plus the payload size, so a payload longer than 251
	 * bytes wraps the byte cast. The 50 ms sleep runs on whichever thread called, including
	 * ReceiveThread when it sends ACKs, which pauses its parsing.
	 */
	public synchronized boolean postSsiPacket(SSICommand command, byte[] value) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte length = (byte)(MIN_SSI_LENGTH + (value == null ? 0 : value.length));
		try {
			output.write(length);
			output.write(command.getCode());
			output.write(MSGSRC_HOST);
			output.write(0);
			if (value != null) {
				output.write(value);
			}
			// The checksum covers every byte written so far, that is, the header and the payload.
			output.write(getSsiCrc(output.toByteArray()));
		}
		catch (IOException e) {
			ATLog.e(TAG, e, "ERROR. postSsiPacket(%s, {%s}) - Failed to make post SSI packet", command, Dump.dump(value));
			return false;
		}
		byte[] packet = output.toByteArray();
		try {
			ATLog.d(TAG, "SEND. [%4d] [[%s]", packet.length, Dump.dump(packet));
			mDevInterface.write(packet);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. postSsiPacket(%s, {%s}) - Failed to send data", command, Dump.dump(value));
			return false;
		}
		ATLog.i(TAG, "INFO. postSsiPacket(%s, {%s})", command, Dump.dump(value));
		SysUtil.sleep(50);
		return true;
	}
	
	public synchronized ResultBytesValue sendSsiPacket(SSICommand command) {
		return sendSsiPacket(command, null);
	}
	
	/**
	 * Synchronous SSI request. It uses the same Packet and Watcher as sendPacket but not the
	 * static permit, and it returns the raw reply payload that parseSsiEvent passes to
	 * Packet.setResponse. A timeout or a write failure gives a false result.
	 */
	public synchronized ResultBytesValue sendSsiPacket(SSICommand command, byte[] value) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte length = (byte)(MIN_SSI_LENGTH + (value == null ? 0 : value.length));
		try {
			output.write(length);
			output.write(command.getCode());
			output.write(MSGSRC_HOST);
			output.write(0);
			if (value != null) {
				output.write(value);
			}
			output.write(getSsiCrc(output.toByteArray()));
		}
		catch (IOException e) {
			ATLog.e(TAG, e, "ERROR. sendSsiPacket(%s, {%s}) - Failed to make post", command, Dump.dump(value));
			return new ResultBytesValue(false);
		}
		byte[] packet = output.toByteArray();
		try {
			mPacket.setCommand(command);
			ATLog.d(TAG, "SEND. [%4d] [%s]", packet.length, Dump.dump(packet));
			mDevInterface.write(packet);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. sendSsiPacket(%s, {%s}) - Failed to send data", command, Dump.dump(value));
			mPacket.mIsWaitPacket = false;
			return new ResultBytesValue(false);
		}
		watchStart();
		mPacket.waitResponse();
		if (mPacket.isTimeout()) {
    		// 요청한 Timeout 시간동안 응답이 없는 경우
			mRecvThread.clear();
    		ATLog.e(TAG, "ERROR. sendSsiPacket(%s, {%s}) - Failed to response timeout", command, Dump.dump(value));
			return new ResultBytesValue(false);
    	}
		ResultBytesValue result = new ResultBytesValue(true, mPacket.getData());
		ATLog.i(TAG, "INFO. sendSsiPacket(%s, {%s}) - [%s]", command, Dump.dump(value), result);
		SysUtil.sleep(50);
		return result;
	}

	/**
	 * Writes one 0x00 byte outside any framing, then pauses 10 ms before returning true; it
	 * returns false only if the write throws.
	 */
	public synchronized boolean sendBarcodeWakeup() {
		byte[] value = { 0, };
		try {
			mDevInterface.write(value);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. sendBarcodeWakeup() - Failed to send barcode wakeup");
			return false;
		}
		SysUtil.sleep(10);
		return true;
	}
	
	/**
	 * Called from ReceiveThread when the stream backlog falls below MIN_RECV_BUFFER. It writes
	 * '~xon' plus CR LF once per xoff, and on a write failure it restores mIsXoff so the next read
	 * tries again.
	 */
	private void sendXon() {
		if ( mIsXoff == false || mUseControl == false) {
			return;
		}
		mIsXoff = false;
	
		byte[] packet = { PACKET_PREFIX, 'x', 'o', 'n', 0x0d, 0x0a };				
		try {
			ATLog.d(TAG, "SEND. [%4d] [%s]", packet.length, Dump.dump(packet));
			mDevInterface.write(packet);
		} catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. sendXon() - Failed to send data [%s]", Dump.dump(packet));
			mIsXoff = true;
			return;
		}
		ATLog.i(TAG, "INFO. sendXon()");
	}
	
	/**
	 * Sent when the backlog exceeds MAX_RECV_BUFFER. The flag is set before writing, so after a
	 * failed write no further xoff is sent until an xon resets the flag.
	 */
	private void sendXoff() {
		if ( mIsXoff == true || mUseControl == false) {
			return;
		}
		mIsXoff = true;
		byte[] packet = { PACKET_PREFIX, 'x', 'o', 'f', 'f', 0x0d, 0x0a };
								
		try {
			ATLog.d(TAG, "SEND. [%4d] [%s]", packet.length, Dump.dump(packet));
			mDevInterface.write(packet);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. sendXoff() - Failed to send data [%s]", Dump.dump(packet));
			mIsXoff = true;
			return;
		}
		ATLog.i(TAG, "INFO. sendXoff()");

	}
	
	/**
	 * Two's-complement checksum: the bytes are summed as unsigned values, the sum is subtracted
	 * from 0x10000, and the result is sent high byte first. For example, bytes 04 10 04 00 sum to
	 * 0x18, giving 0xFFE8, sent as FF E8.
	 */
	private byte[] getSsiCrc(byte[] value) {
		int crc = 0;
		for (byte ssi : value) {
			crc += (short)ssi & 0xFF;
		}
		crc = 0x10000 - crc;
		byte[] buffer = new byte[CRC_SIZE];
		buffer[0] = (byte)((crc >> 8) & 0xFF);
		buffer[1] = (byte)(crc & 0xFF);
		return buffer;
	}
	
	/**
	 * Recomputes the checksum over the first offset bytes, which are the packet body before its
	 * checksum, and compares it with the received big-endian value.
	 */
	private boolean checkSsiCrc(byte[] value, int offset, int crc) {
		int check = 0;
		for (int i = 0; i < offset; i++) {
			check += (short)value[i] & 0xFF;
		}
		check = 0x10000 - check;
		return crc == check;
	}
	
	/**
	 * Splits a barcode event payload into type, code id and data for onDetectBarcode, decoding the
	 * text with mCharset. Firmware at or after Version.V7_2_5_2 sends two hex digits of type
	 * followed directly by the id. Older firmware sends the type and the id-plus-data as
	 * comma-separated fields.
	 */
	private void onBarcodeValue(byte[] buffer, int offset, int length) {
		String codeType = "";
		BarcodeType showType = BarcodeType.NoRead;
		String codeData = "";
		ATLog.i(TAG, "INFO. onBarcodeValue({%s}, %d, %d)", Dump.dump(buffer, offset, length), offset, length);
  
		  if(Version.isAtLeast(Version.V7_2_5_2)){
			  try {	
				  String tmp;
				  synchronized (mCharset) {
					  tmp = new String(buffer, offset, length, mCharset);
				  }
				  // Example: "0BF4901234567894" gives type 0x0B (EAN13), id "F" and data
				  // "4901234567894". The types listed below carry a three-character id instead,
				  // and multipacket and FNC3 payloads carry no id.
				  String tmp1 = tmp.substring(0, 2);// Barcodetype
					  int codeType2 = StringConvert.getByte(tmp1, 16) & 0xFF;	
					  showType = getBarcodeType((byte)codeType2);
					     
					 if(showType == BarcodeType.AustralianPost ||
							   showType == BarcodeType.DataMatrix ||
							   showType == BarcodeType.MaxiCode ){
						 codeType = tmp.substring(2,5);
						 codeData = tmp.substring(5);
					 }else if( showType == BarcodeType.MultipacketFormat||
							   showType == BarcodeType.ParameterFNC3	
								   ){
						 codeData = tmp.substring(2);
					 }else if(showType == BarcodeType.PlanetCode ||
							  showType == BarcodeType.Postnet||
							  showType == BarcodeType.QRCode ||
							  showType == BarcodeType.BritishPost ||
							  showType == BarcodeType.CanadianPost ||
							  showType == BarcodeType.JapanesePost ||
							  showType == BarcodeType.KixPost ||
							  showType == BarcodeType.MicroQR
							  ){
						 codeType = tmp.substring(2,5);
						 codeData = tmp.substring(5);
					 }else if(showType == BarcodeType.HanXin ||
							  showType == BarcodeType.USPS4CB ||
							  showType == BarcodeType.UPUFICSPostal 
							 ){
						 codeType = tmp.substring(2,5);
						 codeData = tmp.substring(5);
					 }
					 else{
						 codeType = tmp.substring(2,3);
						 codeData = tmp.substring(3);
					 }
					 
					// A Code39 result with id "B" and data "NR" is the "BNR" no-read text after
					// its two type digits, as in "01BNR".
					if(showType == BarcodeType.Code39){
						if(codeType.equals("B") && codeData.equals("NR")){
							showType = BarcodeType.NoRead;
							codeType = "";
							codeData = "";
						}
					}	
			  } catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. onBarcodeValue([%s], %d, %d)", Dump.dump(buffer, offset, length), offset, length);
					// Any parse failure here, such as a payload shorter than two characters,
					// reports NoRead with an empty id and empty data instead of propagating.
					showType = BarcodeType.NoRead;
					codeType = "";
					codeData = "";
			  }
		  }
		  else{
				String tmp = null;	
				synchronized (mCharset) {
					tmp = new String(buffer, offset, length, mCharset);
				}
				
				// Old-format example: "0B,F4901234567894" gives type EAN13, id "F" and data
				// "4901234567894". A second field starting with "BNR" means no read.
				String primitives[] = tmp.split(",");
				String tmp10;
				
				tmp10 = primitives.length < 2 ? "" : primitives[1].substring(0, Math.min(3, primitives[1].length()));// Barcodetype
				
				if(tmp10.equals(NOT_DETECT_BARCODE)){
					showType = BarcodeType.NoRead;
					codeType = "";
					codeData = "";
				}else{
					if(primitives.length < 2){
						ATLog.e(TAG, "ERROR. Failed to parsing Barcode receive data [%4d:%s]", length, Dump.dump(buffer, offset, length));
					}

					String datatype = primitives[0];
					if(datatype.length() != 2){
						ATLog.e(TAG, "ERROR. Failed to Barcode type receive data [%4d:%s]", length, Dump.dump(buffer, offset, length));
						
					}else{
						int showTypeValue = Integer.parseInt(datatype, 16) & 0xFF;
						showType = getBarcodeType((byte)showTypeValue);
					}
					
					String parsingDataCodeId = primitives.length < 2 ? "" : primitives[1];
					if(parsingDataCodeId.length() <= 0){
						ATLog.e(TAG, "ERROR. Failed to Barcode codeId receive data [%4d:%s]", length, Dump.dump(buffer, offset, length));
					}else if(parsingDataCodeId.substring(0, 1).equals("P") && parsingDataCodeId.length() >= 3){
						codeType = parsingDataCodeId.substring(0, 3);
						codeData = parsingDataCodeId.substring(3);
					}else{
						codeType = parsingDataCodeId.substring(0, 1);
						codeData = parsingDataCodeId.substring(1);
					}
				}
				ATLog.d(TAG, "INFO. Barcode Parsing data [%s]  -  [%s]", codeData, tmp10.length() > 0 ? tmp10.substring(0, 1) : "");
		  }


		// The listener receives empty strings for any part that was not parsed.
		mListener.onDetectBarcode(showType, codeType, codeData);
	}
	
	/**
	 * Decodes a tag event. While a LoadStoredTag command is marked, the tag text goes to
	 * onLoadTag; otherwise the tag, with optional RSSI and phase, goes to onReadedTag as an
	 * inventory result.
	 */
	private void onTagValue(byte[] buffer, int offset, int length) {
		ATLog.i(TAG, "INFO. onTagValue({%s}, %d, %d)", Dump.dump(buffer, offset, length), offset, length);
		short rssi = 0;
		short phase = 0;
		if (mLastCmdType == CommandType.LoadStoredTag) {
			String tid;
			if (mDataType == TagDataType.HEX) {
				// In HEX mode, the low seven bits of the first byte plus one give the tag field
				// length including that byte; 0x0C gives 13 bytes, hex-encoded. Stored-tag loads
				// ignore any fields after the tag.
				int tagLen = (buffer[offset] & 0x7f) + 1;
				tid = BitConvert.getHexString(buffer, offset, tagLen);
			}
			else {
				tid = new String(buffer, offset, length, Charset.forName("UTF-8"));
			}
			ATLog.i(TAG, "INFO. onTagValue({%s}, %d, %d) - onLoadTag([%s])", Dump.dump(buffer, offset, length), offset, length, tid);
			mListener.onLoadTag(tid);
		}
		else {
			String tid;
			if (mDataType == TagDataType.HEX) {
				try {
					int tagLen;
					tagLen = (buffer[offset] & 0x7f) + 1;
					tid = BitConvert.getHexString(buffer, offset, tagLen);
					// The bytes after the tag start one byte later, skipping a separator, and hold
					// comma-separated hex RSSI and phase. For example, with length 24 and tagLen
					// 13, the ten bytes starting at offset + 14 are read.
					if (tagLen < length) {
						String[] primitives = null;
						primitives = BitConvert.getString(buffer, offset + tagLen + 1, length - tagLen - 1 ).split(",");
						if (primitives.length >= 1) {
							rssi = StringConvert.getShort(primitives[0], 16);	// Rssi
						}
						if (primitives.length >= 2) {
							phase = StringConvert.getShort(primitives[1], 16);	// Phase
						}
					}
				} catch (Exception e) {
					// A malformed HEX event is logged and dropped without a callback.
					ATLog.e(TAG, e, "ERROR. Failed to parsing receive data [%4d:%s]", length, Dump.dump(buffer, offset, length));
					return;
				}
			}
			else {
				String[] primitives = null;
				tid = new String(buffer, offset, length, Charset.forName("UTF-8"));
				// Text events hold tag, RSSI and phase separated by commas, as in
				// "3000ABCD,FFC5,0010"; a missing field leaves RSSI or phase at 0.
				primitives = tid.split(",");				
				if(primitives.length >= 1){
					 // When Version.isBefore(Version.VX_2_2_5) holds, the last four characters of the
					 // first field are dropped. Fields of four characters or fewer are kept whole.
					 if(Version.isBefore(Version.VX_2_2_5)){
						 if(primitives[0].length()>4){
							 tid = primitives[0].substring(0, primitives[0].length()-4);
									
						 }else{
							 tid = primitives[0];
						 }		
					 }else{
						 tid = primitives[0];	
					 }					
				}
				if (primitives.length >= 2) {
					rssi = StringConvert.getShort(primitives[1], 16);	// Rssi
				}
				if (primitives.length >= 3) {
					phase = StringConvert.getShort(primitives[2], 16);	// Phase
				}
			}
			mListener.onReadedTag(ActionState.Inventory, tid, rssi, phase);			
		}
	}

	/**
	 * 'F' events carry raw stored-tag bytes; the whole payload is hex-encoded for onLoadTag
	 * regardless of mDataType or mLastCmdType.
	 */
	private void onStoredTagValue(byte[] buffer, int offset, int length) {
		String tid = BitConvert.getHexString(buffer, offset, length);
		ATLog.d(TAG, "DEBUG. EVENT_STORED_TAG_VALUE. onLoadTag([%s])", tid);
		mListener.onLoadTag(tid);
	}
	
	/**
	 * Parses an access-result event laid out as four hex digits of ResultCode, ',', one
	 * ActionState byte, ',', then the tag and comma fields. The defaults (NoError, Stop, empty
	 * strings, zero RSSI and phase) stand in for any part too short to parse. An exception drops
	 * the event without a callback.
	 */
	private void onAccessResult(byte[] buffer, int offset, int length) {
		ATLog.d(TAG, "DEBUG. onAccessResult([%s], %d, %d)", Dump.dump(buffer), offset, length);
		ResultCode result = ResultCode.NoError;
		ActionState action = ActionState.Stop;
		String tid = "";
		String handle = "";
		short rssi = 0;
		short phase = 0;
		String[] primitives = null;
		String tmp = null;

		try {
			if (length >= 4) {
				result = ResultCode.valueOf(BitConvert.getInteger(buffer, offset, 4, 16));
			}
			if (length >= 7 && buffer[offset+4] == ',' && buffer[offset+6] == ',') {
				action = ActionState.valueOf(buffer[offset+5]);
			}
			if (mDataType == TagDataType.HEX) {
				int tagLen = 0;
				// The tag length byte sits at offset + 7. With low bits 12, the tag field spans 13
				// bytes from there, and the trailing fields start one separator byte after it, at
				// offset + tagLen + 9.
				if (length >= 8) {
					tagLen = (buffer[offset+7] & 0x7f);
					if (length >= tagLen  + 8) {
						tid = BitConvert.getHexString(buffer, offset+7, tagLen + 1);
					}
				}
				if (length > tagLen + 8) {
					int primitivePos = offset + tagLen + 9;
					int len = length - (tagLen + 9);
					primitives = BitConvert.getString(buffer, primitivePos, len).split(",");
					int i = 0;
					// RSSI and phase are taken only when reporting is on. Every remaining field is
					// appended to handle with the separating commas removed.
					if (mIsReportRssi) {
						if (primitives.length > 0) {
							rssi = StringConvert.getShort(primitives[i], 16);
							++i;
						}
						if (primitives.length > 1) {
							phase = StringConvert.getShort(primitives[i], 16);
							++i;
						}
					}
					for (; i < primitives.length; ++i) {
						handle += primitives[i];
					}
				}
			}
			else {
				if (length > 8) {
					// With offset POS_DATA (3), the length is length - 7, which covers exactly the
					// bytes after the seven-byte code and action header.
					tmp = new String(buffer, offset+7, length - (offset + 4));
					primitives = tmp.split(",");
					if (primitives.length > 0) {
						tid = primitives[0];
					}
				
					// Field 0 is the tag. The index moves past RSSI and phase only when they were
					// parsed, so with reporting off, fields 1 onward all go into handle.
					int i = 1;
					if (mIsReportRssi) {
						if (primitives.length > 1) {
							rssi = StringConvert.getShort(primitives[1], 16);
							++i;
						}
						if (primitives.length > 2) {
							phase = StringConvert.getShort(primitives[2], 16);
							++i;
						}
					}
					for (; i < primitives.length; ++i) {
						handle += primitives[i];
					}
				}
			}
		}
		catch(Exception e){
			ATLog.e(TAG, e, "ERROR. Failed to parse EVENT_ACCESS_RESULT [%4d:%s]", length, Dump.dump(buffer, offset, length));
			return;
		}
		ATLog.d(TAG, "DEBUG. EVENT_ACCESS_RESULT. onAccessResult(%s, %s, %04X, %04X, [%s], [%s])", result, action, (int) rssi, (int) phase, tid, handle);
		mListener.onAccessResult(result, action, tid, handle, rssi, phase);
	}
	
	/**
	 * The payload is a decimal key state as text, such as "1" from SCANNER_ONKEYDOWN or "0" from
	 * SCANNER_ONKEYUP. CR LF is stripped first, and text that does not parse drops the event.
	 */
	private void onRemoteKey(byte[] buffer, int offset, int length) {
		RemoteKeyState keyState;
		try {
			String data = BitConvert.getString(buffer, offset, length);
			keyState = RemoteKeyState.valueOf(Integer.parseInt(data.replace("\r\n","")));
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. Failed to parse remote key [%4d:%s]", length, Dump.dump(buffer, offset, length));
			return;
		}
		ATLog.d(TAG, "DEBUG. EVENT_REMOTE_KEY. onRemoteKeyChanged(%s)", keyState);
		mListener.onRemoteKeyChanged(keyState);
	}

	// 디코더의 바코드 타입 코드를 BarcodeType으로 변환
	private BarcodeType getBarcodeType(byte value) {
		
		// Several decoder codes share one BarcodeType, and any code not listed gives NoRead. Codes
		// of 0x80 and above arrive as negative bytes, so they appear as negative cases: -112 is
		// 0x90, reached from the hex text "90".
		switch (value) {
		case 0x01:			return BarcodeType.Code39;
		case 0x02:			return BarcodeType.Codabar;
		case 0x03:			return BarcodeType.Code128;
		case 0x04:			return BarcodeType.D2of5;
		case 0x05:			return BarcodeType.IATA;
		case 0x06:			return BarcodeType.I2of5;
		case 0x07:			return BarcodeType.Code93;
		case 0x08:			return BarcodeType.UPCA;
		case 0x09:			return BarcodeType.UPCE;
		case 0x0a:			return BarcodeType.EAN8;
		case 0x0b:			return BarcodeType.EAN13;
		case 0x0c:			return BarcodeType.Code11;
		case 0x0e:			return BarcodeType.MSI;
		case 0x0f:			return BarcodeType.EAN128;
		case 0x10:			return BarcodeType.UPCE;
		case 0x11:			return BarcodeType.PDF417;
		case 0x13:			return BarcodeType.Code39;
		case 0x15:			return BarcodeType.TriopticCode;
		case 0x16:			return BarcodeType.BooklandEAN;
		case 0x17:			return BarcodeType.EAN13CouponCode;
		case 0x19:			return BarcodeType.ISBT128;
		case 0x1a:			return BarcodeType.MicroPDF;
		case 0x1b:			return BarcodeType.DataMatrix;
		case 0x1c:			return BarcodeType.QRCode;
		case 0x1e:			return BarcodeType.Postnet;
		case 0x1f:			return BarcodeType.PlanetCode;
		case 0x20:			return BarcodeType.Code32;
		case 0x21:			return BarcodeType.ISBT128Concat;
		case 0x22:			return BarcodeType.JapanesePost;
		case 0x23:			return BarcodeType.AustralianPost;
		case 0x24:			return BarcodeType.KixPost;
		case 0x25:			return BarcodeType.MaxiCode;
		case 0x26:			return BarcodeType.CanadianPost;
		case 0x27:			return BarcodeType.BritishPost;
		case 0x28:			return BarcodeType.MicroPDF;
		case 0x2c:			return BarcodeType.MicroQR;
		case 0x2d:			return BarcodeType.AztecCode;
		case 0x2e:			return BarcodeType.AztecRuneCode;
		case 0x30:			return BarcodeType.RSS;
		case 0x31:			return BarcodeType.RSS;
		case 0x32:			return BarcodeType.RSS;
		case 0x33:			return BarcodeType.ParameterFNC3;
		case 0x34:			return BarcodeType.USPS4CB;
		case 0x37:			return BarcodeType.ScanletWebcode;
		case 0x48:			return BarcodeType.UPCA;
		case 0x49:			return BarcodeType.UPCE;
		case 0x4A:			return BarcodeType.EAN8;
		case 0x4B:			return BarcodeType.EAN13;
		case 0x50:			return BarcodeType.UPCE;
		case 0x51:			return BarcodeType.Composite;
		case 0x52:			return BarcodeType.Composite;
		case 0x53:			return BarcodeType.Composite;
		case 0x54:			return BarcodeType.Composite;
		case 0x55:			return BarcodeType.Composite;
		case 0x56:			return BarcodeType.Composite;
		case 0x57:			return BarcodeType.Composite;
		case 0x58:			return BarcodeType.Composite;
		case 0x59:			return BarcodeType.Composite;
		case 0x5A:			return BarcodeType.TLC39;
		case 0x61:			return BarcodeType.Composite;
		case 0x62:			return BarcodeType.Composite;
		case 0x63:			return BarcodeType.Composite;
		case 0x64:			return BarcodeType.Composite;
		case 0x65:			return BarcodeType.Composite;
		case 0x66:			return BarcodeType.Composite;
		case 0x67:			return BarcodeType.Composite;
		case 0x68:			return BarcodeType.Composite;
		case 0x72:			return BarcodeType.ChinaPost;
		case 0x73:			return BarcodeType.KoreaPost;
		case -112:			return BarcodeType.UPCE;
		case -118:			return BarcodeType.EAN8;
		case -120:			return BarcodeType.UPCA;
		case -119:			return BarcodeType.UPCE;
		case -117:			return BarcodeType.EAN13;
		case -73:			return BarcodeType.HanXin;
		case -103:			return BarcodeType.MultipacketFormat;		
		case -102:			return BarcodeType.MacroMicroPDF;
		
		}
		return BarcodeType.NoRead;
	}


	//-------------------------------------------------------------------------------------------------------
	// Watcher
	//-------------------------------------------------------------------------------------------------------
	// Watcher 쓰레드 정의
	private class Watcher extends Thread {
		/**
		 * Polling period, so a timeout is detected at most this long after it expires.
		 */
		private static final long WATCHER_SLEEP_TIME	= 500;	// ms
		private boolean mIsCanceled;
		
		public Watcher() {
			mIsCanceled = false;
		}
		
		/**
		 * mIsCanceled is true while the loop should keep running, and cancel() sets it false; an
		 * interrupt or any exception also ends the loop.
		 */
		public void run() {
			mIsCanceled = true;
			while(mIsCanceled) {
				try {
					Thread.sleep(WATCHER_SLEEP_TIME);
				}
				catch(InterruptedException e) {
					break;
				}
				try {
					if (isWatching()) {
						long elapsed = watchElapsed();
						ATLog.d(TAG, "DEBUG. isWatching(%d, %d)", elapsed, mTimeout);
			    		// With mTimeout 0, the elapsed time already exceeds it at the first check,
			    		// so the timer is reset without waking the waiting thread, which then
			    		// waits for a reply indefinitely.
			    		if (elapsed > mTimeout) {
				    		if (mTimeout > 0)	// Timeout이 0일 경우에는 타임아웃을 처리하지 않음.
				    			mPacket.setTimeout();
							watchReset();
			    		}
					}
				}
				catch(Exception e) {
					break;
				}
			}
		}
			
		public void cancel() {
			mIsCanceled = false;
	    }
	}
	
    /**
     * These accessors and the watch* helpers lock on the Watcher instance, so they need start() to
     * have run and stop() not to have run since; synchronizing on a null mWatcher throws
     * NullPointerException.
     */
    public int getTimeout() {
    	synchronized (mWatcher) {
    		return mTimeout;	
    	}		
	}
	
	/**
	 * The new value also applies to a request already being timed, because the Watcher reads
	 * mTimeout on each check.
	 */
	public void setTimeout(int timeout) {
		synchronized (mWatcher) {
			mTimeout = timeout;	
		}
	}	
	
	private void watchStart() {
		synchronized (mWatcher) {
			watchingTime = SystemClock.elapsedRealtime();	
		}
	}
	
	/**
	 * Called when a reply arrives, on a timeout, and by Analysis for every non-event frame, so
	 * even an unrequested reply stops the timer.
	 */
	private void watchReset() {
		synchronized (mWatcher) {
			watchingTime = 0;	
		}
	}
	
	private long watchElapsed() {
		synchronized (mWatcher) {
			long elapsed = SystemClock.elapsedRealtime() - watchingTime;
			ATLog.i(TAG, "INFO. watchElapsed() - [%d]", elapsed);
			return elapsed;	
		}
	}
	
	/**
	 * Read without the Watcher lock; 0 means no request is being timed.
	 */
	private boolean isWatching() {
		return (watchingTime > 0);
	}
	
	/**
	 * Sets the public mBarcodeKeyAction flag that parseSsiEvent reads.
	 */
	public void barcodeKeyActionSetting(boolean param){
		mBarcodeKeyAction = param;
	}

	/**
	 * No flow-control frame is sent at once; the first one goes out when a later read crosses a
	 * threshold.
	 */
	public void setUseControl(boolean param){
		mUseControl = param;
	}

	//-------------------------------------------------------------------------------------------------------
	// ReceiveThread
	//-------------------------------------------------------------------------------------------------------
	private class ReceiveThread extends Thread {
		/**
		 * Stream captured at start(); cancel() sets it to null, which is how the run() loops are
		 * told to stop.
		 */
		private InputStream mReader;
		/**
		 * Holds received bytes until a complete frame or SSI packet is present; it is cleared on
		 * timeouts and on barcode-mode changes.
		 */
		private ByteQueue mQueue;
		
		/**
		 * Offsets inside a '~' frame: command, subcommand, start of payload, and, for
		 * access-result events, the tag length byte after the seven-byte code and action header.
		 */
		private static final int POS_CMD = 1;
		private static final int POS_SUB_CMD = 2;
		private static final int POS_DATA = 3;
		private static final int POS_RESULT_DATA = 10;
		
		public ReceiveThread(InputStream reader) {
			mReader = reader;
			mQueue = new ByteQueue();
		}
		public void clear(){
			mQueue.clear();
		}

		/**
		 * Number of bytes still waiting in the stream, used for flow control; it is 0 if
		 * available() throws.
		 */
		private int getRecvSize() {
			int ret = 0;
			try {
				ret = mReader.available();
			}
			catch(IOException e) {
			}
			return ret;

		}

		public void run() {
			// One read takes at most 12 KB; anything beyond stays in the stream for later reads.
			byte[] buffer = new byte[12 * 1024];
			ATLog.i(TAG, "+++ INFO. $ReceiveThread.run()");
			while(mReader != null) {
				int result = 0;
				
				try {
					// Reading pauses while a synchronous request is between setCommand and
					// waitResponse, so its reply cannot be parsed before a waiter exists;
					// otherwise the loop polls every 10 ms.
					if (mReader.available() > 0 && mPacket.isWaitPacket() == false) {
						result = mReader.read(buffer);
						// A result of -1 means end of stream and ends the thread.
						if (result < 0) {
							ATLog.e(TAG, "ERROR. $ReceiveThread.run() - Failed to receive data [%d]", result);
							break;
						}
					}else{
						//폴링 속도 
						SysUtil.sleep(10);
						continue;
					}
				}
				catch(IOException e) {
					ATLog.e(TAG, e, "ERROR. $ReceiveThread.run() - Failed to receive data");
					break;
				}
				if (result > 0) {
					int recvSize = getRecvSize();
					
					// available() after the read measures the backlog still in the stream; for
					// example, 3000 bytes sends xoff and 500 bytes sends xon.
					if (mUseControl) {
						ATLog.d(TAG, "@@@@ DEBUG. Receive size : %d" , recvSize);
						
						if ( recvSize > MAX_RECV_BUFFER)
							sendXoff();
						else if ( recvSize < MIN_RECV_BUFFER)
							sendXon();
					}
					

					// 일단 버퍼에 넣는다
					mQueue.enqueue(buffer, 0, result);
					ATLog.d(TAG, "RECV. [%4d] [%s]", result, Dump.dump(buffer, result));
					
					// In barcode mode the first queued byte is the SSI length L. A packet is
					// complete once L + 2 bytes (body plus checksum) are queued, so L = 4 needs 6
					// bytes. When L is not positive, the loop stops.
					if(mIsBarcodeMode){
						while (mReader != null) {
							int count = mQueue.getCount();
							if (count <= 0) {
								break;
							}
							int pos = mQueue.peekFront();
							if(pos > 0){
								if (pos + MIN_SSI_LENGTH - 2 > count)	break;
								
								byte[] data = mQueue.dequeue(mQueue.next(mQueue.getFront() + pos + MIN_SSI_LENGTH - 2));
								if (data != null ) {  
									ATLog.d(TAG, "@@@@ DEBUG. $ReceiveThread.run() - [Barcode Mode] [%4d:%s]", data.length , Dump.dump(data)); 
									
									// pos is both the body length and the offset of the checksum
									// within data.
									AnalysisSSI(data, pos);
								}
								else {
									ATLog.e(TAG, "ERROR. $ReceiveThread.run() - Failed to empty queue [Barcode Mode]");
									break;
								}
							}else{
								break;
							}
						}
					}else{	
					
						index_Data:
						while (mReader != null) {
							
							recvSize = getRecvSize();
							if (mUseControl) {
								ATLog.d(TAG, "@@@@ DEBUG. Receive size : %d" , recvSize);
								
								if ( recvSize > MAX_RECV_BUFFER)
									sendXoff();
								else if ( recvSize < MIN_RECV_BUFFER)
									sendXon();
							}
							
							int count = mQueue.getCount();
							
							if (count <= 0)
								break index_Data;
							
							int pos = mQueue.findByte(PACKET_PREFIX);

							if (pos < 0) {
								// 0x7E를 찾을 수 없어도 큐를 비우지 않고 다음 수신을 기다린다
								break index_Data;
							}

							int suffixPos;
							int size;

							// HEX tag payloads are binary and may contain CR LF, so for tag,
							// stored-tag and access-result events the suffix search starts after
							// the length-prefixed tag field instead of right after the prefix.
							if(mDataType == TagDataType.HEX){ 
								byte command = (byte) mQueue.peek(mQueue.next(pos + POS_CMD));
								byte subCommand = (byte) mQueue.peek(mQueue.next(pos + POS_SUB_CMD));

								if (command == CMD_EVENT && (subCommand == EVENT_TAG_VALUE || subCommand == EVENT_STORED_TAG_VALUE)) {
									// 태그 길이 바이트는 헤더 바로 뒤에 위치
									int tidPos = pos + POS_DATA;
									// Example: a tag length byte of 0x0C gives tidLen 12, so the
									// suffix is searched from pos + 15, and at least 15 bytes must
									// be queued.
									int tidLen = mQueue.peek(mQueue.next(tidPos)) & 0x7F;
									int minSize = tidLen + POS_DATA;
									if (count < minSize) {
										break index_Data;
									}
									suffixPos = mQueue.findPattern(PACKET_SUFFIX, mQueue.next(tidPos + tidLen));
									if (suffixPos < 0) {
										break index_Data;
									}
									size = mQueue.getCount(pos, suffixPos);
									if (size < minSize) {
										break index_Data;
									}
								}
								else if (command == CMD_EVENT && subCommand == EVENT_ACCESS_RESULT) {
									// 태그 길이 바이트는 결과 코드와 동작 상태 뒤에 위치
									int tidPos = pos + POS_RESULT_DATA;
									// Same scheme, with the length byte ten bytes in: prefix,
									// command, subcommand and the seven-byte result header.
									int tidLen = mQueue.peek(mQueue.next(tidPos)) & 0x7F;
									int minSize = tidLen + POS_RESULT_DATA;
									if (count < minSize) {
										break index_Data;
									}
									suffixPos = mQueue.findPattern(PACKET_SUFFIX, mQueue.next(tidPos + tidLen));
									if (suffixPos < 0) {
										break index_Data;
									}
									size = mQueue.getCount(pos, suffixPos);
									if (size < minSize) {
										break index_Data;
									}
								}
								else {
									suffixPos = mQueue.findPattern(PACKET_SUFFIX, mQueue.next(pos + 1));
									if (suffixPos < 0) {
										break index_Data;
									}
									size = mQueue.getCount(pos, suffixPos);
								}
							}else{
								// In text mode the first suffix after the prefix is taken as the
								// end of the frame.
								suffixPos = mQueue.findPattern(PACKET_SUFFIX, mQueue.next(pos+1));
								if (suffixPos < 0) {
									break index_Data;
								}
								size = mQueue.getCount(pos, suffixPos);
							}
							
							// queue는 수신된 만큼씩 채워지므로 suffixPos만으로 판단하면 하나의 데이터가 두 번 처리될 수 있다.
							// Analysis()는 pos와 suffixPos로 구한 패킷 size와 일치할 때만 호출한다.
							byte[] data = mQueue.dequeue(pos, mQueue.next(suffixPos));
							if (data != null) {
								if(data.length == size){
									// Removes the queue contents up to just past the suffix before
									// dispatch, so the next search starts at the following frame.
									mQueue.remove(mQueue.next(suffixPos + PACKET_SUFFIX.length));  

									ATLog.d(TAG, "@@@@ DEBUG. $ReceiveThread.run() - [RFID Mode] [%4d] [%4d:%s]", mQueue.getCount(), data.length , Dump.dump(data));

									// Analysis runs on this thread, so listener callbacks and
									// Packet.setResponse happen here; continue moves on to the
									// next frame already queued.
									Analysis(data);
									continue;
								}
							}
							else {
								ATLog.e(TAG, "ERROR. $ReceiveThread.run() - Failed to empty queue [RFID Mode]");
							}
							break index_Data;
						}
					}
				}
				else {
					// A read of zero bytes also ends the thread.
					ATLog.d(TAG, "@@@@ DEBUG. $ReceiveThread.run() - Invalid read data length [%d]", result);
					break;
				}
			}
			ATLog.i(TAG, "--- INFO. $ReceiveThread.run()");
		}
		
		/**
		 * Setting the reader to null makes run() leave its loop within one 10 ms poll or after the
		 * batch it is parsing; join() then waits for the thread to end.
		 */
		public void cancel() {
			mReader = null;
			if (isAlive()) {
				try {
					join();
				} catch (InterruptedException e) {
					ATLog.e(TAG, e, "ERROR. $ReceiveThread.cancel() - Failed to join receive thread");
				}
			}
		}
		
		/**
		 * Dispatches one '~' frame, payload starting at index 3, according to the current
		 * mLastCmdType and the command byte.
		 */
		private void Analysis(byte[] data) {
			ATLog.i(TAG, "+++ INFO. Analysis({%s})", Dump.dump(data));
			byte command = data[POS_CMD];
			byte subCommand = data[POS_SUB_CMD];
			int length = data.length - POS_DATA;

			// In Debug state every frame except the 'D'/'d' completion is passed on as debug text,
			// including replies that would otherwise go to the Packet.
			if(mLastCmdType == CommandType.Debug){
				if(command == CMD_DEBUG_ACK && subCommand == SUBDEBUG_MSG){
					mLastCmdType = CommandType.None;
					mLastCommand = 0;
					mListener.onCommandComplete(CommandType.valueOf(subCommand));
				}
				else{
					String debugData = new String(data, POS_DATA, length);
					mListener.onDebugMessage(debugData);
				}
			}else{
				// Any frame other than an event received outside debug mode clears the watch.
				// Events leave the request in flight timed by the Watcher.
				if (command != CMD_EVENT) {
					watchReset();
				}
				
				switch(command){
				case CMD_EVENT:
					switch(subCommand) {
					case EVENT_TAG_VALUE:
						onTagValue(data, POS_DATA, length);
						break;
					case EVENT_BARCODE_VALUE:
						onBarcodeValue(data, POS_DATA, length);
						break;
					case EVENT_REMOTE_KEY:
						if (mIsBarcodeMode) {
							onRemoteKey(data, POS_DATA, length);
						}
						break;
					case EVENT_STORED_TAG_VALUE:
						onStoredTagValue(data, POS_DATA, length);
						break;
					case EVENT_ACCESS_RESULT:
						onAccessResult(data, POS_DATA, length);
						break;
					default:
						break;
					}
					break;
				case CMD_PARAMETER_VALUE:
					mPacket.setResponse(command, subCommand, data, POS_DATA, length);
					break;
					
				case CMD_SET_RESULT:
					mPacket.setResponse(command, subCommand, data, POS_DATA, length);
					break;
				case CMD_COMMAND_ACK: // 동작
					// A waiting synchronous request takes the acknowledgement and no callback
					// fires. Only acknowledgements that nobody waits for, as after commandAsync,
					// reach the listener below.
					if (!mPacket.setResponse(command, subCommand, data, POS_DATA, length)) {
							switch(subCommand) {
							
							// Real Time Response.
							case SUBCMD_INVENTORY:
							case SUBCMD_DECODE_START:
							case SUBCMD_KILL:
							case SUBCMD_LOCK:
							case SUBCMD_READ_MEMORY:
							case SUBCMD_WRITE_MEMORY: 	
							case SUBCMD_STOP_OPERATION:

								// STOP ends the asynchronous operation state so new commands are
								// accepted; the other real-time acknowledgements leave the state
								// set.
								if (subCommand == SUBCMD_STOP_OPERATION) {
									mLastCmdType = CommandType.None;
								}
								ATLog.d(TAG, "@@@@ DEBUG. Analysis() - onActionChanged(%02X[%c])", subCommand, (char) subCommand);
							    		mListener.onActionChanged(ActionState.valueOf( subCommand ));
								break;
								
							case SUBCMD_SAVE_STORED_TAG:
							case SUBCMD_DEFAULT_PARAMETER:
							case SUBCMD_SAVE_PARAMETER:
							case SUBCMD_SOFT_RESET:{
								mUseControl = false;
									mLastCmdType = CommandType.None;
									mListener.onCommandComplete(CommandType.valueOf(subCommand));
									break;
								}
							// Same handling as the group above, but it returns directly and skips
							// the closing log.
							case SUBCMD_HARD_RESET:{
								mUseControl = false;
									mLastCmdType = CommandType.None;
								mListener.onCommandComplete(CommandType.valueOf(subCommand));
								ATLog.i(TAG, "--- INFO. Analysis({%s})", Dump.dump(data));
								return;
								}
							case SUBCMD_REMOVE_ALL_STORED_TAG:
							case SUBCMD_LOAD_STORED_TAG:
								mUseControl = false;
									mLastCmdType = CommandType.None;
								mListener.onCommandComplete(CommandType.valueOf(subCommand));
								break;
	
							default:break;
							}
					}
					break;
				case CMD_DEBUG_ACK:
					// 'd' completes a debug session even outside Debug state; 'g' and 's' are
					// replies for a waiting request.
					if (subCommand == SUBDEBUG_MSG) {
						mLastCmdType = CommandType.None;
						mListener.onCommandComplete(CommandType.valueOf(subCommand));
					}
					else if (subCommand == SUBDEBUG_BLE_VER || subCommand == SUBDEBUG_MODE) {
						mPacket.setResponse(command, subCommand, data, POS_DATA, length);
					}
					break;
				case CMD_ERROR_ACK:
					mPacket.setResponse(command, subCommand, data, POS_DATA, length);
					break;
				default:
					break;
				}
			}
			ATLog.i(TAG, "--- INFO. Analysis({%s})", Dump.dump(data));
		}

		/**
		 * Checks one SSI packet, adds its payload to mPayload and, when the status flag shows no
		 * continuation, passes the collected payload to parseSsiEvent. A checksum mismatch drops
		 * the packet without an ACK.
		 */
		private void AnalysisSSI(byte[] data, int offset) {
			int crc = ((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF);
			if (!checkSsiCrc(data, offset, crc)) {
				ATLog.e(TAG, "ERROR. AnalysisSSI({%s}, %d) - Failed to check receive data CRC", Dump.dump(data, offset), offset);
				return;
			}
			
			SSICommand command = SSICommand.valueOf(data[POS_SSI_CMD]);
			byte flag = data[POS_SSI_FLAG];
			byte[] value = null;
			// The payload runs from byte 4 up to the checksum at offset; a packet of length 4 has
			// none, and value stays null.
			if (offset > POS_SSI_PAYLOAD) {
				value = new byte[offset - POS_SSI_PAYLOAD];
				System.arraycopy(data, POS_SSI_PAYLOAD, value, 0, value.length);
			}
			// A packet with a different opcode first sends the payload collected so far to
			// parseSsiEvent as its own event, then starts collecting for the new opcode.
			if (mPayload.getCommand() != SSICommand.UNKNOWN && mPayload.getCommand() != command) {
				parseSsiEvent(mPayload.getCommand(), mPayload.reset());
			}
			mPayload.setCommand(command);
			mPayload.put(value);
			
			// 플래그 0x02: 이어지는 패킷이 있으므로 ACK만 보내고 payload를 계속 모은다
			if ((flag & 0x02) == 0x02) {
				postSsiPacket(SSICommand.ACK);
				return;
			}
			byte[] backup = mPayload.reset();
			parseSsiEvent(command, backup);
			ATLog.i(TAG, "INFO. AnalysisSSI({%s}, %d)", Dump.dump(data, offset), offset);
		}
		
		/**
		 * Acts on one complete SSI message. Decode data and device events are acknowledged,
		 * remote-key payloads are parsed again as '~' frames, and other messages go to a waiting
		 * sendSsiPacket.
		 */
		private void parseSsiEvent(SSICommand command, byte[] value) {
			ATLog.i(TAG, "INFO. parseSsiEvent(%s, {%s})", command, Dump.dump(value));
			switch (command) {
			case DECODE_DATA:
				postSsiPacket(SSICommand.ACK);
				// value[0] is the decoder's type code and the rest is text; {0x0B, 'F', '4', '9',
				// ...} gives EAN13 with id "F". The text "BNR" gives NoRead with empty id and
				// data.
				String code = new String(value, 1, value.length - 1);
				BarcodeType barcodeType;
				String barcodeId = "";
				String barcodeData = "";
				if (code.equals(NOT_DETECT_BARCODE)) {
					barcodeType = BarcodeType.NoRead;
				}
				else {
					barcodeType = getBarcodeType(value[0]);
					barcodeId = code.substring(0, 1);
					barcodeData = code.substring(1); 
				}
				mListener.onDetectBarcode(barcodeType, barcodeId, barcodeData);
				break;
				
			case EVENT:
				// 장치의 내부 이벤트 처리
				postSsiPacket(SSICommand.ACK);
				break;
			case REMOTE_KEY_ACTION:
				if(!mBarcodeKeyAction){
					// Analysis parses the payload as a '~' frame, reading command and subcommand
					// at indexes 1 and 2. Remote-key events reach the listener here because
					// barcode mode is on.
					Analysis(value);
				}
				break;
			case PARAM_SEND:
				// Parameter values are acknowledged with ACK after the waiting thread is woken.
				mPacket.setResponse(command.getCode(), value);
				postSsiPacket(SSICommand.ACK);
				break;
			default:
				// Other opcodes only wake the waiting thread; if no request is waiting, the
				// message is dropped.
				mPacket.setResponse(command.getCode(), value);
				break;
			}
		}

	}
}
