/*
 * Sends one request over TCP on a background thread and hands the reply back through
 * UtilsMsg.process. putRequest starts a TcpThread. Its send path runs execute, which calls
 * connect, then sendMsg, then readMsg. These must run in that order, because they share the socket
 * and stream fields that connect sets. Both directions use the same framing: an 8-digit
 * zero-padded decimal byte count followed by the body. Failure codes from each step are turned
 * into error messages by send.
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

public class ConnTcpTrack
{
	/**
	 * Returns 0 as soon as the thread starts, so the caller never sees the outcome here; results
	 * and errors arrive later through UtilsMsg.process.
	 */
	public static int putRequest(CmdRequest cli)
	{
		TcpThread t1=new TcpThread(cli);
		t1.start();
		return 0;
	}
	public static class TcpThread extends Thread
	{
		private CmdRequest _req=null;
		private Socket client;
		private PrintWriter sockOutStream;
		private InputStream sockInStream;
		private String _recv;
		public TcpThread(CmdRequest cli)
		{
	      _req=cli;
	    }
		/**
		 * Stores rsp in _req._code and, only when the request carries a handler, posts a Message
		 * with the request as obj and code as arg1.
		 */
		public void response(int code,String rsp)
		{
			_req._code=rsp;
			if(_req._h!=null)
			{
				Message msg=new Message();
				msg.obj=_req;
				msg.arg1=code;
				_req._h.sendMessage(msg);
			}
		}
	    /**
	     * With no request the thread just sleeps 100 ms and ends.
	     */
	    public void run()
	    {
			if(_req!=null)
			{
				send();
			}
			else
			{
				try
				{
					Thread.sleep(100);
				}catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
	    }
	    /**
	     * Maps execute's result to an error message: 1 (read timeout) gives EC0121, -1 gives
	     * EC0122, -2 and -3 give EC0120, and -4 gives EC0124. Code 0 is not handled here because
	     * readMsg delivers the reply itself.
	     */
	    public void send()
	    {
	    	//check domain
			Server.checkDomain();
	    	switch(execute())
	    	{
	    	case 1:
				UtilsMsg.process(_req,1,"EC0121");
				break;
	    	case -1: 
				UtilsMsg.process(_req,1,"EC0122");
				break;
	    	case -2: 
	    	case -3: 
				UtilsMsg.process(_req,1,"EC0120");
				break;
	    	case -4:
				UtilsMsg.process(_req,1,"EC0124");
				break;
	    	}
	    }
	    /**
	     * Returns connect's nonzero code as is, -3 if the socket is not connected after the write,
	     * and otherwise readMsg's code.
	     */
	    public int execute()
	    {
	      int iret=connect();
	      if(iret!=0) return iret;
	      sendMsg();
	      if(client.isConnected())
	      {
			try
			{
				iret=readMsg();
			}catch(java.lang.OutOfMemoryError oom)
			{
				oom.printStackTrace();
			}
	      }
	      else
	        return -3;
	      return iret;
	    }
	    /**
	     * Tries _domain, then _domain2, then _domain3, then _ip, each with a 3-second connect
	     * timeout and the request's read timeout. An UnknownHostException on _domain returns -2 at
	     * once with no fallback, and running out of hosts returns -4.
	     */
	    public int connect()
	    {
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			try
			{
				InetAddress addr;
				InetSocketAddress remoteaddr;
				addr = InetAddress.getByName(this._req._domain);
				remoteaddr = new InetSocketAddress(addr, this._req._port);
				client = new Socket();
				client.connect(remoteaddr, 3000);
				sockOutStream = new PrintWriter(client.getOutputStream(), true);
				sockInStream = client.getInputStream();
				client.setSoTimeout(this._req._timeout);
				Log.i("lzhTcp", "connect success");
				ControllerHelper.addLoadingText("lang.tips.request");
			}
			catch (UnknownHostException e)
			{
				return -2;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// When _domain2 is empty, _ip is written into the request's _domain2 and tried
				// there; if both are empty the result is -4.
				if (this._req._domain2.isEmpty())
				{
					if (this._req._ip.isEmpty())
					{
						return -4;
					}
					else
						this._req._domain2 = this._req._ip;
				}
				try
				{
					InetAddress addr;
					addr = InetAddress.getByName(this._req._domain2);
					InetSocketAddress remoteaddr = new InetSocketAddress(addr, this._req._port);
					client = new Socket();
					client.connect(remoteaddr, 3000);
					sockOutStream = new PrintWriter(client.getOutputStream(), true);
					sockInStream = client.getInputStream();
					client.setSoTimeout(this._req._timeout);
					Log.i("lzhTcp", "connect success");
					ControllerHelper.addLoadingText("lang.tips.request");
				}
				catch (Exception ex2)
				{
					ex2.printStackTrace();
					// An empty _domain3 ends the chain with -4 without trying _ip.
					if (this._req._domain3.isEmpty())
					{
						return -4;
					}
					try
					{
						InetAddress addr;
						addr = InetAddress.getByName(this._req._domain3);
						InetSocketAddress remoteaddr = new InetSocketAddress(addr, this._req._port);
						client = new Socket();
						client.connect(remoteaddr, 3000);
						sockOutStream = new PrintWriter(client.getOutputStream(), true);
						sockInStream = client.getInputStream();
						client.setSoTimeout(this._req._timeout);
						Log.i("lzhTcp", "connect success");
						ControllerHelper.addLoadingText("lang.tips.request");
					}
					catch (Exception ex3)
					{
						ex3.printStackTrace();
						if (_req._ip.isEmpty())
						{
							return -4;
						}
						else
						{
							try
							{
								InetAddress addr = InetAddress.getByName(this._req._ip);
								InetSocketAddress remoteaddr = new InetSocketAddress(addr, this._req._port);
								client = new Socket();
								client.connect(remoteaddr, 3000);
								sockOutStream = new PrintWriter(client.getOutputStream(), true);
								sockInStream = client.getInputStream();
								client.setSoTimeout(this._req._timeout);
								Log.i("lzhTcp", "connect success");
								ControllerHelper.addLoadingText("lang.tips.request");
							}
							catch (Exception ex4)
							{
								ex4.printStackTrace();
								Log.i("lzhTcp", "connect faild");
								return -4;
							}

						}
					}
				}

			}
			return 0;
	    }
	    /**
	     * Returns false without writing when there is no request.
	     */
	    public boolean sendMsg()
	    {		
	    	if(_req==null)
	    		return false;
			// The prefix counts bytes in the default charset, so a 37-byte body is sent as
			// "00000037" followed by the body.
			sockOutStream.print(String.format(Locale.getDefault(),"%08d",_req._req.getBytes().length));
	    	sockOutStream.print(_req._req);
	   		sockOutStream.flush();
			// Next, if config showcommit is "1", the first four characters of _trcd are "3031",
			// and _mode is not 1, the commit action runs on the UI thread. The equals chain stops
			// early, so substring runs only when showcommit is "1".
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
	   		//动作提交
			if(UtilsApp.gsAppCfg().get("application.config.showcommit").equals("1") 
				&& _req._trcd.substring(0,4).equals("3031")
				&& _req._mode!=1)
	   		{	ConfigActivity.topActivity().runOnUiThread(new Runnable()
					{
				    	public void run()
					{
			    		CmdHelper.ctrlAction(null,"actions.device.commit",-1,"");
					}
				});				
	   		}
	    	return true;
	    }
	    /**
	     * Returns 0 after a complete reply, 1 on read timeout, -1 on an oversized length, early
	     * close, socket error or a header that does not parse, and -2 if the stream ends inside
	     * the header.
	     */
	    public int readMsg()
	    {
			// The reply must fit in 1 MiB; the 512-byte bLen array holds first the header and then
			// each chunk.
			byte[] siGet = new byte[1024*1024];
			byte[] bLen= new byte[512];
			int liLen = 0;
			int curRead = 0;
			int iti=0;
			ControllerHelper.addLoadingText("lang.tips.response");
			try
			{
				// The 8-byte header is read until all of it has arrived or the stream ends.
				curRead=sockInStream.read(bLen, 0, 8);
				while(curRead>0 && curRead<8)
				{
					int n=sockInStream.read(bLen, curRead, 8-curRead);
					if(n<0) { curRead=-1; break; }
					curRead+=n;
				}
				if(curRead==8)
				{
					liLen=Integer.parseInt(new String(bLen,0,8),10);
					if(liLen>siGet.length)
					{
						Log.i("lzhTcp", "readMsg length " + liLen);
						return -1;
					}
					// Reads in chunks of at most 512 bytes. For example, a header of "00002000"
					// gives reads of up to 512, 512, 512 and 464 bytes, each copied to siGet at
					// offset iti.
					while(liLen>0)
					{
						if (liLen > 512)
						{
							curRead = sockInStream.read(bLen, 0, 512);
						}
						else
						{
							curRead = sockInStream.read(bLen, 0, liLen);
						}
						if (curRead < 0)
						{
							Log.i("lzhTcp", "readMsg close ");
							return -1;
						}
						System.arraycopy(bLen, 0, siGet, iti, curRead);
						iti += curRead;
						liLen -= curRead;
					}
					Log.i("lzhTcp", "readMsg :" + liLen);
					// The socket is closed before the reply is processed, so nothing more can be
					// read from it.
					close();
					ControllerHelper.addLoadingText("lang.tips.set");
					this._recv=new String(siGet,0,iti);
					// The reply is processed on the UI thread, using _recv because the Runnable
					// cannot read the local.
					ConfigActivity.topActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
							UtilsMsg.process(_req,0,_recv);
						}
					});
				}
				else if(curRead<0)
				{		
					if(this.sockInStream.available()>0)
						Log.i("lzhTcp", "readMsg close 1");
					else
						Log.i("lzhTcp", "readMsg close ");
					return -2;
				}
			}
			catch (SocketTimeoutException ex)
			{ 			
				// This result becomes EC0121 in send.
				Log.i("lzhTcp", "readMsg timeout ");
				return 1;
			}
			catch (SocketException ex)
			{ 			
				Log.i("lzhTcp", "readMsg SocketException ");
				return -1;
			}
			catch (Exception ex)
			{ 			
				// A header that is not eight digits throws NumberFormatException from parseInt and
				// ends here with -1.
				Log.i("lzhTcp", "readMsg timeout " + ex.toString());
				return -1;
			}
			return 0;
	    }
    	/**
    	 * Errors from close are ignored, so calling it on a socket that is already closed has no
    	 * effect.
    	 */
    	public void close()
    	{
	        try
	       	{ 
				client.close();
	  		}
	      	catch (Exception ex)
	        {
	        }
	        
    	}
	}    	
}
