package com.SolmeLor.ForceTubeVRInterface;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

	/**
	 * A connected Thread that allows easy interaction on output and inputs streams.
	 */
	public class ConnectedThread {
		protected byte batteryPercent;
		private int  watchBatteryFrequencyInMilliseconds =3000;
		private Thread batteryThread;
		public static List<ConnectedThread> all = Collections.synchronizedList(new LinkedList<ConnectedThread>());
		public static ForceTubeVRInterface mainclass = null;
		public String deviceName;
		private BluetoothSocket mmSocket;
		private OutputStream mmOutStream;
		private InputStream mmInStream;
		private byte[] test = new byte[4];
		private byte[] reset = new byte[4];
		private byte[] batteryCheck = new byte[1];
		protected boolean fail = false;
		protected volatile boolean canceling = false;
		public Boolean d = false;
		/**
		 * Opens the streams, starts battery polling, then blocks the caller for about one second
		 * in InitSignal.
		 */
		public ConnectedThread( BluetoothSocket socket, String deviceName) {
			test[0] = 42;
			test[1] = -80;
			test[2] = 1;
			test[3] = -52;
			reset[0] = 42;
			reset[1] = -80;
			reset[2] = 1;
			reset[3] = 0;
			batteryCheck[0] = 'L';

			this.deviceName = deviceName;
			mmSocket = socket;

			if(d)
				Log.i("ForceTubeVR","ConnectedThread :" + socket.toString());
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the input and output streams.
				try {
					tmpOut = this.mmSocket.getOutputStream();
					tmpIn = this.mmSocket.getInputStream();
				}catch (IOException e) {
					if(d)
						Log.e("ForceTubeVR", "BluetoothError : Error occurred when creating output/output streams ( " + e + " ).");
				}

			this.mmOutStream = tmpOut;
			this.mmInStream = tmpIn;
			batteryThread = new Thread()
			{
				@Override
				public void run() {
					if(d)
						Log.e("ForceTubeVR", "run Thread Battery");
					// Sends the battery request every 3000 ms and reads the answer. Cancel
					// interrupts the sleep to end this loop.
					while(true)
					{
						try {
							Thread.sleep(watchBatteryFrequencyInMilliseconds);
						} catch(InterruptedException e) {
							break;
						}
						write(batteryCheck);
						// A read error (-1) or a read after cancel (-2) is clamped to 0, and
						// values above 100 become 100, so batteryPercent stays within 0..100.
						int readValue = read();
						if(readValue > 100)
							readValue = 100;
						else if(readValue < 0){
							if(d)
								Log.v("ForceTubeVR","#" + deviceName + " readValue <0 : " + readValue);
							readValue = 0;
						}
						batteryPercent = (byte) readValue;
						if(d)
							Log.v("ForceTubeVR","#" + deviceName  + " Batterie : " + batteryPercent);
					}
				}
			};
			batteryThread.start();
			InitSignal();
		}
		// Sends the test pulse, waits one second, then sends the reset command.
		private void InitSignal()
		{
			this.write(test);
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				if(d)
					Log.e("ForceTubeVR", "ThreadError : Thread Interrupted socket " + mmSocket.toString());
			}
			this.write(reset);
		}

		public boolean IsConnected()
		{
			return this.mmSocket.isConnected();
		}

		public void write( byte[] bytes) {
			// After cancel, writes are silently dropped and read returns -2.
			if(!canceling) {
				try {
					this.mmOutStream.write(bytes);
				} catch( IOException e) {
					if(d)
						Log.e("ForceTubeVR", "BluetoothError : Error occurred when sending bytes ( " + e + " ).socket " + mmSocket.toString());
					this.onError();
				}
			}
		}

		public int read() {
			if(!canceling) {
				try {
					return mmInStream.read();
				} catch (IOException e) {
					if (d)
						Log.e("ForceTubeVR", "BluetoothError : Error occurred when receiving bytes ( " + e + " ).socket " + mmSocket.toString());
					// An I/O failure cancels the whole connection, unless its cancel has already
					// begun (closing the socket fails a blocked read). From the battery loop this
					// runs cancel on that thread.
					this.onError();
					return -1;
				}
			}
			return -2;
		}

		public void cancel() {
			// This is set first so that writes and reads stop touching the streams while the
			// socket closes, and the I/O errors the close causes do not cancel again.
			canceling = true;
			try {
				if(d)
					Log.e("ForceTubeVR", "close socket " + mmSocket.toString()) ;
				batteryThread.interrupt();
				this.mmSocket.close();
				if(d)
					Log.d("ForceTubeVR","Disconnected. " + deviceName );
			} catch (IOException e) {
				if(d)
					Log.e("ForceTubeVR", "BluetoothError : Could not close the connect socket ( " + e + " ).socket " + mmSocket.toString());
			}

			all.remove(this);
			// mainclass must be assigned before any thread is added or cancelled.
			mainclass.removeFromChannels(this);
		}
		public boolean onError() {
				if (canceling) return false;
				fail = true;
				if(d)
					Log.e("ForceTubeVR", "BluetoothError : onError " + mmSocket.toString()) ;
				cancel();
				return true;
		}
		public static void addThread( BluetoothSocket socket, String deviceName) {
			// The constructor blocks for about one second and starts polling before the thread is
			// registered in all or the channels. A connection whose first write failed is already
			// cancelled and is not registered.
			ConnectedThread thread =  new ConnectedThread(socket, deviceName);
			if (thread.canceling) return;
			all.add(thread);
			mainclass.insertInChannels(thread);
		}
	};
