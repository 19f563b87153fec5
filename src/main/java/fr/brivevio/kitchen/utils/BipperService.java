package fr.brivevio.kitchen.utils;

import com.fazecast.jSerialComm.SerialPort;

import fr.brivevio.sentry.LogToFile;

import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * This Class is used to send command to biper
 * over a serial port. Two operations are supported:
 * <ol>
 *     <li>First we need to set biper number</li>
 *     <li>Second we need to call the biper by providing the biper number</li>
 * </ol>
 */
public class BipperService {

    /**
     * Port descriptor handed to SerialPort.getCommPort on every call; it is set once in the
     * constructor.
     */
    private String port;
    private OutputStream outputStream;

    public BipperService(String port) {
        this.port = port;
    }

    /**
     * Use the specified port
     * @param biper biper number
     */
    public void initAndSetNumeroBipper(int biper){
        // Each call opens and closes its own port, so the two methods need no shared setup and can
        // run in either order.
        SerialPort comPort = SerialPort.getCommPort(port);
        // 9600 baud, 8 data bits, 1 stop bit, parity 0 meaning none.
        comPort.setComPortParameters(9600, 8, 1, 0);
        comPort.openPort(2000);

        outputStream = comPort.getOutputStream();
        if (outputStream != null){
            try {
                // send number to biper
                String s = "S"+StringUtils.leftPad("" + biper, 4, "0");
                // For biper 7 the text is "S0007", and the extra slot holds the trailing 0x03,
                // giving six bytes.
                byte[] msgBytes = new byte[s.length() + 1];
                System.arraycopy(s.getBytes(), 0, msgBytes, 0, s.length());

                // result string for bipper
                msgBytes[s.length()] = 0x03;
                //Write data to port/
                outputStream.write(msgBytes);
                //Close resources
                outputStream.close();
                comPort.closePort();
            }catch (Exception ex){
                // The failure is only logged; the caller is not told that nothing reached the
                // bipper.
                LogToFile.log("severe",ex.getMessage(),ex);
                comPort.closePort();
            }
        }
    }

    /**
     * Use the specified port
     * @param biper biper number
     */
    public void initAndCallBipper(int biper){
        SerialPort comPort = SerialPort.getCommPort(port);
        comPort.setComPortParameters(9600, 8, 1, 0);
        comPort.openPort(2000);

        outputStream = comPort.getOutputStream();
        if (outputStream != null){
            try {
                // send number to biper
                String s = StringUtils.leftPad(""+biper,4,"0");

                // prepare result
                byte[] msgBytes = new byte[s.length() + 2];
                msgBytes[0] = 0x01;
                System.arraycopy(s.getBytes(), 1, msgBytes, 1, s.length() - 1);
                msgBytes[s.length() + 1] = 0x03;
                //Write data to port/
                outputStream.write(msgBytes);
                //Close resources
                outputStream.close();
                comPort.closePort();
            }catch (Exception ex){
                LogToFile.log("severe",ex.getMessage(),ex);
                comPort.closePort();
            }
        }
    }

}
