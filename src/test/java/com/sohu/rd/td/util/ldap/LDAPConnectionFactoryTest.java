/*
 * Starts an in-memory LDAP server on a loopback port with one admin login and one account entry,
 * then checks LDAPConnectionFactory against it: a context built from the right login finds the
 * account, a closed context can no longer search, and a wrong password fails when the context is
 * made. The server is shut down in a finally block whatever happens.
 */
package com.sohu.rd.td.util.ldap;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.Test;

public class LDAPConnectionFactoryTest {
	@Test
	public void bindsSearchesRefusesAndCloses() throws Exception {
		// Entries must lie under this base DN.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// The only login the server accepts besides anonymous use.
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
		// Port 0 lets the system pick a free port, read back later by getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("local",
				InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// The base entry is added first, since the child entry below needs its parent to exist.
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		server.add("dn: uid=ann,dc=example,dc=com", "objectClass: account", "uid: ann", "description: tester");
		server.startListening();
		try {
			LDAPAuthenticationParameter env = new LDAPAuthenticationParameter();
			// The JDK's own LDAP context factory.
			env.factory = "com.sun.jndi.ldap.LdapCtxFactory";
			env.url = "ldap://127.0.0.1:" + server.getListenPort();
			env.timeOut = "2000";
			env.adminUID = "cn=admin,dc=example,dc=com";
			env.adminPWD = "secret";
			// Binds as the admin with the fields set above.
			DirContext context = LDAPConnectionFactory.getDirContext(env);
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> found = context.search("dc=example,dc=com", "(uid=ann)", controls);
			// The search finds ann anywhere under the base and reads her description.
			assertEquals("tester", found.next().getAttributes().get("description").get());
			LDAPConnectionFactory.closeDirContext(context);
			try {
				// After closeDirContext, a search must throw NamingException.
				context.search("dc=example,dc=com", "(uid=ann)", controls);
				fail("closed");
			} catch (NamingException expected) {
			}

			env.adminPWD = "wrong";
			try {
				// The bind happens when the context is made, so a wrong password throws
				// AuthenticationException here.
				LDAPConnectionFactory.getDirContext(env);
				fail("bound with a wrong password");
			} catch (AuthenticationException expected) {
			}
		} finally {
			// true also closes the open client connections.
			server.shutDown(true);
		}
	}
}
