/*
 * Drives one reader through a single serial port. openReader must run first: it opens the port
 * through SerialManager, builds the matching decoder and BaseReader subclass for the ReaderIndex
 * value, and keeps all three in fields. searchTag, getReaderVersion, getReadInterval and
 * getHIDiClassPAC check the port and reader under READER_LOCK, delegate to the reader, and copy
 * results into caller-supplied objects or arrays, returning 0 or a negative code. The decoder
 * setters use DECODER_LOCK and change the same decoder object the reader holds. closeReader
 * releases the reader, then the port.
 */
package com.valdavan;

import android.text.TextUtils;
import android.util.Log;

import com.syrevio.AbstractDecoder;
import com.syrevio.LoopDecoder;
import com.syrevio.M355Decoder;
import com.syrevio.M356Decoder;
import com.syrevio.MBR210Decoder;
import com.syrevio.ZKIDDecoder;
import com.valdavan.reader.LooperReader;
import com.valdavan.reader.M355Reader;
import com.valdavan.reader.M356Reader;
import com.valdavan.reader.MBR2101Reader;
import com.valdavan.reader.ZKIDReader;
import com.valdavan.utils.RFIDUtils;
import com.valdavan.wiegand.HidFormat;
import com.valdavan.wiegand.exception.ParityCheckFailedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import ulm.serialport.SerialPort;

public class ReaderManager {

    private static final String TAG = ReaderManager.class.getSimpleName();
    /**
     * Both locks are static, so they are shared by every ReaderManager instance even though the
     * fields they guard belong to each instance.
     */
    private static final Object READER_LOCK = new Object();
    private static final Object DECODER_LOCK = new Object();

    private SerialPort mSerialPort;
    private BaseReader mRfidReader;
    private AbstractDecoder decoder;

    /**
     * @param index         读卡器型号  见{@link ReaderIndex}
     * @param path          串口路径
     * @param baudrate      波特率
     * @param reverse       是否反转卡片编码，正常情况下不需要反转。仅在SetCardFormat设置的是Wiegand26、 Wiegand32时用到
     * @param canDuplicate  可重复刷出卡号
     * @param isDecimalCard true:十进制 false:十六进制
     * @param enableDebug   是否启动调试
     * @return 0：成功
     * -14001：串口不存在
     * -14002：串口无读写权限
     * -14003：串口打开失败
     * -14004：不支持的读卡器类型
     */
    public int openReader(@ReaderIndex int index, String path, int baudrate, boolean reverse, boolean canDuplicate, boolean isDecimalCard, boolean enableDebug) {
        synchronized (READER_LOCK) {
            try {
                mSerialPort = SerialManager.connectSerialPort(path, baudrate);
            } catch (RfidException e) {
                // Passes on SerialManager's code: -14001 if the path is missing, -14002 if it is
                // neither readable nor writable, -14003 if the open fails.
                return e.errorCode;
            }

            InputStream inputStream = mSerialPort.getInputStream();
            OutputStream outputStream = mSerialPort.getOutputStream();

            decoder = null;
            switch (index) {
                case ReaderIndex.ZK_ID_READER:
                    decoder = new ZKIDDecoder();
                    // The reader keeps this same decoder object, so later calls to setReverseIc,
                    // setCanDuplicateCard or setDecimalCardNo change how that reader decodes
                    // without reopening.
                    mRfidReader = new ZKIDReader(inputStream, outputStream, decoder);
                    break;
                case ReaderIndex.LOOP_READER:
                    decoder = new LoopDecoder();
                    mRfidReader = new LooperReader(inputStream, outputStream, decoder);
                    break;
                case ReaderIndex.MBR_2101:
                    decoder = new MBR210Decoder();
                    mRfidReader = new MBR2101Reader(inputStream, outputStream, decoder);
                    break;
                case ReaderIndex.M355:
                    decoder = new M355Decoder();
                    mRfidReader = new M355Reader(inputStream, outputStream, decoder);
                    break;
                case ReaderIndex.M356:
                    decoder = new M356Decoder();
                    mRfidReader = new M356Reader(inputStream, outputStream, decoder);
                    break;
                default:
                    return -14004;
            }
            decoder.setReverse(reverse);
            decoder.setDuplicateCard(canDuplicate);
            decoder.setDecimalCardNo(isDecimalCard);
            mRfidReader.setDebug(enableDebug);
        }
        return 0;
    }

