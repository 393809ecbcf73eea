/*
 * Tests MailSender, SMTPSender and MailSenderTester against a Wiser SMTP server started before and
 * stopped after each test. Wiser keeps one message per envelope receiver; received parses each
 * stored message with JavaMail and receivers lists their envelope receivers, so the tests check
 * addressing, subject, charset and body. The failure cases are a port where nothing listens and a
 * subject holding a line break.
 */
package com.sohu.rd.td.util.mail;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.test.MailSenderTester;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/** Sends through a Wiser SMTP server on 127.0.0.1, pointed at by mail.smtp.host and mail.smtp.port. */
public class MailTest {
	Wiser wiser;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which getPortAllocated then gives back.
		wiser = Wiser.create(SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1")));
		wiser.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(wiser.getServer().getPortAllocated()));
	}

	@After
	public void stop() {
		wiser.stop();
	}

	/** the received messages, each read by JavaMail, with the envelope receiver first */
	List<MimeMessage> received() throws Exception {
		// Parses each stored raw message with JavaMail, in the order Wiser holds them.
		List<MimeMessage> messages = new ArrayList<MimeMessage>();
		for (WiserMessage m : wiser.getMessages())
			messages.add(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(m.getData())));
		return messages;
	}

	List<String> receivers() {
		List<String> to = new ArrayList<String>();
		// One entry per receiver, so one send to two addresses gives two entries.
		for (WiserMessage m : wiser.getMessages())
			to.add(m.getEnvelopeReceiver());
		return to;
	}

	/**
	 * A sender to two addresses; each test adds its subject, content and any other settings.
	 */
	MailSender sender(String subject, String content) {
		MailSender sender = new MailSender();
		sender.setSmtp("127.0.0.1");
		sender.setFromUser("from@mail.example");
		sender.setToUsers(new String[] { "a@mail.example", "b@mail.example" });
		sender.setSubject(subject);
		sender.setContent(content);
		return sender;
	}

	@Test
	public void mailSenderSendsPlainAndHtml() throws Exception {
		assertTrue(sender("plain", "just text").send());
		assertEquals("[a@mail.example, b@mail.example]", receivers().toString());
		MimeMessage plain = received().get(0);
		assertEquals("plain", plain.getSubject());
		assertEquals("just text", plain.getContent().toString().trim());

		// Non-ASCII text checks that the charset carries through the subject and body.
		String html = "<html><body><b>你好</b>, mail</body></html>";
		MailSender sender = sender("主题 html", html);
		sender.setCcUsers(new String[] { "c@mail.example" });
		sender.setBccUsers(new String[] { "d@mail.example" });
		sender.setHtml(true);
		sender.setEncode("UTF-8");
		// Cleared so only the three sends below are counted.
		wiser.getMessages().clear();
		assertTrue(sender.send());
		assertTrue(sender.sendHtmlEx("gbk"));
		assertTrue(sender.sendHtml_bp());
		// Three sends, each to four receivers (two To, one CC, one BCC), give 12 messages.
		assertEquals(12, wiser.getMessages().size());
		assertTrue(receivers().contains("d@mail.example"));
		for (MimeMessage m : received()) {
			assertEquals("主题 html", m.getSubject());
			assertEquals("c@mail.example", m.getRecipients(Message.RecipientType.CC)[0].toString());
			Object content = m.getContent();
			// Some send methods wrap the HTML in a multipart body; then its first part must be the
			// HTML.
			if (content instanceof Multipart) {
				assertTrue(((Multipart) content).getBodyPart(0).isMimeType("text/html"));
				content = ((Multipart) content).getBodyPart(0).getContent();
			} else {
				assertTrue(m.getContentType(), m.isMimeType("text/html"));
			}
			assertTrue(content.toString(), content.toString().trim().endsWith(html));
		}

		// closedPort gives a port whose socket was just closed, so nothing listens there and send
		// returns false.
		System.setProperty("mail.smtp.port", String.valueOf(closedPort()));
		assertFalse(sender("lost", "nobody listens").send());
	}

	static int closedPort() throws Exception {
		// Backlog 1 on loopback; getLocalPort still gives the port after close.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return socket.getLocalPort();
	}

	@Test
	public void smtpSenderWritesHeadersThenBody() throws Exception {
		SMTPSender sender = new SMTPSender("from@mail.example", new String[] { "a@mail.example" },
				new String[] { "c@mail.example" }, new String[] { "d@mail.example" }, "hello",
				"<p>line one 中文</p>\r\n.dot line", true);
		// written in the charset its header declares, with the blind copy in no header
		assertTrue(sender.execute("gb2312"));
		// The envelope holds To, CC and BCC receivers.
		assertEquals("[a@mail.example, c@mail.example, d@mail.example]", receivers().toString());
		MimeMessage m = received().get(0);
		assertEquals("hello", m.getSubject());
		assertEquals("c@mail.example", m.getHeader("CC")[0]);
		// The blind copy is a receiver but appears in no header.
		assertNull(m.getHeader("BCC"));
		assertTrue(m.isMimeType("text/html"));
		// The line starting with a dot comes back whole.
		assertEquals("<p>line one 中文</p>\r\n.dot line", m.getContent().toString().trim());

		// A subject with a line break and a BCC header line is refused: execute returns false and
		// the count stays 3.
		sender.setSubject("hello\r\nBCC: x@mail.example");
		assertFalse(sender.execute());
		assertEquals(3, wiser.getMessages().size());
	}

	@Test
	public void mailSenderTesterSendsTheFileThroughTheSetting() throws Exception {
		// The test writes the body at the path MailSenderTester reads and deletes it in the
		// finally block.
		File body = new File("d:\\mail.txt");
		Files.write(body.toPath(), "<html><body>\nfrom the file\n</body></html>\n".getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			MailSenderTester.main(new String[0]);
		} finally {
			System.setOut(out);
			body.delete();
		}
		// MailSenderTester prints the result of its send.
		assertEquals("true", printed.toString().trim());
		MimeMessage m = received().get(0);
		assertEquals("test", m.getSubject());
		// The file's line breaks are gone from the body that arrives.
		assertEquals("<html><body>from the file</body></html>", m.getContent().toString().trim());
	}
}
