/*
 * Performs one request per background thread over a plain TCP socket, framing both request and
 * response as an 8-digit zero-padded decimal byte length followed by the body. putRequest starts a
 * TcpThread, whose run calls send; send runs execute (connect, sendMsg, readMsg) and turns a
 * failing result into an error code through UtilsMsg.process. A full response reaches
 * UtilsMsg.process with code 0 on the top activity's UI thread, so callers learn the outcome only
 * through these callbacks.
 */
package com.mivenex.Cmd;

import android.os.Message;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsMsg;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public class ConnTcp
{
	public static class TcpThread extends Thread
	{
		private CmdRequest _req;
		private PrintWriter sockOutStream;
		private InputStream sockInStream;
		private Socket client;

		private String _recv;

		public TcpThread(CmdRequest req)
		{
			_req = req;
		}

		/**
		 * Stores detail in the request's _code and posts the request to its handler with errcode
		 * in arg1; with no handler nothing is posted.
		 */
		public void response(int errcode, String detail)
		{
			_req._code = detail;
			if (_req._h != null)
			{
				Message msg = new Message();
				msg.obj = _req;
				msg.arg1 = errcode;
				_req._h.sendMessage(msg);
			}
		}

		@Override
		public void run()
		{
			if (_req != null)
			{
				send();
			}
			else
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
		}

		public void send()
		{
			Server.checkDomain();

			int res = execute();

			// Result 0 needs no message because readMsg already dispatched the response; -2 covers
			// both an unresolvable primary domain and a stream closed before the header, and 1 is
			// a read timeout.
			switch (res)
			{
			case -1:
				UtilsMsg.process(_req, 1, "EC0122");
				break;
			case -2: // 域名错误
			case -3: // 连接错误
				UtilsMsg.process(_req, 1, "EC0120");
				break;
			case -4: // 连接错误
				UtilsMsg.process(_req, 1, "EC0124");
				break;
			case 1:
				UtilsMsg.process(_req, 1, "EC0121");
			}
		}

		public int execute()
		{
			int res = 0;
			// 连接Tcp
			res = connect();
			if (res != 0)
				return res;

			// 发送请求
			sendMsg();

			// 判断请求是否成功
			if (!client.isConnected())
			{
				return -3;
			}

			try
			{
				// 接收响应
				res = readMsg();
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}

			return res;
		}

		/**
		 * Tries _domain, then _domain2 (filled from _ip when empty), then _domain3, then _ip, each
		 * with a 3000 ms connect timeout and _req._timeout as read timeout. Only an
		 * UnknownHostException on _domain returns -2 at once; later failures of any kind move to
		 * the next host, and -4 comes back when a needed fallback is empty or the last attempt
		 * fails.
		 */
		public int connect()
		{
			// 连接
			InetSocketAddress ip = null;
			InetAddress ipaddr = null;
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");

			try
			{
				// try domain
				ipaddr = InetAddress.getByName(_req._domain);
				ip = new InetSocketAddress(ipaddr, _req._port);
				client = new Socket();
				client.connect(ip, 3000);
				sockOutStream = new PrintWriter(client.getOutputStream(), true);
				sockInStream = client.getInputStream();
				client.setSoTimeout(_req._timeout);
				Log.i("lzhTcp", "connect success");
				ControllerHelper.addLoadingText("lang.tips.request");
			}
			catch (UnknownHostException e)
			{
				return -2;
			}
			catch (Exception e)
			{
				e.printStackTrace();

				// try domain2
				if (_req._domain2.isEmpty())
				{
					if (_req._ip.isEmpty())
						return -4;
					// This writes _ip into the request itself, so the final _ip attempt retries
					// the same host.
					_req._domain2 = _req._ip;
				}

				try
				{
					ipaddr = InetAddress.getByName(_req._domain2);
					ip = new InetSocketAddress(ipaddr, _req._port);
					client = new Socket();
					client.connect(ip, 3000);
					sockOutStream = new PrintWriter(client.getOutputStream(), true);
					sockInStream = client.getInputStream();
					client.setSoTimeout(_req._timeout);
					Log.i("lzhTcp", "connect success");
					ControllerHelper.addLoadingText("lang.tips.request");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// 连接错误
					// try domain3
					if (_req._domain3.isEmpty())
						return -4;

					try
					{
						ipaddr = InetAddress.getByName(_req._domain3);
						ip = new InetSocketAddress(ipaddr, _req._port);
						client = new Socket();
						client.connect(ip, 3000);
						sockOutStream = new PrintWriter(client.getOutputStream(), true);
						sockInStream = client.getInputStream();
						client.setSoTimeout(_req._timeout);
						Log.i("lzhTcp", "connect success");
						ControllerHelper.addLoadingText("lang.tips.request");
					}
					catch (Exception exx)
					{
						exx.printStackTrace();
						// try ip
						if (_req._ip.isEmpty())
							return -4;

						try
						{
							ipaddr = InetAddress.getByName(_req._ip);
							ip = new InetSocketAddress(ipaddr, _req._port);
							client = new Socket();
							client.connect(ip, 3000);
							sockOutStream = new PrintWriter(client.getOutputStream(), true);
							sockInStream = client.getInputStream();
							client.setSoTimeout(_req._timeout);
							Log.i("lzhTcp", "connect success");
							ControllerHelper.addLoadingText("lang.tips.request");
						}
						catch (Exception exx2)
						{
							exx2.printStackTrace();
							// 连接错误
							Log.i("lzhTcp", "connect faild");
							return -4;
						}
					}
				}
			}

			return 0;
		}

		public boolean sendMsg()
		{
			if (_req == null)
				return false;

			// 请求发送 固定8位 右对齐 左补0
			String reqhead = String.format(Locale.getDefault(), "%08d", _req._req.getBytes().length);
			sockOutStream.print(reqhead);
			sockOutStream.print(_req._req);
			sockOutStream.flush();

			ControllerHelper.addLoadingText("lang.tips.wait_srv");

			// With showcommit set to "1", codes starting 3031 in any mode other than 1 also open
			// the commit action on the UI thread while the reply is awaited.
			if (UtilsApp.gsAppCfg().get("application.config.showcommit").equals("1") && _req._trcd.substring(0, 4).equals("3031") && _req._mode != 1)
			{
				ConfigActivity.topActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						CmdHelper.ctrlAction(null, "actions.device.commit", -1, "");
					}
				});
			}

			return true;
		}

		/**
		 * Reads the 8-byte header, then the body in chunks of at most 512 into a 512*2048 =
		 * 1,048,576-byte buffer; a larger declared length returns -1. Returns 1 on timeout, -2 on
		 * end of stream before the header, -1 on other socket or parse errors, else 0.
		 */
		public int readMsg()
		{
			int len = 0;
			byte[] buf = new byte[512];
			byte[] rbuf = new byte[512 * 2048 * 1]; // 1M小于
			int ret = -1, totalRead = 0;
			int toRead;
			int readLen = 0;

			ControllerHelper.addLoadingText("lang.tips.response");

			try
			{
				// 响应发送 固定8位 右对齐 左补0
				readLen = sockInStream.read(buf, 0, 8);
				while (readLen > 0 && readLen < 8)
				{
					int n = sockInStream.read(buf, readLen, 8 - readLen);
					// A negative read makes readLen negative, ending the loop and leading to the
					// -2 branch.
					readLen = n < 0 ? n : readLen + n;
				}
				if (readLen == 8)
				{
					len = Integer.parseInt(new String(buf, 0, 8));
					if (len > rbuf.length)
					{
						Log.i("lzhTcp", "readMsg length " + len);
						return -1;
					}
					while (len > 0)
					{
						if (len > 512)
							toRead = 512;
						else
							toRead = len;

						ret = sockInStream.read(buf, 0, toRead);
						if (ret < 0)
						{
							Log.i("lzhTcp", "readMsg close ");
							return -1;
						}
						// ret never exceeds toRead, so totalRead stops at the declared length and
						// stays inside rbuf.
						System.arraycopy(buf, 0, rbuf, totalRead, ret);
						totalRead += ret;
						len -= ret;
					}

					Log.i("lzhTcp", "readMsg :" + len);
					close();

					ControllerHelper.addLoadingText("lang.tips.set");
					_recv = new String(rbuf, 0, totalRead);
					ConfigActivity.topActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							UtilsMsg.process(_req, 0, _recv);
						}
					});
				}
				else if (readLen < 0)
				{
					if (sockInStream.available() > 0)
						Log.i("lzhTcp", "readMsg close 1");
					else
						Log.i("lzhTcp", "readMsg close ");
					// 读取错误
					return -2;
				}
			}
			catch (SocketTimeoutException e)
			{
				// 读取错误
				Log.i("lzhTcp", "readMsg timeout ");
				return 1;
			}
			catch (SocketException e)
			{
				Log.i("lzhTcp", "readMsg SocketException ");
				// 读取错误
				return -1;
			}
			catch (Exception e)
			{
				Log.i("lzhTcp", "readMsg timeout " + e.toString());
				return -1;
			}

			return 0;
		}

		public void close()
		{
			try
			{
				client.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Always returns 0 at once; the result arrives later through UtilsMsg.process or the request's
	 * handler.
	 */
	public static int putRequest(CmdRequest req)
	{
		TcpThread httpthr = new TcpThread(req);
		httpthr.start();
		return 0;
	}
}
