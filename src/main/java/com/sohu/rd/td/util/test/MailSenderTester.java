/*
 * Reads a whole text file into one string and sends it as the HTML body of a test mail through
 * MailSender, printing whatever send returns.
 */
package com.sohu.rd.td.util.test;

import com.sohu.rd.td.util.mail.MailSender;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MailSenderTester
{

	public static void main(String[] args) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader("d:\\mail.txt"));
		StringBuilder buffer = new StringBuilder();
		String line = null;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				// readLine strips line terminators and nothing is appended in their place, so the
				// file's lines run together in the body.
				buffer.append(line);
			}
		}
		finally
		{
			reader.close();
		}
		
		MailSender sender = new MailSender();
		sender.setFromUser("tester@mail.example");
		sender.setHtml(true);
		// The host comes from the mail.smtp.host system property, and the fallback is used only
		// when that property is unset.
		sender.setSmtp(System.getProperty("mail.smtp.host", "smtp.mail.example"));
		sender.setSubject("test");
		sender.setToUsers(new String[]{"tester@mail.example"});
		sender.setContent(buffer.toString());
		System.out.println(sender.send());
	}

}
