package com.sohu.rd.td.util.ldap;

/**
 * What LDAPConnectionFactory.getDirContext needs to bind to a directory.
 */
public class LDAPAuthenticationParameter {

	/** the JNDI initial context factory, e.g. com.sun.jndi.ldap.LdapCtxFactory */
	public String factory = null;

	/** e.g. ldap://127.0.0.1:389 */
	public String url = null;

	/** connect timeout in milliseconds; null or empty keeps the provider's default */
	public String timeOut = null;

	/** "ssl" to connect over SSL */
	public String securityProtocol = null;

	/** the trust store file used with ssl */
	public String sslTrustStore = null;

	/** the DN to bind as */
	public String adminUID = null;

	/**
	 * The password bound together with adminUID.
	 */
	public String adminPWD = null;
}
