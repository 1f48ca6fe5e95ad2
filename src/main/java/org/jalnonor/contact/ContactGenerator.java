/*
 * Fetches contact data from a remote HTTP service as raw response text, through one lazily created
 * shared instance. The constructor reads the domain and credentials from a classpath properties
 * file; decode takes each value as quoted plain text or as reversed Base64. Each query builds a
 * path, and request sends a GET; on a 403 it calls login, then repeats the GET once. Failures
 * reach callers as unchecked RuntimeExceptions.
 */
package org.jalnonor.contact;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.net.util.Base64;

public class ContactGenerator {
	private static ContactGenerator SINGLETON;
	private String domain, username, password;
	/**
	 * A single client is shared, so the session it keeps after login serves later GETs; the
	 * synchronized methods make calls run one at a time.
	 */
	private final HttpClient client = new HttpClient();
	private static final String CHARSET = "utf8";

	public static void main(String[] args) throws HttpException, IOException,
			PermissionDeniedException {
		ContactGenerator instance = ContactGenerator.getInstance();
		System.out.println(instance.getUser("sample.user"));
		System.out.println("=====");
		System.out.println(instance.getAll());
		System.out.println("=====");
		System.out.println(instance
				.getGroup("cn=auction-administrators,ou=applications,ou=groups,dc=bsdn,dc=org"));
	}

	/**
	 * If the constructor throws, SINGLETON stays null and a later call tries again.
	 */
	public static final synchronized ContactGenerator getInstance() {
		if (SINGLETON == null) {
			SINGLETON = new ContactGenerator();
		}
		return SINGLETON;
	}

	/**
	 * 获取所有用户
	 */
	public synchronized String getAll() {
		return request("/contacts");
	}

	/**
	 * 获取指定邮箱的用户
	 * 
	 * @param nickname
	 *            &quot;BSDN邮箱的昵称部分&quot;，非用户完整邮箱。
	 */
	public synchronized String getUser(String nickname) {
		return request(String.format("/contacts/email/%s", encodeSegment(nickname)));
	}

	public synchronized String getGroup(String group) {
		// A group such as a distinguished name becomes one path segment, with its commas and
		// equals signs encoded.
		return request(String.format("/contacts/group/%s", encodeSegment(group)));
	}

	private ContactGenerator() {
		Properties properties = new Properties();
		InputStream is = ContactGenerator.class.getClassLoader()
				.getResourceAsStream("bsdn-contact-api.properties");
		try (is) {
			properties.load(is);
		} catch (IOException e) {
			throw new RuntimeException("Properties Not Found", e);
		}

		this.username = decode(properties.getProperty("username"));
		this.password = decode(properties.getProperty("password"));
		this.domain = decode(properties.getProperty("domain"));
	}

	private String encode(String input) {
		input = new String(Base64.encodeBase64(input.getBytes()));
		return reverse(input);
	}

	// Reverses the Base64 body while keeping trailing '=' padding in place
	private String reverse(String input) {
		if (input == null) {
			return null;
		}
		// A body containing '=' does not match and is returned unchanged, and so is an empty
		// input; "abc==" becomes "cba==".
		Pattern p = Pattern.compile("^([^=]+)(=*)?$");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			input = new StringBuffer(m.group(1)).reverse().toString()
					+ m.group(2);
		}
		return input;
	}

	// Quoted values are taken as plain text, others are reversed Base64
	private String decode(String input) {
		// The value needs at least one character inside the quotes; a bare pair of quotes goes to
		// Base64 decoding.
		Pattern p = Pattern.compile("^\"(.+)\"$");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			input = m.group(1);
		} else {
			input = new String(Base64.decodeBase64(reverse(input)));
		}
		return input;
	}

	private void login() {
		try {
			PostMethod post = new PostMethod(getUri("/j_spring_security_check"));

			String body = String.format("j_username=%s&j_password=%s",
					URLEncoder.encode(this.username, CHARSET),
					URLEncoder.encode(this.password, CHARSET));

			post.setRequestEntity(new StringRequestEntity(body,
					"application/x-www-form-urlencoded", CHARSET));

			// The login status is only printed, so a failed login shows up when the repeated GET
			// fails.
			System.out.println(client.executeMethod(post));
			post.releaseConnection();
		} catch (Exception e) {
			rethrow(e);
		}
	}

	private String request(String path) {
		GetMethod get = new GetMethod(getUri(path));
		String result = "";
		try {
			int code = client.executeMethod(get);
			// The connection is released before login reuses the client, and the same GetMethod
			// then runs again once.
			if (code == 403) {
				get.releaseConnection();
				login();
				code = client.executeMethod(get);
			}
			// For a 404, rethrow wraps Exception("404"), the catch below unwraps it with getCause,
			// and the caller gets one RuntimeException whose cause says "404".
			if (code >= 400) {
				rethrow(new Exception(code + ""));
			}
			result = new String(get.getResponseBody(), Charset.forName(CHARSET));
		} catch (IOException e) {
			rethrow(e);
		} catch (Exception e) {
			rethrow(e.getCause());
		} finally {
			get.releaseConnection();
		}
		return result;
	}

	private void rethrow(Throwable thrown) {
		throw new RuntimeException("系统错误，请联系BSDN", thrown);
	}

	private String getUri(String path) {
		// No separator is added, and every path starts with '/', so the domain should not end with
		// '/'.
		return String.format("%s%s", this.domain, path);
	}

	// One path segment: URL-encoded, with a space as %20 rather than the form's '+'
	private String encodeSegment(String value) {
		// "a b" encodes to "a+b" and then to "a%20b", while a literal '+' is already "%2B".
		return URLEncoder.encode(value, Charset.forName(CHARSET)).replace("+", "%20");
	}
}
