/*
 * Prints one text over Bluetooth for each intent, taking the device, text and vip flag from its
 * extras. It opens an RFCOMM socket and writes the text wrapped in the PosCodes prefix and suffix,
 * encoded with the configured charset. It then broadcasts the outcome as a boolean "result" extra
 * under MainActivity.BROADCAST_NAME. A ListenerThread reads the socket's input during the write
 * and is stopped afterwards, and success is reported only if that stop also succeeds.
 */
package cz.caltara.print;

import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class SendService extends IntentService {

	public SendService() {
		super("BTSendService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ListenerThread lt = null;

		try {
			BluetoothDevice mmDevice = intent.getParcelableExtra("device");
			String message = intent.getStringExtra("text");
			boolean vip = intent.getBooleanExtra("vip", false);

			// Non-breaking spaces become ordinary spaces before encoding.
			message = message.replace('\u00A0', ' ');

			BluetoothSocket mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			try {
				mmSocket.connect();
			} catch (IOException e2) {
				// fall back to the hidden createRfcommSocket on channel 1
				mmSocket.close();
				// Retries through reflection on channel 1, and if that connect also fails, the
				// socket is closed and the exception reaches the outer catch, which reports false.
				mmSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class }).invoke(mmDevice, 1);
				try {
					mmSocket.connect();
				} catch (IOException e3) {
					mmSocket.close();
					throw e3;
				}
			}

			InputStream mmInputStream = null;
			OutputStream mmOutputStream = null;

			try {
				mmInputStream = mmSocket.getInputStream();
				mmOutputStream = mmSocket.getOutputStream();

				lt = new ListenerThread(mmInputStream);
				lt.start();

				// printer codes
				String escPrefix = PosCodes.getInstance(this).getControlCodesPrefix();
				String escSuffix = PosCodes.getInstance(this).getControlCodesSuffix();

				message = escPrefix + message + " \n";

				if (!vip) {
					if (MyL.readType(this) == MyL.Type.XNONE) {
						message += MyL.getValue();
						message += " \n";
					}
				}
				// The text gets its own line break plus two more lines before the suffix is
				// appended.
				message += " \n \n";
				message += escSuffix;

				mmOutputStream.write(message.getBytes(PosCodes.getInstance(this).getEncoding()));
				// Waits two seconds after writing before the finally block closes the streams and
				// the socket.
				Thread.sleep(2000);
			} finally {
				try {
					if (mmOutputStream != null) mmOutputStream.close();
				} finally {
					try {
						if (mmInputStream != null) mmInputStream.close();
					} finally {
						mmSocket.close();
					}
				}
			}
		} catch (Throwable e) {
			try {
				if (lt != null) lt.stopWorker();
			} catch (Exception e1) {
				notify(false);
				return;
			}
			// Errors are rethrown after the listener is stopped, while any other throwable is
			// reported as a failed print.
			if (e instanceof Error) throw (Error) e;
			notify(false);
			return;
		}

		try {
			// Here lt is non-null, because reaching this line means the listener was created.
			lt.stopWorker();
		} catch (Exception e) {
			notify(false);
			return;
		}
		notify(true);
	}

	private void notify(boolean res) {
		Intent intent = new Intent();
		intent.setAction(MainActivity.BROADCAST_NAME);
		intent.putExtra("result", res);
		sendBroadcast(intent);
	}
}
