/*
 * Stand-in for the UART service of another app (com.eltavan.uartservice), which switches the
 * panel's 3D mode over the serial port: 5 turns 3D on, 4 turns it off, 11 answers done.
 */
package stubs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.eltavan.uartservice.MyUartService;

public class UartService extends Service {
	public static final int MODE_3D = 5;
	public static final int MODE_2D = 4;
	private static final int DONE = 11;

	/** the panel's mode */
	public int mode = MODE_2D;

	private final MyUartService.Stub binder = new MyUartService.Stub() {
		public int sendData(int data) {
			if (data != MODE_3D && data != MODE_2D)
				return -1;
			mode = data;
			return DONE;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
