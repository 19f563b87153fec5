/*
 * Holds the kitchen app's shared settings in mutable public static fields, such as the server
 * host, socket, token, event names, preparation time and screen numbers, which callers set and
 * read directly. It also provides stateless helpers: screen-size lookup, a daily code, a printer
 * reachability check, elapsed-time math, converting between "r,g,b" strings and colors, number
 * formatting, and building a "SC.number in (...)" query fragment from screen numbers.
 */
package fr.brivevio.kitchen.utils;

import io.socket.client.Socket;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.paint.Color;

public class Utils {
	public static String APP_VERSION = "1.28";
	public static String TEAMVIEWER_ID;
	public static int TIME_RELOAD = 1000;
	public static String token;
	public static String SERVER_HOST_NAME;
	public static Socket socket;
	public static String EVENT_NOTIFICATION_UPDATE = "notification_order_update";
	public static String EVENT_NOTIFICATION = "notification_order";
	public static int PREPARATION_TIME;
	public final static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
	public static Date TIME_NOTIFICATION_ORDERS;
	public static boolean CLOSE_APP;
	public static List<Integer> screens_numbers;
	
	public static Dimension getSize(){
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gd = ge.getScreenDevices();
        int width = 0, height = 0;
        // with several screens, use the size of the second one
        final int screen = 1;
        // Only device index 1 is read, so any screens beyond the second are ignored. With a single
        // screen, the toolkit's primary screen size is returned instead.
        if (gd.length > 1) {
            width = gd[screen].getDefaultConfiguration().getBounds().width;
            height = gd[screen].getDefaultConfiguration().getBounds().height;
            return new Dimension(width, height);
        }
        return Toolkit.getDefaultToolkit().getScreenSize();
	}
	
	/**
	 * Concatenates (day of month + 48) and (zero-based month + 13), so the code stays the same all
	 * day. For example, 5 March gives 53 and 15, so the code is "5315".
	 */
	public static String generatorDailyCode(){
		Date currentDate = new Date();
		String code = ""+((currentDate.getDate() + 0x30))+(currentDate.getMonth() + 13);
		return code;
	}
	
	/**
	 * Returns false for a null or empty address, for an unresolvable host, or when there is no
	 * reply within 1000 ms. Every exception is swallowed and also gives false.
	 */
	public static boolean isPrinterConnected(String ip_address) {
		try {
			if(ip_address == null || ip_address.isEmpty()) return false;
			InetAddress host = InetAddress.getByName(ip_address);
			return host.isReachable(1000);
		} catch (Exception e) {
		}
		return false;
	}

	public static int getTimeElapsed(long timeOrder) {
		return getTimeElapsed(timeOrder, null);
	}
	
	/**
	 * A null date means now. Minutes are truncated, so a 150,000 ms gap gives 2. An order time in
	 * the future gives a negative value.
	 */
	public static int getTimeElapsed(long timeOrder, Date date_now) {
		if(date_now == null) date_now = new Date();
		long diff = date_now.getTime() - timeOrder;
		long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
		return (int) minutes;
	}
	/**
	 * Same as getTimeElapsed but in whole seconds; a 2,500 ms gap gives 2.
	 */
	public static int getTimeElapsedSec(long timeOrder, Date date_now) {
		if(date_now == null) date_now = new Date();
		long diff = date_now.getTime() - timeOrder;
		long secondes = TimeUnit.MILLISECONDS.toSeconds(diff);
		return (int) secondes;
	}
	
	/**
	 * Expects "r,g,b" with integers from 0 to 255. Fewer than three parts throws
	 * ArrayIndexOutOfBoundsException, a non-number throws NumberFormatException, and Color.rgb
	 * rejects values out of range. Null or empty input returns null.
	 */
	public static Color parseColorString(String colorString) {
		if(colorString != null && !colorString.isEmpty()) {
			String[] split = colorString.split(",");
			Integer red = Integer.parseInt(split[0]);
			Integer green = Integer.parseInt(split[1]);
			Integer blue = Integer.parseInt(split[2]);
			return Color.rgb(red, green, blue);
		}
		return null;
	}
	
	public static String parseStringColor(Color color) {
		if(color != null) {
			// JavaFX components are doubles from 0 to 1, scaled by 255 and truncated, so 0.5
			// becomes 127. Opacity is dropped.
			return (int)(color.getRed() * 255) + "," + (int)(color.getGreen() * 255) + "," + (int)(color.getBlue() * 255);
		}
		return null;
	}

	/**
	 * Whole values such as 3.0 go to formatValueInt; values such as 3.5 go to formatValueDouble.
	 */
	public static String printIntValue(double value) {
		if(value == Math.round(value)){
			return Formats.formatValueInt(value);
		}else return Formats.formatValueDouble(value);
	}
	/**
	 * Instance method that turns "r,g,b" into "#rrggbb". The mask drops alpha, and the loop
	 * left-pads to six digits, so "0,0,255" gives "ff", which becomes "#0000ff".
	 */
	public String getColor(String color_option) {
		String[] tabColor = color_option.split(",");
		java.awt.Color color = new java.awt.Color(Integer.parseInt(tabColor[0]), Integer.parseInt(tabColor[1]), Integer.parseInt(tabColor[2]));
		String hex = Integer.toHexString(color.getRGB() & 0xffffff);
		if (hex.length() < 6) {
			int length = 6-hex.length();
		    for(int h = 0; h < length; h++){
		    	 hex = "0" + hex;
		    }
		}
		hex = "#" + hex;
		return hex;
	}
	
	/**
	 * Returns an empty string for a null or empty list, so callers can append the result
	 * unconditionally. Otherwise, for example, [1,2] with prefix "and " gives " and SC.number in
	 * (1,2) ".
	 */
	public static String getRequestNumberScreen(List<Integer> numbers, String prefix_request) {
		String request_screens_numbers = (numbers != null && !numbers.isEmpty()) ? " " + prefix_request + "SC.number in (" : "";
		if(numbers != null && !numbers.isEmpty()) {
			String[] tab_numbers = new String[numbers.size()];
			int i = 0;
			for(Integer number_screen : numbers) {
				tab_numbers[i] = String.valueOf(number_screen);
				i++;
			}
			String text_numbers = String.join(",", tab_numbers);
			request_screens_numbers += text_numbers + ") ";
		}
		return request_screens_numbers;
	}
	
	public static String getRequestNumberScreen(List<Integer> numbers) {
		return getRequestNumberScreen(numbers, "and ");
	}
	
}