    /**
     * 关闭rfid读卡器
     */
    public void closeReader() {
        synchronized (READER_LOCK) {
            if (mRfidReader != null) {
                // The reader goes first: its close waits on its own lock for any I/O in progress
                // before the port underneath is closed.
                mRfidReader.close();
                mRfidReader = null;
            }

            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }
        }
    }

    /**
     * 搜索标签
     * <p>
     * 注意：此函数为阻塞式函数
     *
     * @return 0 成功
     * -140017 rfidInfo为null
     * -14005 读卡器串口未打开
     * -140016 无reader，需要调用 openReader
     */
    public int searchTag(RFIDInfo rfidInfo) {
        // -140017 is also the code getHIDProxData uses for an empty card number.
        if (rfidInfo == null) {
            return -140017;
        }
        RFIDInfo rfid;
        synchronized (READER_LOCK) {
            if (mSerialPort == null) {
                return -14005;
            }
            if (mRfidReader == null) {
                return -140016;
            }
            // Blocks while holding READER_LOCK until the reader reports a card, so closeReader and
            // the other reader calls wait for it to return. The copy into rfidInfo happens after
            // the lock is released.
            rfid = mRfidReader.readPackageFromReader();
        }
        rfidInfo.setCSN(rfid.getCSN());
        rfidInfo.setPAC(rfid.getPAC());
        // getRfid turns an empty number into null, so the caller sees null rather than "".
        rfidInfo.setRfid(rfid.getRfid());
        rfidInfo.setType(rfid.getType());
        rfidInfo.setStatus(rfid.getStatus());

        return 0;
    }

    /**
     * @param version       读卡器固件版本
     * @param version_bytes 长度
     * @return 0 ： 成功
     * -140016 : 无 reader
     * -140018 : version为null 或者长度为0
     * -140019 : version数组长度不足
     * -140020 : 版本号不存在
     * -14005 : 读卡器端口未打开
     */
    public int getReaderVersion(byte[] version, int[] version_bytes) {
        if (version == null || version.length < 1) {
            return -140018;
        }

        String v;
        synchronized (READER_LOCK) {
            if (mSerialPort == null) {
                return -14005;
            }
            if (mRfidReader == null) {
                return -140016;
            }
            v = mRfidReader.getVersion();
            if (TextUtils.isEmpty(v)) {
                return -140020;
            }
        }

        // For example, "V1.2" gives 4 bytes: version needs at least 4 slots, and version_bytes[0]
        // becomes 4. The assignment inside the arraycopy call runs before the copy. No terminator
        // is added, and slots past the length keep their old contents.
        byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
        if(bytes.length > version.length)
        {
            return -140019;
        }
        System.arraycopy(bytes, 0, version, 0, version_bytes[0] = bytes.length);
        return 0;
    }

    /**
     * 获取刷卡器支持的读卡间隔时间
     *
     * @return -14005 读卡器串口未打开 -140016 无reader
     */
    public long getReadInterval() {
        synchronized (READER_LOCK) {
            if (mSerialPort == null) {
                return -14005L;
            }
            if (mRfidReader == null) {
                return -140016L;
            }
            // Error codes come back as negative longs through the same return value as the
            // interval.
            return mRfidReader.getReadInterval();
        }
    }


    public int getHIDiClassPAC(RFIDInfo rfidInfo, int[] bitsLen, byte[] bitsBin, int[] bitsBinLen) {
        if (rfidInfo == null) {
            return -140017;
        }
        if (bitsLen == null || bitsLen.length < 1
            || bitsBin == null || bitsBin.length < 1
            || bitsBinLen == null || bitsBinLen.length < 1) {
            return -140018;
        }
        synchronized (READER_LOCK) {
            if (mSerialPort == null) {
                return -14005;
            }
            if (mRfidReader == null) {
                return -140016;
            }
            Class<?> clz = mRfidReader.getClass();
            // The class must equal M356Reader exactly, so a subclass of M356Reader also gets
            // -140024.
            if (!clz.equals(M356Reader.class)) {
                return -140024;
            }

            M356Reader reader = (M356Reader) mRfidReader;
            byte[] bitsBin_1 = new byte[8];
            int[] byteLen = new int[1];
            int[] pacBitsLen = new int[1];

            // bitsBin_1 receives byteLen[0] raw PAC bytes. pacBitsLen[0] gives how many bits of
            // them are significant.
            int ret = reader.HIDiCLASS_getPACBits(0xFF, bitsBin_1, byteLen, pacBitsLen);
            if (ret != 0) {
                Log.e(TAG, "ICALSS_getPACBits failed(" + ret + ")");
                return ret;
            }


            String b = RFIDUtils.toBinaryString(bitsBin_1, pacBitsLen[0]);
            if (b.length() < 1) {
                return -140021;
            }

            // Keeps only the last pacBitsLen characters. For example, a 32-character string with
            // pacBitsLen 26 keeps its final 26.
            b = b.substring(b.length() - pacBitsLen[0]);
            // PAC is stored on rfidInfo before the size check below, so a -140019 result still
            // leaves the PAC set.
            rfidInfo.setPAC(RFIDUtils.toHexString(bitsBin_1, byteLen[0]));
            byte[] bytes = b.getBytes(StandardCharsets.UTF_8);
            if(bytes.length > bitsBin.length)
            {
                return -140019;
            }
            System.arraycopy(bytes, 0, bitsBin, 0, bitsBinLen[0] = bytes.length);
            bitsLen[0] = pacBitsLen[0];

            return 0;
        }
    }

    /**
     * Works only on the number string already held by rfidInfo. It uses neither the lock, the port
     * nor the reader.
     */
    public int getHIDProxData(RFIDInfo rfidInfo, int[] facility_code, byte[] bitsBin, int[] bitsBinLen) {
        if (rfidInfo == null) {
            return -140017;
        }
        if (facility_code == null || facility_code.length < 1
            || bitsBin == null || bitsBin.length<1
            || bitsBinLen == null || bitsBinLen.length < 1)
            return -140018;
        String rfid = rfidInfo.getRfid();
        if (TextUtils.isEmpty(rfid)) {
            return -140017;
        }
        // Needs at least four '-'-separated fields. For "a-1F-b-C", field 1 "1F" gives
        // facility_code 31, and field 3 "C" goes through hex2BinStr into bitsBin as UTF-8 bytes.
        String[] sp = rfid.split("-");
        if (sp.length < 4) {
            return -140021;
        }
        facility_code[0] = Integer.parseInt(sp[1], 16);
        byte[] bad = RFIDUtils.hex2BinStr(sp[3]).getBytes(StandardCharsets.UTF_8);
        if(bad.length > bitsBin.length)
        {
            return -140019;
        }else
        {
            System.arraycopy(bad, 0, bitsBin, 0, bitsBinLen[0] = bad.length);
        }
        return 0;
    }

    /**
     * @param t 写入CSN的{@link RFIDInfo}对象
     * @param rfid 读取的未加密的wiegand卡号
     * @return 0 成功 <br/>
     * -140023:不支持CSN <br/>
     * -140022:rfid为空或校验失败 <br/>
     */
    public int getCSN(RFIDInfo t, HidFormat hidFormat, String rfid)
    {
        if(!hidFormat.isSupportCSN())
        {
            return -140023;
        }
        if(TextUtils.isEmpty(rfid))
        {
            return -140022;
        }

        try {
            int[] sn = new int[1];
            // CSN is set only when getHidCardCSN returns 0, but the method returns 0 either way. A
            // parity exception gives -140022.
            int r = hidFormat.getHidCardCSN(rfid, sn,false);
                if (r == 0) {
                // Masking with 0xFFFFFFFFL reads the int as unsigned, so -1 becomes "4294967295"
                // before padLeftWithZero is applied with width 5.
                t.setCSN(RFIDUtils.padLeftWithZero(String.valueOf(sn[0] & 0xFFFFFFFFL), 5));
            }
            return 0;
        } catch (ParityCheckFailedException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return -140022;
        }
    }

    /**
     * 获取reader
     *
     * @return BaseReader
     */
    public BaseReader getReader() {
        synchronized (READER_LOCK) {
            // Callers using the returned reader directly bypass READER_LOCK, though BaseReader's
            // own lock still orders its stream calls.
            return mRfidReader;
        }
    }

    public void setCanDuplicateCard(boolean canDuplicateCard) {
        synchronized (DECODER_LOCK)
        {
            // closeReader does not clear decoder, so after a close these setters still change the
            // previous decoder.
            if(decoder == null)
            {
                // 必须openReader之后才能调用此函数
                return;
            }
            decoder.setDuplicateCard(canDuplicateCard);
        }
    }

    public void setReverseIc(boolean reverseIc) {
        synchronized (DECODER_LOCK)
        {
            if(decoder == null)
            {
                // 必须openReader之后才能调用此函数
                return;
            }
            decoder.setReverse(reverseIc);
        }

    }

    public void setDecimalCardNo(boolean decimalCardNo) {
        synchronized (DECODER_LOCK)
        {
            if(decoder == null)
            {
                // 必须openReader之后才能调用此函数
                return;
            }
            decoder.setDecimalCardNo(decimalCardNo);
        }
    }

    /**
     * 是否开启调试模式
     *
     * @param enableDebug 是否开启
     */
    public void setDebug(boolean enableDebug) {
        synchronized (READER_LOCK) {
            if (mRfidReader != null) {
                // Only the reader's logging flag changes; the decoder is untouched.
                mRfidReader.setDebug(enableDebug);
            }
        }
    }
}
