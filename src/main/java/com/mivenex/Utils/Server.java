/*
 * Holds server hosts, URLs, ports and a timeout in static fields with built-in defaults. init()
 * overwrites them from a TreeNode config, and the getters return whatever values are current, so
 * init must run before anything reads an endpoint. checkDomain always returns true.
 */
package com.mivenex.Utils;

public class Server {
	public static boolean checkDomain(){
		return true;
	}
	public static String _domain = "s1.alpha-service.example";
	public static String _domain2 = "s1.beta-service.example";
	public static String _domain3 = "www.gamma-service.example";
	public static String _ip = "203.0.113.10";
	public static String _srv = "www.alpha-service.example";
	public static String _update = "https://www.alpha-service.example/";
	public static String _urlcmd = "https://www.alpha-service.example/mobiinv/do";
	public static String _urlhelp= "https://www.alpha-service.example/app/";
	public static String _urllog= "https://www.alpha-service.example/log/android";
	public static String _mqtt= "tcp://d.alpha-service.example:3313";
	static String gsSrvConfig = "https://www.alpha-service.example/app/";

	public static int _portcmd = 3050;
	public static int _portecho = 7777;
	public static int _portst = 3010;
	public static int _portst2 = 3011;
	public static int _porttrk = 3012;
	public static int _portfile = 7311;

	public static long lgtime;

	public static int _timeout = 15000;
	/**
	 * When "domain" is set it also becomes _srv, and domain2 and domain3 become empty unless
	 * given. When "domain" is missing, the default hosts, ip, update URL and the status and
	 * command ports are restored. Every later key overrides its field only when its string is
	 * non-empty.
	 */
	public static void init(TreeNode cfg){
		if (!cfg.get("domain").isEmpty()) {
			_domain = cfg.get("domain");
			_srv = _domain;
			if (!cfg.get("domain2").isEmpty()) {
				_domain2 = cfg.get("domain2");
			}else{
				_domain2 = "";
			}
			if (!cfg.get("domain3").isEmpty()) {
				_domain3 = cfg.get("domain3");
			}else{
				_domain3 = "";
			}
		}else{
			_domain = "www.alpha-service.example";
			_domain2 = "www.beta-service.example";
			_domain3 = "www.gamma-service.example";
			_ip = "203.0.113.10";
			_srv = "www.alpha-service.example";
			_update = "https://www.alpha-service.example/";
			_portst = 3010;
			_portcmd = 3050;
		}
		if (!cfg.get("ip").isEmpty()) {
			_ip = cfg.get("ip");
		}

		if (!cfg.get("update").isEmpty()) {
			_update = cfg.get("update");
		}
		if (!cfg.get("urlcmd").isEmpty())
			_urlcmd = cfg.get("urlcmd");
		if (!cfg.get("mqtt").isEmpty())
			_mqtt = cfg.get("mqtt");

		if (!cfg.get("portcmd").isEmpty())
			_portcmd = cfg.getInt("portcmd");

		if (!cfg.get("portst").isEmpty())
			_portst = cfg.getInt("portst");

		// Runs after portst is read, so the derived ports follow the configured value: portst 4000
		// gives 4001 and 4002, and the defaults give 3011 and 3012.
		if (!cfg.get("portst2").isEmpty())
			_portst2 = cfg.getInt("portst2");
		else
			_portst2 = _portst + 1;

		if (!cfg.get("porttrk").isEmpty())
			_porttrk = cfg.getInt("porttrk");
		else
			_porttrk = _portst + 2;


		if (!cfg.get("timeout").isEmpty())
			_timeout = cfg.getInt("timeout");

		if (!cfg.get("config").isEmpty())
			gsSrvConfig = cfg.get("config");


	}
	public static String getIp(){
		return  _ip;
	}
	public static String getDomain(){
		return  _domain;
	}
	public static String getMqtt(){
		return  _mqtt;
	}
	public static String getDomain2(){
		return  _domain2;
	}
	public static String getDomain3(){
		return  _domain3;
	}
	public static String getUrl(){
		return  _urlcmd;
	}
	/**
	 * Built from the current _domain and distribution name, not from _urlhelp.
	 */
	public static String getHelp(){
		return  "https://" + _domain + "/app/" + Distribute.getDistribute() + "/";
	}
	public static String getUpdate(){
		return  _update;
	}
	public static int getPortCmd(){
		return  _portcmd;
	}
	public static int getPortStatus(){
		return  _portst;
	}
	public static int getPortStatus2(){
		return  _portst2;
	}
	public static int getPortTrack(){
		return  _porttrk;
	}
	public static String getPortLog(){
		return  _urllog;
	}
	public static int getPortFile(){
		return  _portfile;
	}
	public static int getTimeout() {
		return _timeout;
	}
	public static String getConfig(){
		return gsSrvConfig;
	}
	/**
	 * Follows the same pattern as getHelp, so it changes whenever init replaces _domain.
	 */
	public static String getWxMinAuth(){
		return "https://" + _domain + "/wxauth/" + Distribute.getDistribute() + "/";
	}
}
