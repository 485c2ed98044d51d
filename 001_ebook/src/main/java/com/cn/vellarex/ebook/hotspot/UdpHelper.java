/*
 * Listens for UDP datagrams on port 19211, passes each payload to a Handler, and can broadcast
 * text to that port. Run it on its own thread: run calls StartListen, which keeps receiving while
 * IsThreadDisable is false and holds a Wi-Fi multicast lock around each receive. Each packet
 * becomes a Message with what 1 and a Bundle holding the bytes under image and their count under
 * len. setIsThreadDisable(true) ends the loop by closing the socket, which makes a blocked receive
 * throw.
 */
package com.cn.vellarex.ebook.hotspot;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

	public class UdpHelper implements Runnable
	{
		/**
		 * Static, so each new UdpHelper replaces the lock that every instance's loop acquires and
		 * releases.
		 */
		private static WifiManager.MulticastLock lock;
	    InetAddress mInetAddress;
	    /**
	     * Checked once per pass, so setting it alone does not wake a blocked receive.
	     */
	    private Boolean IsThreadDisable = false;
	    
	    private DatagramSocket datagramSocket = null;
	    
		private Handler handler;

		public UdpHelper(WifiManager manager,Handler h)
		{
			lock = manager.createMulticastLock("UDPwifi");
			handler = h;
		}

		// start UDP service
		public void StartListen()
		{
			Integer port = 19211; 
			// 65535 bytes fits any UDP datagram. Each message gets a copy of the packet's bytes.
			byte[] message = new byte[65535];
			try
			{
				datagramSocket = new DatagramSocket(port);
				datagramSocket.setBroadcast(true);
				// One packet and one buffer are reused for every receive.
				DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
				try
				{
					while(!IsThreadDisable)
					{
						Log.i("info", "准备接受");
						lock.acquire();
						datagramSocket.receive(datagramPacket);
						
						Message msg = Message.obtain();
						msg.what = 1;
						Bundle data = new Bundle();
						data.putByteArray("image", Arrays.copyOf(message, datagramPacket.getLength()));
						data.putInt("len", datagramPacket.getLength());
						msg.setData(data);
						
						handler.sendMessage(msg);
						lock.release();
					}
					System.out.println("close");
					datagramSocket.close();
				} catch (IOException e)
				{
					e.printStackTrace();
					// A receive that throws, as when the socket is closed, still holds the lock.
					if (lock.isHeld())
					{
						lock.release();
					}
					if (datagramSocket != null && datagramSocket.isConnected())
					{
						datagramSocket.close();
					}
				}
			} catch (SocketException e)
			{
				e.printStackTrace();
				if (datagramSocket != null && datagramSocket.isConnected())
				{
					datagramSocket.close();
				}
			}
		}

		public static void send(String message)
		{
			if(message == null){
				message="Hello IdeasAndroid!";
			}
			int server_port = 19211;
			Log.d("UDP Demo", "UDP发送数据:" + message);
			DatagramSocket s = null;
			try 
			{
				s = new DatagramSocket();
			} 
			catch (SocketException e) 
			{
				e.printStackTrace();
			}
			InetAddress local = null;
			try 
			{
				local = InetAddress.getByName("255.255.255.255");
			} 
			catch (UnknownHostException e) 
			{
				e.printStackTrace();
			}
			int msg_length = message.getBytes().length;
			byte[] messageByte = message.getBytes();
			DatagramPacket p = new DatagramPacket(messageByte, msg_length,local, server_port);
			try {
				s.send(p);
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run()
		{
			StartListen(); // 作服务器端        
		}
		
		public Boolean getIsThreadDisable()
		{
			return IsThreadDisable;
		}
		
		/**
		 * Closing the socket makes the blocked receive throw, so the listener leaves through its
		 * IOException handler, which releases the lock.
		 */
		public void setIsThreadDisable(Boolean isThreadDisable)
		{
			IsThreadDisable = isThreadDisable;
			if (datagramSocket != null)
			{
				datagramSocket.close();
			}
		}
	}
