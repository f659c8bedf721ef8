/*
 * Plain holder for one proxy's address, login and optional note.
 */
package com.tortara.proxy.struct;

public class HY_ProxyInfo {

	public String proxy_IP;
	public int proxy_port;
	public String proxy_user;
	public String proxy_pass;
	public String msg;	 
}
