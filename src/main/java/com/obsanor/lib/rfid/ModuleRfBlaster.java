/*
 * Wraps one ProtocolRfBlaster in typed calls that read and write reader settings, run tag
 * operations and drive an attached barcode engine. Most setting methods share one shape: convert
 * the argument with BitConvert, send it under a one-letter code through getParameter or
 * setParameter, require ResultCode.NoError, then decode the reply. Encoding failures become
 * InvalidParameter and decoding failures become InvalidResponse, both thrown as
 * ATRfidReaderException, while a device error code is rethrown unchanged. Tag operations, resets
 * and stops go through commandAsync or commandSync and return a ResultCode instead of throwing.
 * Some calls first check the firmware level through Version.isAtLeast.
 */
package com.obsanor.lib.rfid;

import android.text.format.DateFormat;

import com.obsanor.lib.barcode.param.ResultBytesValue;
import com.obsanor.lib.barcode.type.SSICommand;
import com.obsanor.lib.device.Device;
import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.diagnostics.Dump;
import com.obsanor.lib.rfid.exception.ATRfidReaderException;
import com.obsanor.lib.rfid.params.MinMaxValue;
import com.obsanor.lib.rfid.params.ResultDataValue;
import com.obsanor.lib.rfid.params.SelectMaskEpcParam;
import com.obsanor.lib.rfid.params.StringIntegerValue;
import com.obsanor.lib.rfid.protocol.ProtocolRfBlaster;
import com.obsanor.lib.rfid.protocol.event.ProtocolRfidEventListener;
import com.obsanor.lib.rfid.type.AlgorithmType;
import com.obsanor.lib.rfid.type.BuzzerState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.MaskActionType;
import com.obsanor.lib.rfid.type.MaskTargetType;
import com.obsanor.lib.rfid.type.MemoryBank;
import com.obsanor.lib.rfid.type.ResultCode;
import com.obsanor.lib.rfid.type.SelectFlag;
import com.obsanor.lib.rfid.type.SessionFlag;
import com.obsanor.lib.rfid.type.SessionType;
import com.obsanor.lib.rfid.type.TagDataType;
import com.obsanor.lib.util.BitConvert;
import com.obsanor.lib.util.SysUtil;
import com.obsanor.lib.util.Version;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Apart from mDataType, the class keeps no device state of its own. The getters go to mProtocol on
 * every call rather than caching, so two calls in a row can return different values if the device
 * changed in between. The same letter can mean different things depending on the protocol method
 * used: 'f' is the session flag under getParameter but inventory under commandAsync.
 */
public class ModuleRfBlaster {

	private final static String TAG = "ModuleRfBlaster";

	/**
	 * Created in the constructor and never replaced. All traffic goes through it, and so do the
	 * protocol-side flags this class changes: RSSI mode, tag data type, use-control, charset and
	 * the barcode key action field.
	 */
	final private ProtocolRfBlaster mProtocol;
	/**
	 * Holds the tag data type the device last accepted through setTagDataType. It starts as ASCII,
	 * and getTagDataType does not update it, so it reflects only what this class has set.
	 */
	private TagDataType mDataType;

	/**
	 * Bit offset removed when an EPC mask is sent and added back when one is read. Callers
	 * therefore see offsets 16 higher than the device stores: 32 goes out as 16, and a stored 16
	 * comes back as 32.
	 */
	private static final int MIN_OFFSET = 16;
	private static final int BARCODE_REVISION_LENGTH = 25;

	/**
	 * The nonzero flags are 1, 2 and 4, so each sits in its own bit. BARCODE_POWER | BARCODE_AIM
	 * is 3, and any one flag can be tested with & against a combined value.
	 */
	public static final int BARCODE_NONE = 0;
	public static final int BARCODE_POWER = 1;
	public static final int BARCODE_AIM = 2;
	public static final int BAROCDE_TRIGGER = 4;

	/**
	 * Used in two ways. For masks it is bits per hex character, so a 4-character mask is 16 bits.
	 * For write data it is hex characters per word, so 8 characters form two word-sized chunks.
	 */
	private static int NIBBLE_UNIT = 4;

	/**
	 * Device and listener go straight to the new protocol object. This constructor sends no
	 * command itself, and the data type starts as ASCII without asking the device.
	 */
	public ModuleRfBlaster(Device device, ProtocolRfidEventListener listener) {
		mProtocol = new ProtocolRfBlaster(device, listener);
		mDataType = TagDataType.ASCII;
	}

	/**
	 * Sends nothing to the device. The flag is stored directly in the protocol object's field for
	 * its own later use, which is separate from the device-side setting handled by setKeyAction.
	 */
	public void barcodeKeyActionSetting(boolean flag) {
		mProtocol.mBarcodeKeyAction = flag;
	}

	/**
	 * The log line is written only after the protocol's start call returns, so an exception thrown
	 * by start skips it.
	 */
	public void startModule() {
		mProtocol.start();
		ATLog.i(TAG, "INFO. startModule()");
	}

	/**
	 * This mirrors startModule: the protocol stops first, then the log line is written.
	 */
	public void stopModule() {
		mProtocol.stop();
		ATLog.i(TAG, "INFO. stopModule()");
	}

