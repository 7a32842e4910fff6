/*
 * Splits newline-separated command text into records, then opens and powers the serial link for
 * the chosen device. SendConfig later writes each record's hex command, reads a hex reply, checks
 * it and closes the link. Callers construct the object, wait until bReadyToConfig is true, then
 * call SendConfig once. For Device.XPID the port opens synchronously in the constructor. For
 * Device.NORVODOR, a GPIO callback and a serial callback each end in CPCSetSerialReady, which sets
 * the flag only once the serial open returned 0 and the GPIO power-up raised no error. Failures
 * are reported through sError with a 1-based line number.
 */
package com.melbevio.keylink.readerconfig.iclass;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.objects.Device;

import fr.norvodor.sdk.hdk.cone.GpioPort;
import fr.norvodor.sdk.serial.SerialCom;
import fr.norvodor.sdk.serial.SerialFactory;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.io.InstanceListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a configuration file line by line to an iClass SE reader over serial, on an XPID or a
 * Norvodor device, and checks each response.
 */
public class cIClassProgrammer {
    private static final String TAG = "cIClassProgrammer";
    private final int iXPIDPort = 13;
    private final int iXPIDBaud = 9600;
    /**
     * Written by SendConfig and SendReceiveCommandXPID; the last writer wins, so SendConfig's
     * message replaces the send error.
     */
    public String sError = "";
    /**
     * Set only when the current device's port opened. On Norvodor it can become true after the
     * constructor returns. Other devices never set it.
     */
    public boolean bReadyToConfig = false;
    private Handler IClassSEHandler;
    private SerialPort mSerialPort;
    private Context IClassSEContext;
    private Device mDevice;

    //Norvodor Specific
    private SerialCom serialCom;
    private GpioPort gpioPort;
    /**
     * Starts non-zero so that CPCSetSerialReady cannot succeed until initSerial stores open's
     * result; only 0 allows readiness.
     */
    private int iSerialErr = 100;
    private final String sCPCPort = "/dev/ttyHSL1";
    private final int iCPCBaud = 9600;
    /**
     * Stays false until initReader runs without a GPIO error.
     */
    private boolean bGPIOContinue;
    private boolean bGPIOErrorReceived;

