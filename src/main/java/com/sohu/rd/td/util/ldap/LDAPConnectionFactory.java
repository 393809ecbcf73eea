/*
 * Builds an LDAP directory context through JNDI and closes one when done. getDirContext puts the
 * factory class, server URL, an optional connect timeout, simple authentication and the admin
 * principal and password from an LDAPAuthenticationParameter into environment properties. It then
 * binds with them. It also switches on SSL when asked.
 */
package com.sohu.rd.td.util.ldap;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

public class LDAPConnectionFactory {

	static Logger log = Logger.getLogger(LDAPConnectionFactory.class.getName());

	private LDAPConnectionFactory() {
	}

	/**
	 * Accepts null and never throws. A failed close is printed and logged, so callers can use this
	 * in cleanup code.
	 */
	public static void closeDirContext(DirContext dirObj) {
		try {
			if (dirObj != null) {
				dirObj.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("not close DirContext");
		}
	}

	public static DirContext getDirContext(LDAPAuthenticationParameter env)
			throws NamingException {
		Properties mEnv = new Properties();
		mEnv.put("java.naming.authoritative", "true");
		mEnv.put("java.naming.factory.initial", env.factory);
		mEnv.put("java.naming.provider.url", env.url);

		// The timeout is set only when it is non-empty. The JNDI LDAP provider reads it as
		// milliseconds; an empty string leaves the provider's default.
		if (env.timeOut != null && env.timeOut.length() != 0) {
			mEnv.put("com.sun.jndi.ldap.connect.timeout", env.timeOut);
		}

		mEnv.put("java.naming.security.authentication", "simple");

		// SSL is used only when securityProtocol is exactly "ssl", which is case-sensitive. The
		// trust store path goes into JVM system properties, so it applies to every later SSL
		// connection in the process.
		if (env != null && "ssl".equals(env.securityProtocol)) {
			mEnv.put("java.naming.security.protocol",
					env.securityProtocol);
			System.setProperty("javax.net.ssl.trustStore", env.sslTrustStore);
		}

		mEnv.put("java.naming.security.principal", env.adminUID);
		mEnv.put("java.naming.security.credentials", env.adminPWD);
		DirContext ldapContext = null;
		log.debug("Constants.INITDirContext");

		// The bind happens here. Bad credentials or an unreachable server raise NamingException to
		// the caller. The caller then owns the context and should release it through
		// closeDirContext.
		ldapContext = new InitialDirContext(mEnv);
		log.debug("LDAPConnectionFactory:Constants.INITDirContextConstants.SUCCESS");
		return ldapContext;
	}
}
