/*
 * Stand-in for the vendor's native serial port library (ulm.serialport). It is the same file
 * port as the fr.norvodor stand-in: it opens the device file it is given (a real tty, a
 * pseudo-terminal or a plain file on this machine, or the file serial.redirect.<path> names) and
 * hands its streams on; the baud rate is only recorded, no line settings are applied.
 */
package ulm.serialport;

import java.io.File;
import java.io.IOException;

public class SerialPort extends fr.norvodor.sdk.serial.api.SerialPort {

    public SerialPort(File device, int baudrate) throws IOException {
        super(device, baudrate, 0);
    }
}