    /**
     * Swallows every error. If the GPIO single fails, initReader never runs, bGPIOContinue stays
     * false and bReadyToConfig is never set.
     */
    protected final Consumer<Throwable> onError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
            if (throwable instanceof CpcResult.ResultException) {
                CpcResult.ResultException e = (CpcResult.ResultException) throwable;
                CpcResult.RESULT result = e.getResult();
                if (result == CpcResult.RESULT.SERVICE_NOT_FOUND) {
                }
            }
        }
    };

    /**
     * I'm going to use this class to store part of a Command
     * Line from the Configuration List to be used with the
     * Programmer class. Basically used as a struct
     */
    protected class cConfigLine {
        protected boolean bIsValid = false;
        protected String sCommandName;
        protected String sCommandHex;
        protected String sValidationMethod;
        protected String sExpectedResponse;

        /**
         * The line must have at least four comma fields; extra fields are ignored.
         * "NAME,0A0B,hexstr_contains" throws at index 3 and is marked invalid. An empty line
         * splits to one empty field and is also invalid, but sCommandName is still assigned first.
         */
        protected cConfigLine(String sLine) {
            try {
                String sCmdVars[] = sLine.split(",");
                sCommandName = sCmdVars[0];
                sCommandHex = sCmdVars[1];
                sValidationMethod = sCmdVars[2];
                sExpectedResponse = sCmdVars[3];
                bIsValid = true;
            } catch (Exception ex) {
                bIsValid = false;
            }
        }
    }

    private List<cConfigLine> lstConfigStringLines;

    public cIClassProgrammer(StringBuilder sbAllCommands, Handler handle, Device oDevice, Context cContext) {
        IClassSEHandler = handle;
        lstConfigStringLines = new ArrayList<cConfigLine>();
        IClassSEContext = cContext;
        mDevice = oDevice;

        // split drops trailing empty strings, but a blank line in the middle becomes an invalid
        // record that stops SendConfig at that line.
        String sLines[] = sbAllCommands.toString().split("\n");
        for (String sCurrLine : sLines) {
            lstConfigStringLines.add(new cConfigLine(sCurrLine));
        }
        // Only XPID and Norvodor are handled. Any other device leaves bReadyToConfig false.
        if (mDevice == Device.XPID) {
            if (OpenSerialXPID()) {
                bReadyToConfig = true;
            }
        } else if (mDevice == Device.NORVODOR) {
            // Returns before either callback runs, so bReadyToConfig is still false when the
            // constructor ends.
            OpenSerialCPC();
        }
    }

    private InputStream mInputStream;
    private OutputStream mOutputStream;


    /**
     * Opens port 13 at 9600 baud. On failure it returns false, which leaves bReadyToConfig false.
     * Powering up blocks the calling thread for about 3 s, and an interrupted sleep still returns
     * true.
     */
    private boolean OpenSerialXPID() {
        try {
            mSerialPort = new SerialPort(iXPIDPort, iXPIDBaud, 0);
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));

            Log.i(TAG, "Cannot Connect to Serial Port");
            return false;
        }
        mInputStream = mSerialPort.getInputStream();
        mOutputStream = mSerialPort.getOutputStream();
        //Power the 5V line first, then the RFID module
        try {
            mSerialPort.power_5Von();
            Thread.sleep(500);
            mSerialPort.rfid_poweron();
            Thread.sleep(2500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Powers down in the same order as power-up and nulls mSerialPort, so a second call does
     * nothing. It always returns true, even when a step throws.
     */
    public boolean CloseSerialXPID() {
        try {
            if (mSerialPort != null) {
                mSerialPort.power_5Voff();
                Thread.sleep(100);
                mSerialPort.rfid_poweroff();
                Thread.sleep(2000);
                mSerialPort.close(iXPIDPort);
                mSerialPort = null;
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }
        return true;
    }


    /**
     * The GPIO and serial instances arrive through callbacks in either order, and each path ends
     * in CPCSetSerialReady. This returns at once, so callers must check bReadyToConfig.
     */
    private void OpenSerialCPC() {
        // observeOn moves initReader onto the main thread. If the serial open finishes first, its
        // CPCSetSerialReady sees bGPIOContinue false and does nothing, and the later initReader
        // call sets the flag.
        GpioPort.GpioManager.get()
                .getGpioSingle(IClassSEContext)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GpioPort>() {
                    @Override
                    public void accept(GpioPort g) {
                        gpioPort = g;
                        initReader();
                    }
                }, onError);

        // onCreated stores the SerialCom before opening it, which CloseSerialCPC and
        // SendReceiveCommandCPC rely on.
        SerialFactory.getDirectInstance(IClassSEContext, new InstanceListener<SerialCom>() {
            @Override
            public void onCreated(SerialCom serialCom) {
                Log.v(TAG, "CpcProgrammer onCreated");
                cIClassProgrammer.this.serialCom = serialCom;
                initSerial(sCPCPort, iCPCBaud);
            }

            @Override
            public void onDisposed(SerialCom serialCom) {
                Log.v(TAG, "CpcProgrammer onDisposed");
            }
        });
    }

    /**
     * Expects onCreated to have set serialCom. It closes the serial link, switches off pin 3 and
     * then the enable pin, and pauses 300 ms. It always returns true.
     */
    public boolean CloseSerialCPC() {
        Log.v(TAG, "CpcProgrammer onDestroy");
        serialCom.close();

        // Power Off
        if (gpioPort != null) {
            showErr(gpioPort.setPin3(false));
            Log.v(TAG, "CpcProgrammer Pin3Off");
        }

        if (gpioPort != null) {
            showErr(gpioPort.setPinEn(false));
            Log.v(TAG, "CpcProgrammer ExternalOff");
        }

        if (gpioPort != null) {
            gpioPort.close();
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }

    protected void initReader() {
        // Reset on each call so that a previous power-up error does not block this one; showErr
        // only ever sets the flag.
        bGPIOErrorReceived = false;
        // Power on: set pin 3 and the enable pin
        if (gpioPort != null) {
            showErr(gpioPort.setPin3(true));
        }
        if (gpioPort != null) {
            showErr(gpioPort.setPinEn(true));
        }
        if (bGPIOErrorReceived) {
            bGPIOContinue = false;
        } else {
            bGPIOContinue = true;
        }
        // Both branches call CPCSetSerialReady; after a GPIO error bGPIOContinue is false, so the
        // call leaves bReadyToConfig unchanged.
        if (bGPIOContinue) {
            CPCSetSerialReady();
        } else {
            Log.v(TAG, "CpcProgrammer GPIOContinue false");
            CPCSetSerialReady();
        }
    }

    protected void initSerial(String port, int baudrate) {
        iSerialErr = 100;
        // A return of 0 is the only value that lets CPCSetSerialReady set bReadyToConfig.
        iSerialErr = serialCom.open(port, baudrate);
        Log.v(TAG, "CpcProgrammer iSerialErr " + iSerialErr);
        CPCSetSerialReady();
    }

    /**
     * The list is never empty, because splitting empty text still gives one record, and
     * sCommandName is never null, because split yields at least one field. The RESET removal
     * changes the stored list.
     */
    public boolean SendConfig() {
        boolean bSuccess = true;
        //A trailing RESET command is not sent
        if (lstConfigStringLines.get(lstConfigStringLines.size() - 1).sCommandName.contains("RESET")) {
            lstConfigStringLines.remove(lstConfigStringLines.size() - 1);
        }
        // A 1-based index that advances only on accepted replies. If the third command fails, the
        // error names Line: 3.
        int iLine = 1;
        // Starts false so that a configuration holding only a RESET line, which is removed above,
        // makes the empty loop return false.
        bSuccess = false;
        for (cConfigLine currCommand : lstConfigStringLines) {
            if (!currCommand.bIsValid) {
                sError = "Invalid Line. Failed at Line: " + iLine;
                bSuccess = false;
                break;
            }
            String sResult = "";
            if (mDevice == Device.XPID)
                sResult = SendReceiveCommandXPID(currCommand.sCommandHex);
            else if (mDevice == Device.NORVODOR)
                sResult = SendReceiveCommandCPC(currCommand.sCommandHex);
            if (!sResult.equals("")) {
                bSuccess = ValidateReturn(sResult, currCommand.sValidationMethod, currCommand.sExpectedResponse);
                if (bSuccess) {
                    ++iLine;
                    try {
                        // Each accepted command is followed by a 500 ms gap before the next one is
                        // sent.
                        if (bSuccess) Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    sError = "Invalid Response. Failed at Line: " + iLine;
                    break;
                }
            } else {
                //No Response
                sError = "No Response. Failed at Line: " + iLine;
                bSuccess = false;
                break;
            }

        }

        // The link is closed after every run, whether it ends in success, an invalid line, a bad
        // reply or no reply.
        if (mDevice == Device.XPID)
            CloseSerialXPID();
        else if (mDevice == Device.NORVODOR)
            CloseSerialCPC();
        return bSuccess;
    }

    /**
     * Flushes output and reads up to 1024 pending bytes into a throwaway buffer, waits 100 ms,
     * writes the command, waits 3 s and reads up to 1024 bytes. A reply of one byte or less counts
     * as no response. An exception sets sError, but SendConfig then replaces it with its "No
     * Response" text.
     */
    private String SendReceiveCommandXPID(String sCommand) {
        String sResponse = "";
        try {
            byte byCmd[] = cConversion.hexStringToByteArray(sCommand);
            mOutputStream.flush();
            byte[] baReadBytes = new byte[1 * 1024];
            mInputStream.read(baReadBytes);
            Thread.sleep(100);
            mOutputStream.write(byCmd, 0, byCmd.length);
            Log.v(TAG, "Command: " + sCommand);
            // This single command string gets 6 s more wait, 9 s in total.
            if (sCommand.equals("000A440144000000A50285001B43")) {
                Thread.sleep(6000);
            }
            Thread.sleep(3000);
            byte byRecv[] = new byte[1 * 1024];
            int iRecvLen = mInputStream.read(byRecv);
            if (iRecvLen > 1) {
                sResponse = Tools.Bytes2HexString(byRecv, iRecvLen);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sError = "Could not Send Command";
        }
        Log.i(TAG, "Response: " + sResponse);
        return sResponse;
    }

    /**
     * Flushes, waits 200 ms, sends, waits 800 ms, then reads exactly as many bytes as
     * getQueueStatus reports. A count of one or less gives "". Only InterruptedException is caught
     * here; other exceptions reach SendConfig's caller.
     */
    private String SendReceiveCommandCPC(String sCommand) {
        String sResponse = "";
        try {
            byte byCmd[] = cConversion.hexStringToByteArray(sCommand);
            iSerialErr = 100;
            Log.v(TAG, "Command: " + sCommand);
            serialCom.flush();

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            iSerialErr = serialCom.send(byCmd, byCmd.length);
            Thread.sleep(800);
            int queuLen = serialCom.getQueueStatus();
            byte byRecv[] = new byte[queuLen];
            if (queuLen > 1) {
                serialCom.receive(200, queuLen, byRecv);
                sResponse = Tools.Bytes2HexString(byRecv, queuLen);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "Response: " + sResponse);
        return sResponse;
    }

    /**
     * Both recognised methods do a case-sensitive substring test, so the expected hex must use the
     * same letter case that Tools.Bytes2HexString produces. Any other method name gives false,
     * which SendConfig reports as "Invalid Response".
     */
    private boolean ValidateReturn(String sRecvString, String sMethod, String sCompare) {
        boolean bTrueFalse = false;
        if (sMethod.equals("hexstr_contains")) {
            bTrueFalse = sRecvString.contains(sCompare);
        } else {
            if (sMethod.equals("hexstr_at_04")) {
                bTrueFalse = sRecvString.contains(sCompare);
            }
        }
        Log.i(TAG, "Validate: " + bTrueFalse);
        return bTrueFalse;
    }

    private void showErr(CpcResult.RESULT result) {
        if (result != CpcResult.RESULT.OK) {
            // Only ever sets the flag; initReader clears it before each power-up.
            bGPIOErrorReceived = true;
        }
    }

    private void CPCSetSerialReady() {
        // Both conditions must hold at the same moment, and each callback path re-checks them, so
        // whichever callback finishes last sets the flag.
        if (iSerialErr == 0 && bGPIOContinue) {
            bReadyToConfig = true;
        }
    }
}
