package com.selvirex.fun_call.objects.receive;

import java.io.Serializable;

/**
 * Serializable connection settings: server, user, pass, provider, port and allowTest, all kept as
 * strings.
 */
public class VoipExtension implements Serializable{
	private static final long serialVersionUID = 90L;
	public String server;
	public String user;
	public String pass;
	public String provider;
	public String port;
	public String allowTest;
}