	/**
	 * Reads parameter 'b'. The reply bytes become an integer through BitConvert.getInteger, and
	 * that integer becomes a BuzzerState through valueOf. Any exception thrown by either
	 * conversion is reported as InvalidResponse, with the raw bytes dumped to the log.
	 */
	public BuzzerState getBuzzer() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'b');
		// A non-NoError code from the transport or device is passed on as is, so callers can tell
		// a device refusal apart from a reply that arrived but could not be decoded.
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getBuzzer() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final BuzzerState value = BuzzerState.valueOf(BitConvert.getInteger(result.getData()));
			ATLog.i(TAG, "INFO. getBuzzer() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getBuzzer() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Encodes value.getCode() and sends it under 'b'. A null value throws inside the try and
	 * becomes InvalidParameter before anything is sent. A device refusal is rethrown with the
	 * device's own code.
	 */
	public void setBuzzer(BuzzerState value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value.getCode());
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setBuzzer(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'b', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setBuzzer(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setBuzzer(%s)", value);
	}

	/**
	 * Reads 'c' and decodes the reply with BitConvert.getBoolean. Whatever that conversion rejects
	 * ends up as InvalidResponse.
	 */
	public boolean getContinuousMode() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'c');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getContinuousMode() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final boolean value = BitConvert.getBoolean(result.getData());
			ATLog.i(TAG, "INFO. getContinuousMode() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getContinuousMode() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * The boolean is encoded by BitConvert and sent under 'c'. The same letter is used to read it
	 * back in getContinuousMode.
	 */
	public void setContinuousMode(boolean value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setContinuousMode(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'c', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setContinuousMode(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setContinuousMode(%s)", value);
	}

	/**
	 * Reads 'l' as an integer. The value is returned without any range check on this side.
	 */
	public int getLimitTagCount() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'l');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getLimitTagCount() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getLimitTagCount() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getLimitTagCount() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * No bounds are checked here. The only validation is the ResultCode the device returns for
	 * 'l'.
	 */
	public void setLimitTagCount(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setLimitTagCount(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'l', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setLimitTagCount(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setLimitTagCount(%d)", value);
	}

	/**
	 * Reads 'v' and returns the reply bytes as text via BitConvert.getString, with no trimming or
	 * parsing.
	 */
	public String getFirmwareVersion() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'v');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getFirmwareVersion() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String value = BitConvert.getString(result.getData());
			ATLog.i(TAG, "INFO. getFirmwareVersion() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getFirmwareVersion() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Unlike the parameter getters, this goes through debugSync with code 'g' and a fixed text
	 * argument. If that argument cannot be encoded, the method returns an empty string instead of
	 * throwing. A device error or an undecodable reply still throws.
	 */
	public String getBleVersion() throws ATRfidReaderException {
		final byte[] param;
		try {
			param = BitConvert.getBytes("etIlogicF");
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getBleVersion() - Invalid parameter");
			return "";
		}

		final ResultDataValue result = mProtocol.debugSync((byte) 'g', param);
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getBleVersion() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String value = BitConvert.getString(result.getData());
			ATLog.i(TAG, "INFO. getBleVersion() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getBleVersion() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Reads 'p' as a plain integer. No unit conversion or scaling is applied.
	 */
	public int getPowerGain() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'p');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getPowerGain() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getPowerGain() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getPowerGain() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Nothing here clamps the value. getPowerGainRange reports the bounds the device gives, and
	 * the device's ResultCode for 'p' decides acceptance.
	 */
	public void setPowerGain(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setPowerGain(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'p', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setPowerGain(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);

		}

		ATLog.i(TAG, "INFO. setPowerGain(%d)", value);
	}

	/**
	 * The reply is text in the form "min,max". Each field is trimmed before parsing, so "50, 300"
	 * gives 50 and 300. A single field throws ArrayIndexOutOfBoundsException and a non-number
	 * throws NumberFormatException, and both become InvalidResponse. Fields after the second are
	 * ignored.
	 */
	public MinMaxValue getPowerGainRange() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'a');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getPowerGainRange() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String[] items = BitConvert.getString(result.getData()).split(",");
			final int minimumValue = Integer.parseInt(items[0].trim());
			final int maximumValue = Integer.parseInt(items[1].trim());

			final MinMaxValue value = new MinMaxValue(minimumValue, maximumValue);
			ATLog.i(TAG, "INFO. getPowerGainRange() - [%s]", value.toString());
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getPowerGainRange() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Reads 'i' as an integer in whatever unit the device uses. This layer does no scaling.
	 */
	public int getOperationTime() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'i');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getOperationTime() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getOperationTime() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getOperationTime() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'i'. Pairs with getOperationTime, using the same integer encoding through
	 * BitConvert.getBytes.
	 */
	public void setOperationTime(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setOperationTime(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'i', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setOperationTime(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setOperationTime(%d)", value);
	}

	/**
	 * The code '2' is an ASCII digit, not the number 2. The byte cast sends the character code.
	 */
	public int getInventoryTime() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) '2');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getInventoryTime() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getInventoryTime() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes parameter '2'. Any int is passed through to the device unvalidated.
	 */
	public void setInventoryTime(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setInventoryTime(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) '2', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setInventoryTime(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setInventoryTime(%d)", value);
	}

	/**
	 * Reads parameter '0', again the ASCII character rather than the value zero.
	 */
	public int getIdleTime() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) '0');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getIdleTime() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getIdleTime() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getIdleTime() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes '0'. Refusal comes back as the device's ResultCode inside the thrown exception.
	 */
	public void setIdleTime(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setIdleTime(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) '0', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setIdleTime(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setIdleTime(%d)", value);
	}

	/**
	 * Reads parameter '1' as an integer, using the same pattern as the other timing getters.
	 */
	public int getSameTagReportTime() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) '1');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getSameTagReportTime() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getSameTagReportTime() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getSameTagReportTime() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes '1'. There is no local check against the other timing parameters.
	 */
	public void setSameTagReportTime(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setSameTagReportTime(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) '1', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setSameTagReportTime(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setSameTagReportTime(%d)", value);
	}

	/**
	 * Reads 't' as an integer. The reply is returned directly after the NoError check.
	 */
	public int getAutoOffTime() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 't');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getAutoOffTime() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getAutoOffTime() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getAutoOffTime() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 't'. An encoding failure is reported as InvalidParameter without contacting the
	 * device.
	 */
	public void setAutoOffTime(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setAutoOffTime(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 't', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setAutoOffTime(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setAutoOffTime(%d)", value);
	}

	/**
	 * Reads 'w' as text. Unlike the other string getters, neither the success log nor the failure
	 * log contains the value or the raw reply bytes.
	 */
	public String getAccessPassword() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'w');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getAccessPassword() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String value = BitConvert.getString(result.getData());
			ATLog.i(TAG, "INFO. getAccessPassword()");
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getAccessPassword() - Invalid response");
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * The password and its bytes are left out of every log line here as well, including the
	 * failure paths.
	 */
	public void setAccessPassword(String value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setAccessPassword() - Invalid parameter");
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'w', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setAccessPassword() - Failed to response [%s]", result);
			throw new ATRfidReaderException(result);
		}
		ATLog.i(TAG, "INFO. setAccessPassword()");
	}

	/**
	 * Reads 's' and maps the integer through SessionType.valueOf. Any exception from that mapping
	 * becomes InvalidResponse.
	 */
	public SessionType getInventorySession() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 's');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getInventorySession() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final SessionType value = SessionType.valueOf(BitConvert.getInteger(result.getData()));
			ATLog.i(TAG, "INFO. getInventorySession() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getInventorySession() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Sends value.getValue(), while the buzzer and tag data type setters send getCode(). Which
	 * accessor is used depends on the enum. A null value becomes InvalidParameter.
	 */
	public void setInventorySession(SessionType value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value.getValue());
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setInventorySession(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 's', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setInventorySession(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setInventorySession(%s)", value);
	}

	/**
	 * Reads 'f' as a SessionFlag. Under commandAsync the same letter starts inventory, so the
	 * protocol method used is what keeps the two apart.
	 */
	public SessionFlag getSessionFlag() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'f');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getSessionFlag() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final SessionFlag value = SessionFlag.valueOf(BitConvert.getInteger(result.getData()));

			ATLog.i(TAG, "INFO. getSessionFlag() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getSessionFlag() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'f' with the flag's getValue(), following the same pattern as setInventorySession.
	 */
	public void setSessionFlag(SessionFlag value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value.getValue());
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setSessionFlag(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'f', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setSessionFlag(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setSessionFlag(%s)", value);
	}

	/**
	 * This is an indexed getter: the index goes out as request data and the reply must be text
	 * "index,value". Exactly two fields are required, and the first must equal the index that was
	 * asked for. A reply of "2,1" to a request for index 1 is therefore rejected. The throws
	 * inside the try are caught below and replaced by a fresh InvalidResponse, so the caller sees
	 * the same result.
	 */
	public MaskTargetType getMaskTarget(int index) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(index);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaskTarget(%d) - Invalid parameter", index);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'T', data);
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getMaskTarget(%d) - Failed to response [%s]", index, result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String[] params = BitConvert.getString(result.getData()).split(",");
			if (params.length != 2) {
				ATLog.e(TAG, "ERROR. getMaskTarget(d) - Invalid response count [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			if (Integer.parseInt(params[0]) != index) {
				ATLog.e(TAG, "ERROR. getMaskTarget(d) - Invalid response index [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			final MaskTargetType value = MaskTargetType.valueOf(Integer.parseInt(params[1]));
			ATLog.i(TAG, "INFO. getMaskTarget(%d) - [%s]", index, value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaskTarget(%d) - Invalid response [%s]", index, Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Sends "index,value" as text. Locale.US keeps the digits ASCII whatever the default locale
	 * is. Index 1 with a target value of 2 sends "1,2".
	 */
	public void setMaskTarget(int index, MaskTargetType value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%d,%d", index, value.getValue()));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setMaskTarget(%d, %s) - Invalid parameter", index, value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'T', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setMaskTarget(%d, %s) - Failed to response [%s]", index, value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setMaskTarget(%d, %s)", index, value);
	}

	/**
	 * Follows the getMaskTarget pattern under 'A'. It checks for two fields and a matching index,
	 * then maps the second field through MaskActionType.valueOf.
	 */
	public MaskActionType getMaskAction(int index) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(index);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaskAction(%d) - Invalid parameter", index);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'A', data);
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getMaskAction(%d) - Failed to response [%s]", index, result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String[] params = BitConvert.getString(result.getData()).split(",");
			if (params.length != 2) {
				ATLog.e(TAG, "ERROR. getMaskAction(%d) - Invalid response count [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			if (Integer.parseInt(params[0]) != index) {
				ATLog.e(TAG, "ERROR. getMaskAction(%d) - Invalid response index [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			final MaskActionType value = MaskActionType.valueOf(Integer.parseInt(params[1]));
			ATLog.i(TAG, "INFO. getMaskAction(%d) - [%s]", index, value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaskAction(%d) - Invalid response [%s]", index, Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Formats "index,value" with the action's getValue() and sends it under 'A'. A null action
	 * becomes InvalidParameter.
	 */
	public void setMaskAction(int index, MaskActionType value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%d,%d", index, value.getValue()));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setMaskAction(%d, %s) - Invalid parameter", index, value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'A', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setMaskAction(%d, %s) - Failed to response [%s]", index, value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setMaskAction(%d, %s)", index, value);
	}

	/**
	 * Follows the same indexed pattern under 'B'. The second field is mapped to a MemoryBank.
	 */
	public MemoryBank getMaskBank(int index) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(index);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaskBank(%d) - Invalid parameter", index);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'B', data);
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getMaskBank(%d) - Failed to response [%s]", index, result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String[] params = BitConvert.getString(result.getData()).split(",");
			if (params.length != 2) {
				ATLog.e(TAG, "ERROR. getMaskBank(%d) - Invalid response count [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			if (Integer.parseInt(params[0]) != index) {
				ATLog.e(TAG, "ERROR. getMaskBank(%d) - Invalid response index [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			final MemoryBank value = MemoryBank.valueOf(Integer.parseInt(params[1]));
			ATLog.i(TAG, "INFO. getMaskBank(%d) - [%s]", index, value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaskBank(%d) - Invalid response [%s]", index, Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Sends "index,bank" with the bank's getValue() under 'B'.
	 */
	public void setMaskBank(int index, MemoryBank value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%d,%d", index, value.getValue()));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setMaskBank(%d, %s) - Invalid parameter", index, value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'B', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setMaskBank(%d, %s) - Failed to response [%s]", index, value, result);
			throw new ATRfidReaderException(result);
		}
		ATLog.i(TAG, "INFO. setMaskBank(%d, %s)", index, value);
	}

	/**
	 * Follows the same indexed pattern under 'O'. The second field is returned as a plain int,
	 * with no MIN_OFFSET adjustment, unlike getEpcMask.
	 */
	public int getMaskOffset(int index) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(index);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaskOffset(%d) - Invalid parameter", index);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'O', data);
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getMaskOffset(%d) - Failed to response [%s]", index, result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String[] params = BitConvert.getString(result.getData()).split(",");
			if (params.length != 2) {
				ATLog.e(TAG, "ERROR. getMaskOffset(%d) - Invalid response count [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			if (Integer.parseInt(params[0]) != index) {
				ATLog.e(TAG, "ERROR. getMaskOffset(%d) - Invalid response index [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			final int value = Integer.parseInt(params[1]);
			ATLog.i(TAG, "INFO. getMaskOffset(%d) - [%d]", index, value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaskOffset(%d) - Invalid response [%s]", index, Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Sends the offset unchanged as "index,offset". Unlike addEpcMask, MIN_OFFSET is not
	 * subtracted here.
	 */
	public void setMaskOffset(int index, int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%d,%d", index, value));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setMaskOffset(%d, %d) - Invalid parameter", index, value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'O', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setMaskOffset(%d, %d) - Failed to response [%s]", index, value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setMaskOffset(%d, %d)", index, value);
	}

	/**
	 * The reply is "index,mask" with an optional third field holding the bit length. At least two
	 * fields are required and the first must match the requested index. Any parse failure,
	 * including a non-numeric length, becomes InvalidResponse.
	 */
	public StringIntegerValue getMask(int index) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(index);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMask(%d) - Invalid parameter", index);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'M', data);
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getMask(%d) - Failed to response [%s]", index, result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		// Declared outside the try so the result object can be built after parsing. The try either
		// assigns both or throws.
		String mask;
		int length;

		try {
			final String[] params = BitConvert.getString(result.getData()).split(",");
			if (params.length < 2) {
				ATLog.e(TAG, "ERROR. getMask(%d) - Invalid response count [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			if (Integer.parseInt(params[0]) != index) {
				ATLog.e(TAG, "ERROR. getMask(%d) - Invalid response index [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			mask = params.length >= 2 ? params[1] : "";
			// Without an explicit length, the length is four bits per mask character. "0,3000"
			// gives mask "3000" with length 16, while "0,30,6" keeps the explicit 6.
			length = params.length >= 3 ? Integer.parseInt(params[2]) : mask.length() * NIBBLE_UNIT;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMask(%d) - Invalid response [%s]", index, Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}

		ATLog.i(TAG, "INFO. getMask(%d) - [[%s], %d]", index, mask, length);
		return new StringIntegerValue(mask, length);
	}

	/**
	 * Passes length 0, which the three-argument form treats as a request to derive the length from
	 * the mask text.
	 */
	public void setMask(int index, String value) throws ATRfidReaderException {
		setMask(index, value, 0);
	}

	/**
	 * Sends "index,mask,length". A length of 0 is replaced by four bits per character, so
	 * setMask(2, "E200", 0) sends "2,E200,16". A nonzero length is sent unchanged, which allows a
	 * bit count that does not fill the last character. The log lines show the length argument as
	 * passed, so 0 rather than the derived value.
	 */
	public void setMask(int index, String value, int length) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%d,%s,%d", index, value, length != 0 ? length : value.length() * NIBBLE_UNIT));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setMask(%d, [%s], %d) - Invalid parameter", index, value, length);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'M', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setMask(%d, [%s], %d) - Failed to response [%s]", index, value, length, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setMask(%d, [%s], %d)", index, value, length);
	}

	/**
	 * Follows the same indexed pattern under 'E'. Any second field other than the exact text "0"
	 * counts as enabled, so "1", "2" and " 0" with a leading space all give true.
	 */
	public boolean getMaskUsed(int index) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(index);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaskUsed(%d) - Invalid parameter", index);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'E', data);
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getMaskUsed(%d) - Failed to response [%s]", index, result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String[] params = BitConvert.getString(result.getData()).split(",");
			if (params.length != 2) {
				ATLog.e(TAG, "ERROR. getMaskUsed(%d) - Invalid response count [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			if (Integer.parseInt(params[0]) != index) {
				ATLog.e(TAG, "ERROR. getMaskUsed(%d) - Invalid response index [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			final boolean value = !params[1].equals("0");
			ATLog.i(TAG, "INFO. getMaskUsed(%d) - [%s]", index, value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaskUsed(%d) - Invalid response [%s]", index, Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * The boolean goes out as the digit 1 or 0, so index 3 enabled sends "3,1". This is the form
	 * getMaskUsed reads back.
	 */
	public void setMaskUsed(int index, boolean value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%d,%d", index, value ? 1 : 0));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setMaskUsed(%d, %s) - Invalid parameter", index, value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'E', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setMaskUsed(%d, %s) - Failed to response [%s]", index, value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setMaskUsed(%d, %s)", index, value);
	}

	/**
	 * Reads 'U' and maps the integer through SelectFlag.valueOf. Decoding errors become
	 * InvalidResponse.
	 */
	public SelectFlag getUseSelectionMask() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'U');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getUseSelectionMask() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final SelectFlag value = SelectFlag.valueOf(BitConvert.getInteger(result.getData()));
			ATLog.i(TAG, "INFO. getUseSelectionMask() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getUseSelectionMask() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'U' with the flag's getValue(). A null flag becomes InvalidParameter before any
	 * traffic.
	 */
	public void setUseSelectionMask(SelectFlag value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value.getValue());
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setUseSelectionMask(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'U', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setUseSelectionMask(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setUseSelectionMask(%s)", value);
	}

	/**
	 * Reads the device-side 'k' setting. This is separate from barcodeKeyActionSetting, which only
	 * sets a field on the protocol object.
	 */
	public boolean getKeyAction() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'k');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getKeyAction() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final boolean value = BitConvert.getBoolean(result.getData());
			ATLog.i(TAG, "INFO. getKeyAction() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getKeyAction() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'k' as an encoded boolean. It does not touch the protocol's local key action field.
	 */
	public void setKeyAction(boolean value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setKeyAction(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'k', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setKeyAction(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setKeyAction(%s)", value);
	}

	/**
	 * Read-only: 'e' is decoded as an integer and returned unchanged. There is no matching setter.
	 */
	public int getBatteryStatus() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'e');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getBatteryStatus() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getBatteryStatus() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getBatteryStatus() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * The reply must be a 14-digit string: a four-digit year, then two digits each for month, day,
	 * 24-hour hour, minute and second. The formatter uses the default locale and time zone, so the
	 * digits are read as local wall-clock time. Being local to the call, the formatter is not
	 * shared between threads, which matters because SimpleDateFormat is not thread-safe.
	 * parse(String) ignores trailing characters after a valid prefix.
	 */
	public Date getTime() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'r');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getBugetTimezzer() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		final Date value;
		try {
			value = formatter.parse(BitConvert.getString(result.getData()));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getTime() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}

		// Android's DateFormat is used only for the readable log form. The returned Date is the
		// parsed value.
		ATLog.i(TAG, "INFO. getTime() - [%s]", DateFormat.format("yyyy-MM-dd HH:mm:ss", value).toString());
		return value;
	}

	/**
	 * Formats the date with Android's DateFormat in the same 14-digit pattern getTime parses, in
	 * the default time zone. A set followed by a get returns the same wall-clock time to the
	 * second, and milliseconds are dropped.
	 */
	public void setTime(Date value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(DateFormat.format("yyyyMMddHHmmss", value).toString());
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setTime(%s) - Invalid parameter", DateFormat.format("yyyy-MM-dd HH:mm:ss", value).toString());
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'r', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setTime(%s) - Failed to response [%s]", DateFormat.format("yyyy-MM-dd HH:mm:ss", value).toString(), result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setTime(%s)", DateFormat.format("yyyy-MM-dd HH:mm:ss", value).toString());
	}

	/**
	 * Reads 'S' as text and returns it without trimming.
	 */
	public String getSerialNumber() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'S');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getSerialNumber() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String value = BitConvert.getString(result.getData());
			ATLog.i(TAG, "INFO. getSerialNumber() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getSerialNumber() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * The string is encoded by BitConvert and sent under 'S'. Unlike the password, the value
	 * appears in the log lines.
	 */
	public void setSerialNumber(String value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setSerialNumber([%s]) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'S', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setSerialNumber([%s]) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setSerialNumber([%s])", value);
	}

	/**
	 * Reads 'I' as a boolean. The same encoding is used by the other on/off parameters in this
	 * class.
	 */
	public boolean getStoredMode() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'I');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getStoredMode() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final boolean value = BitConvert.getBoolean(result.getData());
			ATLog.i(TAG, "INFO. getStoredMode() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getStoredMode() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'I'. The device's ResultCode is the only acknowledgement.
	 */
	public void setStoredMode(boolean value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setStoredMode(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'I', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setStoredMode(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setStoredMode(%s)", value);
	}

	/**
	 * Read-only count under 'C', decoded as an integer.
	 */
	public int getStoredTagCount() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'C');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getStoredTagCount() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getStoredTagCount() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getStoredTagCount() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Reads 'm' as a boolean. The blank lines around the log call have no effect on behavior.
	 */
	public boolean getReportMode() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'm');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getReportMode() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final boolean value = BitConvert.getBoolean(result.getData());

			ATLog.i(TAG, "INFO. getReportMode() - [%s]", value);

			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getReportMode() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'm' as an encoded boolean.
	 */
	public void setReportMode(boolean value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setReportMode(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'm', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setReportMode(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setReportMode(%s)", value);
	}

	/**
	 * Reads 'G' and maps the integer through AlgorithmType.valueOf. Decoding errors become
	 * InvalidResponse.
	 */
	public AlgorithmType getAlgorithm() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'G');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getAlgorithm() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final AlgorithmType value = AlgorithmType.valueOf(BitConvert.getInteger(result.getData()));
			ATLog.i(TAG, "INFO. getAlgorithm() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getAlgorithm() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'G' with the algorithm's getValue().
	 */
	public void setAlgorithm(AlgorithmType value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value.getValue());
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setAlgorithm(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'G', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setAlgorithm(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setAlgorithm(%s)", value);
	}

	/**
	 * Reads 'N' as an integer. Nothing here relates it to the 'X' value read by getMaxQ.
	 */
	public int getMinQ() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'N');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getMinQ() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getMinQ() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMinQ() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'N'. No check is made that it stays at or below the value stored under 'X'.
	 */
	public void setMinQ(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setMinQ(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'N', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setMinQ(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setMinQ(%d)", value);
	}

	/**
	 * Reads 'X' as an integer, using the same pattern as getMinQ.
	 */
	public int getMaxQ() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'X');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getMaxQ() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getMaxQ() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getMaxQ() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'X'. Consistency with 'N' is left to the device.
	 */
	public void setMaxQ(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setMaxQ(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'X', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setMaxQ(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setMaxQ(%d)", value);
	}

	/**
	 * Reads 'j' and returns the raw text. No parsing is done on this side.
	 */
	public String getRegister() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'j');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getRegister() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final String value = BitConvert.getString(result.getData());
			ATLog.i(TAG, "INFO. getRegister() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getRegister() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Sends the caller's string as is under 'j'. Its format is not checked here.
	 */
	public void setRegister(String value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setRegister([%s]) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'j', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setRegister([%s]) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setRegister([%s])", value);
	}

	/**
	 * Clearing and saving the EPC mask list share setParameter code 'd': false clears, true saves.
	 * The same letter under getParameter reads one entry in getEpcMask.
	 */
	public void clearEpcMask() throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(false);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. clearEpcMask() - Invalid parameter");
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'd', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. clearEpcMask() - Failed to response [%s]", result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. clearEpcMask()");
	}

	/**
	 * Same code 'd' as clearEpcMask, but with true, so the outcome depends only on the encoded
	 * boolean.
	 */
	public void saveEpcMask() throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(true);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. saveEpcMask() - Invalid parameter");
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'd', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. saveEpcMask() - Failed to response [%s]", result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. saveEpcMask()");
	}

	/**
	 * Reads 'D' as an integer. Under setParameter the same letter adds an entry in addEpcMask.
	 */
	public int getEpcMaskCount() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'D');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getEpcMaskCount() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getEpcMaskCount() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getEpcMaskCount() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'u' as an encoded boolean. getEpcMaskMatchMode reads the same code back.
	 */
	public void setEpcMaskMatchMode(boolean value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setEpcMaskMatchMode(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'u', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setBuzzsetEpcMaskMatchModeer(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setEpcMaskMatchMode(%s)", value);
	}

	/**
	 * Reads 'u' as a boolean, matching the encoding used by setEpcMaskMatchMode.
	 */
	public boolean getEpcMaskMatchMode() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'u');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getEpcMaskMatchMode() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final boolean value = BitConvert.getBoolean(result.getData());
			ATLog.i(TAG, "INFO. getEpcMaskMatchMode() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getEpcMaskMatchMode() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Sends "offset,length,mask" with MIN_OFFSET taken off the offset. Offset 32, length 24 and
	 * mask "A1B2C3" go out as "16,24,A1B2C3". Offsets of 16 or less are sent as 0. The length is
	 * passed through unchanged and is not derived from the mask.
	 */
	public void addEpcMask(SelectMaskEpcParam param) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%d,%d,%s", param.getOffset() > MIN_OFFSET ? param.getOffset() - MIN_OFFSET : 0, param.getLength(), param.getMask()));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. addEpcMask(%s) - Invalid parameter", param.toString());
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'D', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. addEpcMask(%s) - Failed to response [%s]", param.toString(), result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. addEpcMask(%s)", param.toString());
	}

	/**
	 * The reply is "offset,length,mask". A leading comma, if present, is removed first, so
	 * ",16,24,A1B2C3" and "16,24,A1B2C3" parse the same way. Exactly three fields are required,
	 * and MIN_OFFSET is added back, giving offset 32 for that example. An empty reply makes
	 * charAt(0) throw, which also ends as InvalidResponse.
	 */
	public SelectMaskEpcParam getEpcMask(int index) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(index);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getEpcMask(%d) - Invalid parameter", index);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'd', data);
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getEpcMask(%d) - Failed to response [%s]", index, result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			String param = BitConvert.getString(result.getData());

			if (param.charAt(0) == ',') {
				param = param.substring(1);
			}

			final String[] items = param.split(",");
			if (items.length != 3) {
				ATLog.e(TAG, "ERROR. getEpcMask(%d) - Invalid response count [%s]", index, Dump.dump(result.getData()));
				throw new ATRfidReaderException(ResultCode.InvalidResponse);
			}

			final SelectMaskEpcParam value = new SelectMaskEpcParam(MIN_OFFSET + Integer.parseInt(items[0]), Integer.parseInt(items[1]), items[2]);
			ATLog.i(TAG, "INFO. getEpcMask(%d) - [%s]", index, value.toString());
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getEpcMask(%d) - Invalid response [%s]", index, Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Besides returning the flag, this pushes it into the protocol through setRssiMode. The
	 * protocol's own RSSI flag then matches the device after every successful read. A failed read
	 * leaves the protocol flag untouched.
	 */
	public boolean getReportRSSI() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) '8');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getReportRSSI() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final boolean value = BitConvert.getBoolean(result.getData());

			mProtocol.setRssiMode(value);
			ATLog.i(TAG, "INFO. getReportRSSI() - [%s]", value);

			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getReportRSSI() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * The protocol flag changes only after the device accepts the new setting. On any failure both
	 * sides keep their previous value.
	 */
	public void setReportRSSI(boolean value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setReportRSSI(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) '8', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setReportRSSI(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		mProtocol.setRssiMode(value);
		ATLog.i(TAG, "INFO. setReportRSSI(%s)", value);
	}

	/**
	 * The reply is hex text parsed in base 16, so "1F" gives 31. The log pads to at least four hex
	 * digits, while the return value is the plain number.
	 */
	public long getLBT() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'L');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getLBT() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final long value = BitConvert.getLong(result.getData(), 16);
			ATLog.i(TAG, "INFO. getLBT() - [0x%04X]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getLBT() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Sent as uppercase hex without prefix or padding, so 31 goes out as "1F", the form getLBT
	 * parses back. A negative long formats as its 16-digit two's-complement hex.
	 */
	public void setLBT(long value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%X", value));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setLBT(0x%04X) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'L', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setLBT(0x%04X) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setLBT(0x%04X)", value);
	}

	/**
	 * Reads '9' as base-16 text. There is no matching setter.
	 */
	public long getLBTMask() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) '9');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getLBTMask() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final long value = BitConvert.getLong(result.getData(), 16);
			ATLog.i(TAG, "INFO. getLBTMask() - [0x%04X]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getLBTMask() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * The index is sent as request data, and the reply is parsed as hex: "3E8" gives 1000. Both
	 * failure paths throw with their own code.
	 */
	public int getLBTFrequency(int index) throws ATRfidReaderException {
		final byte[] param;
		try {
			param = BitConvert.getBytes(index);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getLBTFrequency(%d) - Invalid parameter", index);

			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'F', param);
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getLBTFrequency(%d) - Failed to response [%s]", index, result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData(), 16);
			ATLog.i(TAG, "INFO. getLBTFrequency(%d) - [%s]", index, value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getLBTFrequency(%d) - Invalid response [%s]", index, Dump.dump(result.getData()));

			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Reads 'R' as a decimal integer. Compare getBarcodeState, which parses its reply as hex.
	 */
	public int getBarcodePowerState() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'R');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getBarcodePowerState() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getBarcodePowerState() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getBarcodePowerState() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'R' as an integer. No local check limits which values are accepted.
	 */
	public void setBarcodePowerState(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setBarcodePowerState(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'R', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setBarcodePowerState(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setBarcodePowerState(%s)", value);
	}

	/**
	 * The firmware gate runs before any traffic and throws NotSupportFirmware without logging. The
	 * reply is parsed as hex, so "A" gives 10.
	 */
	public int getBarcodeState() throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_2)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'x');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getBarcodeState() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData(), 16);
			ATLog.i(TAG, "INFO. getBarcodeState() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getBarcodeState() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Code 'o' is also read by getBarcodeMode, which uses a lower firmware gate and decodes a
	 * boolean. Here the same reply is decoded as an integer.
	 */
	public int getOperationMode() throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_13)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'o');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getOperationMode() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getOperationMode() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getOperationMode() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * This checks the same firmware gate as getOperationMode, then writes 'o' as an integer.
	 * setBarcodeMode writes the same code as a boolean.
	 */
	public void setOperationMode(int value) throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_13)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setOperationMode(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'o', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setOperationMode(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setOperationMode(%d)", value);
	}

	/**
	 * Gated on the same firmware level as operation mode. It reads '3' as a decimal integer.
	 */
	public int getActionTIDReadLength() throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_13)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) '3');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getActionTIDReadLength() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getActionTIDReadLength() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getActionTIDReadLength() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * The gate is checked before encoding, so older firmware fails with NotSupportFirmware even
	 * for a valid value.
	 */
	public void setActionTIDReadLength(int value) throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_13)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setActionTIDReadLength(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) '3', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setActionTIDReadLength(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setActionTIDReadLength(%d)", value);
	}

	/**
	 * Reads '4' as an integer. No firmware check is made, unlike the neighbouring operation-mode
	 * calls.
	 */
	public int getCurrentLinkProfile() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) '4');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getCurrentLinkProfile() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getCurrentLinkProfile() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getCurrentLinkProfile() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes '4'. The profile number is not validated here.
	 */
	public void setCurrentLinkProfile(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setCurrentLinkProfile(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) '4', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setCurrentLinkProfile(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setCurrentLinkProfile(%d)", value);
	}

	/**
	 * Reads '5' as an integer, using the same pattern as the current link profile.
	 */
	public int getDefaultLinkProfile() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) '5');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getDefaultLinkProfile() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final int value = BitConvert.getInteger(result.getData());
			ATLog.i(TAG, "INFO. getDefaultLinkProfile() - [%d]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getDefaultLinkProfile() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes '5'. It is separate from '4', so changing one does not change the other on this side.
	 */
	public void setDefaultLinkProfile(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setDefaultLinkProfile(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) '5', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setDefaultLinkProfile(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setDefaultLinkProfile(%d)", value);
	}

	/**
	 * Write-only: no getter for '6' appears in this class.
	 */
	public void setCarrierWaveDelay(int value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setCarrierWaveDelay(%d) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) '6', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setCarrierWaveDelay(%d) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setCarrierWaveDelay(%d)", value);
	}

	/**
	 * Shares code 'o' with getOperationMode but decodes the reply as a boolean, with a lower
	 * firmware gate.
	 */
	public boolean getBarcodeMode() throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_2)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'o');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getBarcodeMode() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final boolean value = BitConvert.getBoolean(result.getData());
			ATLog.i(TAG, "INFO. getBarcodeMode() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getBarcodeMode() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'o' as a boolean after the same lower firmware check.
	 */
	public void setBarcodeMode(boolean value) throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_2)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setBarcodeMode(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'o', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setBarcodeMode(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setBarcodeMode(%s)", value);
	}

	/**
	 * Reads 'h' as a boolean. Under commandAsync the same letter triggers hardReset.
	 */
	public boolean getRemoteMode() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) 'h');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getRemoteMode() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final boolean value = BitConvert.getBoolean(result.getData());
			ATLog.i(TAG, "INFO. getRemoteMode() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getRemoteMode() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Writes 'h' as an encoded boolean.
	 */
	public void setRemoteMode(boolean value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setRemoteMode(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) 'h', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setRemoteMode(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setRemoteMode(%s)", value);
	}

	/**
	 * Reads '#' and maps it through TagDataType.valueOf. Neither the protocol's data type nor
	 * mDataType is updated by this read.
	 */
	public TagDataType getTagDataType() throws ATRfidReaderException {
		final ResultDataValue result = mProtocol.getParameter((byte) '#');
		if (result.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. getTagDataType() - Failed to response [%s]", result.getResultCode());
			throw new ATRfidReaderException(result.getResultCode());
		}

		try {
			final TagDataType value = TagDataType.valueOf(BitConvert.getInteger(result.getData()));
			ATLog.i(TAG, "INFO. getTagDataType() - [%s]", value);
			return value;
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getTagDataType() - Invalid response [%s]", Dump.dump(result.getData()));
			throw new ATRfidReaderException(ResultCode.InvalidResponse);
		}
	}

	/**
	 * Sends value.getCode() under '#'. Only after the device accepts does it update both the
	 * protocol's data type and mDataType. On failure both stay at the value the device last
	 * accepted.
	 */
	public void setTagDataType(TagDataType value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value.getCode());
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setTagDataType(%s) - Invalid parameter", value);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		final ResultCode result = mProtocol.setParameter((byte) '#', data);
		if (result != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. setTagDataType(%s) - Failed to response [%s]", value, result);
			throw new ATRfidReaderException(result);
		}
		mProtocol.setTagDataType(value);
		mDataType = value;
		ATLog.i(TAG, "INFO. setTagDataType(%s)", value);
	}

	/**
	 * The protocol's use-control flag is set before command 'f' is issued, so it is in place when
	 * the command goes out. The result is whatever commandAsync reports. No reply data is awaited
	 * here.
	 */
	public ResultCode inventory() {
		mProtocol.setUseControl(true);
		final ResultCode result = mProtocol.commandAsync((byte) 'f');

		ATLog.i(TAG, "INFO. inventory()");
		return result;
	}

	/**
	 * Parameters go out as "bank,offset,length": the bank in decimal, the offset and length in
	 * lowercase hex. Offset 10 and length 12 on a bank whose value is 1 give "1,a,c". A null bank
	 * throws inside the try and returns InvalidParameter rather than an exception.
	 */
	public ResultCode readMemory(MemoryBank bank, int offset, int length) {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%d,%x,%x", bank.getValue(), offset, length));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. readMemory(%s, %d, %d) - Invalid parameter", bank, offset, length);
			return ResultCode.InvalidParameter;
		}

		final ResultCode result = mProtocol.commandAsync((byte) 'r', data);

		ATLog.i(TAG, "INFO. readMemory(%s, %d, %d)", bank, offset, length);
		return result;
	}

	/**
	 * Null or empty data is rejected before any formatting.
	 */
	public ResultCode writeMemory(MemoryBank bank, int offset, String value) {
		if (value == null || value.equals("")) {
			ATLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s]) - Invalid parameter", bank, offset, value);
			return ResultCode.InvalidParameter;
		}

		// The word count is the character count divided by four and rounded up. Six characters
		// need two words, giving a count field of "2".
		String param = String.format(Locale.US, "%d,%x,%x", bank.getValue(), offset, (int) Math.ceil((double) value.length() / NIBBLE_UNIT));
		// Left-justifies the data in a field of whole words, then turns spaces into '0'. "ABCDEF"
		// becomes "ABCDEF00". Spaces inside the caller's text are turned into '0' too.
		value = String.format(Locale.US, "%-" + NIBBLE_UNIT * (int) Math.ceil((double) value.length() / NIBBLE_UNIT) + "s", value).replace(" ", "0");

		// Appends one four-character chunk per word, so "ABCDEF00" adds ",ABCD,EF00". The loop
		// bound uses the padded length, which is an exact multiple of four.
		for (int i = 0; i < (int) Math.ceil((double) value.length() / NIBBLE_UNIT); i++) {
			param += "," + value.substring(i * NIBBLE_UNIT, (i + 1) * NIBBLE_UNIT);
		}

		final byte[] data;
		try {
			data = BitConvert.getBytes(param);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. writeMemory(%s, %d, [%s]) - Invalid parameter", bank, offset, value);
			return ResultCode.InvalidParameter;
		}

		final ResultCode result = mProtocol.commandAsync((byte) 'w', data);

		ATLog.i(TAG, "INFO. writeMemory(%s, %d, [%s])", bank, offset, value);
		return result;
	}

	/**
	 * %02X gives at least two uppercase hex digits per field: value 0x2A with mask 3 sends
	 * "2A,03". Values above 0xFF print more digits.
	 */
	public ResultCode lock(int value, int mask) {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%02X,%02X", value, mask));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. lock(0x%04X, 0x%04X) - Invalid parameter", value, mask);
			return ResultCode.InvalidParameter;
		}

		final ResultCode result = mProtocol.commandAsync((byte) 'l', data);

		ATLog.i(TAG, "INFO. lock(%02X, %02X)", value, mask);
		return result;
	}

	/**
	 * Uses the same "value,mask" hex formatting as lock but command 'p'. The difference between
	 * the two is decided by the device.
	 */
	public ResultCode permaLock(int value, int mask) {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%02X,%02X", value, mask));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. permaLock(0x%04X, 0x%04X) - Invalid parameter", value, mask);
			return ResultCode.InvalidParameter;
		}

		final ResultCode result = mProtocol.commandAsync((byte) 'p', data);

		ATLog.i(TAG, "INFO. permaLock(%02X, %02X)", value, mask);
		return result;
	}

	/**
	 * Builds the payload exactly as writeMemory does, with word count, zero padding and
	 * four-character chunks, but sends it under 'W'. An empty string is rejected first.
	 */
	public ResultCode blockWrite(MemoryBank bank, int offset, String value) {
		if (value.equals("")) {
			ATLog.e(TAG, "ERROR. blockWrite(%s, %d, [%s]) - Invalid parameter", bank, offset, value);
			return ResultCode.InvalidParameter;
		}
		String param = String.format(Locale.US, "%d,%x,%x", bank.getValue(), offset, (int) Math.ceil((double) value.length() / NIBBLE_UNIT));

		value = String.format(Locale.US, "%-" + NIBBLE_UNIT * (int) Math.ceil((double) value.length() / NIBBLE_UNIT) + "s", value).replace(" ", "0");

		for (int i = 0; i < (int) Math.ceil((double) value.length() / NIBBLE_UNIT); i++) {
			param += "," + value.substring(i * NIBBLE_UNIT, (i + 1) * NIBBLE_UNIT);
		}

		final byte[] data;
		try {
			data = BitConvert.getBytes(param);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. blockWrite(%s, %d, [%s]) - Invalid parameter", bank, offset, value);
			return ResultCode.InvalidParameter;
		}

		final ResultCode result = mProtocol.commandAsync((byte) 'W', data);

		ATLog.i(TAG, "INFO. blockWrite(%s, %d, [%s])", bank, offset, value);
		return result;
	}

	/**
	 * The payload is formatted like readMemory's, "bank,hexOffset,hexLength", and sent under 'E'.
	 */
	public ResultCode blockErase(MemoryBank bank, int offset, int length) {
		final byte[] data;
		try {
			data = BitConvert.getBytes(String.format(Locale.US, "%d,%x,%x", bank.getValue(), offset, length));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. blockErase(%s) - Invalid parameter", bank, offset, length);
			return ResultCode.InvalidParameter;
		}

		final ResultCode result = mProtocol.commandAsync((byte) 'E', data);

		ATLog.i(TAG, "INFO. blockErase(%s, %d, %d)", bank, offset, length);
		return result;
	}

	/**
	 * Sends the caller's string as the raw parameter for 'k'. The value is left out of both log
	 * lines.
	 */
	public ResultCode kill(String value) {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. kill() - Invalid parameter");
			return ResultCode.InvalidParameter;
		}

		final ResultCode result = mProtocol.commandAsync((byte) 'k', data);

		ATLog.i(TAG, "INFO. kill()");
		return result;
	}

	/**
	 * Fire-and-forget stop using commandAsync. stopSync waits for the running command and uses
	 * commandSync instead.
	 */
	public ResultCode stopOperation() {
		final ResultCode result = mProtocol.commandAsync((byte) 's');

		ATLog.i(TAG, "INFO. stopOperation()");
		return result;
	}

	public ResultCode stopSync() {
		// Wait up to 5 seconds for a running command to finish
		if (mProtocol.getLastCommandType() == CommandType.Operation || mProtocol.getLastCommandType() == CommandType.Debug || mProtocol.getLastCommandType() == CommandType.DebugMode) {
			// Polls every 50 ms and leaves early once the protocol's last command type becomes
			// None. Running out of polls does not prevent the stop below.
			for (int i = 0; i < 100; i++) {
				SysUtil.sleep(50);

				if (mProtocol.getLastCommandType() == CommandType.None) {
					break;
				}
			}
		}

		// The synchronous stop is sent even if no wait happened or the wait timed out. Both
		// branches return the stop's own code.
		final ResultDataValue stopResult = mProtocol.commandSync((byte) 's');

		if (stopResult.getResultCode() != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. stopSync() Failed to stop sync operation - [%s]", stopResult);
			return stopResult.getResultCode();
		}

		ATLog.i(TAG, "INFO. stopSync()");
		return stopResult.getResultCode();
	}

	/**
	 * Like inventory, this sets use-control on the protocol before issuing 'L' asynchronously.
	 */
	public ResultCode loadStoredTag() {
		mProtocol.setUseControl(true);
		final ResultCode result = mProtocol.commandAsync((byte) 'L');

		ATLog.i(TAG, "INFO. loadStoredTag()");
		return result;
	}

	/**
	 * Sent synchronously under 'T'. The INFO log is written whatever the outcome, so check the
	 * returned code.
	 */
	public ResultCode saveStoredTag(String value) {
		final byte[] param;
		try {
			param = BitConvert.getBytes(value);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. saveStoredTag([%s]) - Invalid parameter", value);
			return ResultCode.InvalidParameter;
		}

		final ResultDataValue result = mProtocol.commandSync((byte) 'T', param);

		ATLog.i(TAG, "INFO. saveStoredTag([%s])", value);
		return result.getResultCode();
	}

	/**
	 * Asynchronous 'D' with no data. Only the code from issuing the command is returned.
	 */
	public ResultCode removeAllStoredTags() {
		final ResultCode result = mProtocol.commandAsync((byte) 'D');

		ATLog.i(TAG, "INFO. removeAllStoreadTag()");
		return result;
	}

	/**
	 * Asynchronous 'b'. The letters used by softReset, hardReset, defaultParameter and
	 * saveParameter also appear as parameter codes, so these commands rely on commandAsync to keep
	 * them apart.
	 */
	public ResultCode softReset() {
		final ResultCode result = mProtocol.commandAsync((byte) 'b');

		ATLog.i(TAG, "INFO. softReset()");
		return result;
	}

	/**
	 * Asynchronous 'h'. The log line is written before returning, whatever the result.
	 */
	public ResultCode hardReset() {
		final ResultCode result = mProtocol.commandAsync((byte) 'h');
		ATLog.i(TAG, "INFO. hardReset()");

		return result;
	}

	/**
	 * Asynchronous 'a'. The log is written whatever the returned code.
	 */
	public ResultCode defaultParameter() {
		final ResultCode result = mProtocol.commandAsync((byte) 'a');
		ATLog.i(TAG, "INFO. defaultParameter()");

		return result;
	}

	/**
	 * Asynchronous 'S'. Under getParameter and setParameter the same letter is the serial number.
	 */
	public ResultCode saveParameter() {
		final ResultCode result = mProtocol.commandAsync((byte) 'S');

		ATLog.i(TAG, "INFO. saveParameter()");
		return result;
	}

	/**
	 * Sends the text "st1" or "st0" through setDebugParameter with code 's'. An encoding failure
	 * is logged and returns without throwing. A device refusal throws without a log line.
	 */
	public void setDebugMode(boolean value) throws ATRfidReaderException {
		final byte[] data;
		try {
			data = BitConvert.getBytes(value ? "st1" : "st0");
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setDebugMode(%s) - Invalid parameter", value);
			return;
		}

		final ResultCode result = mProtocol.setDebugParameter((byte) 's', data);
		if (result != ResultCode.NoError) {
			throw new ATRfidReaderException(result);
		}

		ATLog.i(TAG, "INFO. setDebugMode(%s)", value);
	}

	/**
	 * Starts an asynchronous debug read 'd'. The log includes the returned code.
	 */
	public ResultCode loadDebugMessage() {
		final ResultCode result = mProtocol.debugAsync((byte) 'd');

		ATLog.i(TAG, "INFO. loadDebugMessage() - [%s]", result);
		return result;
	}

	/**
	 * Single synchronous attempt under 'B' with no retries. The log is written at INFO level even
	 * when the code is an error.
	 */
	public ResultCode enterBypassMode() {
		final ResultDataValue result = mProtocol.commandSync((byte) 'B');

		ATLog.i(TAG, "INFO. enterBypassMode() - [%s]", result);
		return result.getResultCode();
	}

	/**
	 * Makes up to four attempts: the first, then at most three retries, each with the same encoded
	 * type under 'Y'. It returns on the first NoError, otherwise the code from the last attempt.
	 */
	public ResultCode enterBarcodeBypassMode(int type) {
		final byte[] data;
		try {
			data = BitConvert.getBytes(type);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. enterBarcodeBypassMode(%d) - Failed to convert parameter", type);
			return ResultCode.InvalidParameter;
		}

		ResultDataValue result = mProtocol.commandSync((byte) 'Y', data);
		if (result.getResultCode() != ResultCode.NoError) {
			for (int i = 0; i < 3; i++) {
				result = mProtocol.commandSync((byte) 'Y', data);
				if (result.getResultCode() == ResultCode.NoError) {
					ATLog.i(TAG, "INFO. enterBarcodeBypassMode(%d) - [%s]", type, result);
					return result.getResultCode();
				}
			}

			ATLog.e(TAG, "ERROR. enterBarcodeBypassMode(%s) - Failed to invalid response [%s]", type, result);
			return result.getResultCode();
		}

		ATLog.i(TAG, "INFO. enterBarcodeBypassMode(%d) - [%s]", type, result);

		return result.getResultCode();
	}

	/**
	 * Uses the same retry shape as enterBarcodeBypassMode: one synchronous 'C', then up to three
	 * more. It returns the first NoError or the last failing code.
	 */
	public ResultCode leaveBypassMode() {
		ResultDataValue result = mProtocol.commandSync((byte) 'C');

		if (result.getResultCode() != ResultCode.NoError) {
			for (int i = 0; i < 3; i++) {
				result = mProtocol.commandSync((byte) 'C');
				if (result.getResultCode() == ResultCode.NoError) {
					ATLog.i(TAG, "INFO. leaveBypassMode() - [%s]", result);
					return result.getResultCode();
				}
			}

			ATLog.e(TAG, "ERROR. leaveBypassMode() FALSE!!!!!!- [%s]", result);
			return result.getResultCode();

		}

		ATLog.i(TAG, "INFO. leaveBypassMode() - [%s]", result);

		return result.getResultCode();
	}

	public boolean startDecode() {
		// Firmware that passes Version.isAtLeast(Version.V7_2_5_2) starts decoding with an asynchronous
		// call and no retry. Other firmware uses a synchronous call with the retries below.
		if (Version.isAtLeast(Version.V7_2_5_2)) {
			final ResultCode result = mProtocol.commandAsync((byte) 'd');
			ATLog.i(TAG, "INFO. startDecode()");

			return result == ResultCode.NoError;
		} else {
			// One attempt plus up to three retries. It returns true on the first NoError and false
			// after the fourth failure.
			ResultDataValue result = mProtocol.commandSync((byte) 'd');

			if (result.getResultCode() != ResultCode.NoError) {
				for (int i = 0; i < 3; i++) {
					result = mProtocol.commandSync((byte) 'd');
					if (result.getResultCode() == ResultCode.NoError) {
						ATLog.i(TAG, "INFO. startDecode() - [%s]", result);
						return true;
					}
				}

				ATLog.e(TAG, "ERROR. startDecode() FALSE!!!!!!!! - [%s]", result);
				return false;
			} else {
				ATLog.i(TAG, "INFO. startDecode() - [%s]", result);
				return true;
			}
		}
	}

	/**
	 * The raw bytes pass through BitConvert.getAddDataLength and are sent under 'H'. The same
	 * buffer is retried up to three more times. The final failure is logged at INFO level with the
	 * last code, and the method returns false.
	 */
	public boolean setBarcodeParam(byte[] param) {
		final byte[] data;
		try {
			data = BitConvert.getAddDataLength(param);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setBarcodeParam([%s]) - Failed to invalid parameter", Dump.dump(param));
			return false;
		}

		ResultCode result = mProtocol.setParameter((byte) 'H', data);

		if (result == ResultCode.NoError) {
			ATLog.i(TAG, "INFO. setBarcodeParam([%s]) - [%s]", Dump.dump(param), result.toString());

			return true;
		} else {
			for (int i = 0; i < 3; i++) {
				result = mProtocol.setParameter((byte) 'H', data);

				if (result == ResultCode.NoError) {
					ATLog.i(TAG, "INFO. setBarcodeParam([%s]) - [%s]", Dump.dump(param), result.toString());
					return true;
				}
			}
			ATLog.i(TAG, "INFO. setBarcodeParam([%s]) - [%s]", Dump.dump(param), result.toString());
			return false;
		}
	}

	/**
	 * Sends 'H' with no data in a single attempt. Unlike the one-argument form there are no
	 * retries.
	 */
	public boolean setBarcodeParam() {
		ResultCode result = mProtocol.setParameter((byte) 'H');

		if (result == ResultCode.NoError) {
			ATLog.i(TAG, "INFO. setBarcodeParam([%s]) ", result.toString());

			return true;
		} else {
			ATLog.i(TAG, "INFO. setBarcodeParam([%s]) ", result.toString());
			return false;
		}
	}

	/**
	 * Returns null when encoding fails, when the device returns an error, or when the reply is
	 * null or shorter than two bytes. A reply of exactly two bytes gives an empty array.
	 */
	public byte[] getBarcodeParam(byte[] param) {
		final byte[] data;
		try {
			data = BitConvert.getAddDataLength(param);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getBarcodeParam(%s) - Invalid parameter", Dump.dump(param));
			return null;
		}

		final ResultDataValue result = mProtocol.getParameter((byte) 'H', data);

		ATLog.i(TAG, "INFO. getBarcodeParam([%s]) - [%s]", Dump.dump(data), result.getResultCode());
		if (result.getResultCode() != ResultCode.NoError || result.getData() == null || result.getData().length < 2) {
			ATLog.e(TAG, "ERROR. getBarcodeParam([%s]) - Failed to response [%s]", Dump.dump(data), result.getResultCode());
			return null;
		}
		// Skip the two-byte length prefix of the reply
		final byte[] newBuffer = new byte[result.getData().length - 2];
		System.arraycopy(result.getData(), 2, newBuffer, 0, result.getData().length - 2);

		return newBuffer;
	}

	/**
	 * A wakeup is sent first and its result is ignored. Only the AIM_OFF packet's result decides
	 * the return value.
	 */
	public boolean aimOff() {
		mProtocol.sendBarcodeWakeup();

		final ResultBytesValue result = mProtocol.sendSsiPacket(SSICommand.AIM_OFF);

		ATLog.i(TAG, "INFO. aimOff() - [%s]", result.getResult());

		return result.getResult();
	}

	/**
	 * Same sequence as aimOff, wakeup then SSI packet, but with AIM_ON.
	 */
	public boolean aimOn() {
		mProtocol.sendBarcodeWakeup();

		final ResultBytesValue result = mProtocol.sendSsiPacket(SSICommand.AIM_ON);

		ATLog.i(TAG, "INFO. aimOn() - [%s]", result.getResult());

		return result.getResult();
	}

	/**
	 * Reads 'K' and requires only that getBinary() is non-null; the ResultCode is not checked. The
	 * decoded text is split on spaces and the first token returned, so "1.2.3 build" gives
	 * "1.2.3". An empty string or a leading space yields "".
	 */
	public String getRevision() {
		final ResultDataValue dataValue = mProtocol.getParameter((byte) 'K');
		final byte[] receionData = dataValue.getBinary();

		if (receionData == null) {
			ATLog.e(TAG, "ERROR. getRevision() - Failed to invalid response");
			return "";
		}

		final String version;
		try {
			version = BitConvert.getString(receionData);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getRevision() - Failed to parse reply revision");
			return "";
		}

		final String[] datas = version.split(" ");

		if (datas.length < 0) {
			ATLog.e(TAG, "ERROR. getRevision() - Failed to invalid revision");
			return "";
		}

		final String revision = datas[0];

		return revision;
	}

	/**
	 * Starts from UTF-8 and switches only if the protocol returns a non-null charset. An exception
	 * from the protocol is logged and the default is kept.
	 */
	public Charset getCharset() {
		Charset charset = Charset.forName("UTF-8");

		try {
			final Charset value = mProtocol.getCharset();
			if (value != null) {
				charset = value;
			}
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. getCharset() - [%s]", e.getMessage());
		}

		ATLog.i(TAG, "INFO. getCharset() - [%s]", charset.name());

		return charset;
	}

	/**
	 * The name is checked with Charset.isSupported before anything is changed. The method returns
	 * true only if the protocol's setCharset completes without throwing.
	 */
	public boolean setCharset(Charset newValue) {
		if (!Charset.isSupported(newValue.name())) {
			ATLog.e(TAG, "ERROR. setCharset() - Not supported [%s]", newValue.name());

			return false;
		}

		try {
			mProtocol.setCharset(newValue);

			return true;
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. setCharset() - [%s]", e.getMessage());
		}

		return false;
	}
}
