package com.evrivel.ue4;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SCWebSocket driven as the engine drives it, against a raw WebSocket server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SCWebSocketTest
{
	private static long NextHandle = 1;

	private final LinkedBlockingQueue<String> Events = new LinkedBlockingQueue<>();
	private ServerSocket Listen;
	private Socket Peer;
	private DataInputStream In;
	private OutputStream Out;
	private String Request;
	private int Opcode;
	private int LengthByte;

	@After
	public void closeServer() throws Exception
	{
		Listen.close();
	}

	@Test
	public void connectsWithProtocolsAndExtraHeadersToAnIpv6Literal() throws Exception
	{
		Listen = new ServerSocket(0, 1, InetAddress.getByName("::1"));
		int Port = Listen.getLocalPort();
		open("ws://[::1]:" + Port + "/game?id=7", "chat, v2", "X-Token: abc\r\nno colon\r\n: no name\r\nX-Other: 1");
		answer("101 Switching Protocols", null);
		assertEquals("0 0 false ", event());
		assertTrue(Request, Request.startsWith("GET /game?id=7 HTTP/1.1\r\nHost: [::1]:" + Port + "\r\nUpgrade: websocket\r\n"));
		assertTrue(Request, Request.endsWith("Sec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: chat, v2\r\nX-Token: abc\r\nX-Other: 1\r\n\r\n"));
	}

	@Test
	public void connectFailuresAreConnectionErrorsWithTheReason() throws Exception
	{
		Listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String Url = "ws://127.0.0.1:" + Listen.getLocalPort() + "/";
		open("ftp://127.0.0.1/", null, null);
		assertEquals("1 0 false Bad URL scheme", event());
		open("ws:///path", null, null);
		assertEquals("1 0 false Bad URL", event());
		open(Url, null, null);
		answer("403 Forbidden", null);
		assertEquals("1 0 false HTTP 403", event());
		open(Url, null, null);
		answer("101 Switching Protocols", "d3Jvbmc=");
		assertEquals("1 0 false Bad Sec-WebSocket-Accept", event());
		Listen.close();
		open(Url, null, null);
		assertTrue(event().startsWith("1 0 false Connection refused"));
	}

	@Test
	public void wssSendsSniAndChecksTheCertificateName() throws Exception
	{
		// The ClientHello names the host.
		Listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		open("wss://localhost:" + Listen.getLocalPort() + "/", null, null);
		byte[] Hello = new byte[4096];
		Peer = Listen.accept();
		int Length = Peer.getInputStream().read(Hello);
		assertTrue(new String(Hello, 0, Length, ISO_8859_1).contains("\u0000\u0009localhost"));
		Peer.close();
		Listen.close();
		assertTrue(event().startsWith("1 0 false "));

		HeldCertificate Local = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").addSubjectAlternativeName("::1").build();
		HeldCertificate Other = new HeldCertificate.Builder().addSubjectAlternativeName("other.test").build();
		SSLContext.setDefault(new HandshakeCertificates.Builder().addTrustedCertificate(Local.certificate())
			.addTrustedCertificate(Other.certificate()).build().sslContext());
		// The phone's default hostname verifier checks the name; a plain JVM's refuses every host.
		HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
		for (HeldCertificate Held : new HeldCertificate[] { Local, Other })
		{
			Listen = new HandshakeCertificates.Builder().heldCertificate(Held).build().sslContext()
				.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
			open("wss://localhost:" + Listen.getLocalPort() + "/", null, null);
			if (Held == Local)
			{
				answer("101 Switching Protocols", null);
				assertEquals("0 0 false ", event());
			}
			else
			{
				((SSLSocket) Listen.accept()).startHandshake();
				assertEquals("1 0 false Certificate does not match localhost", event());
			}
			Listen.close();
		}
		// An IPv6 literal: no SNI name, and the certificate's address is checked.
		Listen = new HandshakeCertificates.Builder().heldCertificate(Local).build().sslContext()
			.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("::1"));
		open("wss://[::1]:" + Listen.getLocalPort() + "/", null, null);
		answer("101 Switching Protocols", null);
		assertEquals("0 0 false ", event());
	}

	@Test
	public void sendsMaskedFramesWithTheThreeLengthFormsInOrder() throws Exception
	{
		SCWebSocket Socket = openConnected();
		byte[] Medium = new byte[300];
		byte[] Large = new byte[70000];
		Medium[299] = 1;
		Large[69999] = 2;
		Socket.send(false, "hi".getBytes(ISO_8859_1));
		Socket.send(true, Medium);
		Socket.send(true, Large);
		assertEquals("hi", new String(readFrame(), ISO_8859_1));
		assertEquals(0x81, Opcode);
		assertArrayEquals(Medium, readFrame());
		assertEquals(0x82 + "/" + 126, Opcode + "/" + LengthByte);
		assertArrayEquals(Large, readFrame());
		assertEquals(0x82 + "/" + 127, Opcode + "/" + LengthByte);
	}

	@Test
	public void receivesJoinedFragmentsAndAnswersPingsBetweenThem() throws Exception
	{
		openConnected();
		frame(0x81, "one");
		frame(0x02, "ab");
		frame(0x89, "p");
		frame(0x00, "c");
		frame(0x80, "d");
		assertEquals("3 0 false one", event());
		assertEquals("4 0 false abcd", event());
		assertEquals("p", new String(readFrame(), ISO_8859_1));
		assertEquals(0x8A, Opcode);
	}

	@Test
	public void oversizeMessageClosesWith1009AndProtocolErrorWith1002() throws Exception
	{
		openConnected();
		Out.write(new byte[] { (byte) 0x82, 127, 0, 0, 0, 0, 1, 0, 0, 1 });
		assertEquals("2 1009 false Message too big", event());
		assertEquals("\u0003\u00f1Message too big", new String(readFrame(), ISO_8859_1));
		openConnected();
		frame(0x83, "");
		assertEquals("2 1002 false Unknown opcode", event());
		assertEquals("\u0003\u00eaUnknown opcode", new String(readFrame(), ISO_8859_1));
	}

	@Test
	public void closeByTheGameIsCleanWhenAnsweredAnd1006WhenNot() throws Exception
	{
		openConnected().close(1000, "bye");
		assertEquals("\u0003\u00e8bye", new String(readFrame(), ISO_8859_1));
		frame(0x88, "\u0003\u00e8");
		assertEquals("2 1000 true ", event());
		openConnected().close(1001, "away");
		readFrame();
		assertTrue(event().startsWith("2 1006 false "));
	}

	@Test
	public void closeByTheServerIsEchoedAndReportedWithItsCodeAndReason() throws Exception
	{
		openConnected();
		frame(0x88, "\u000f\u00a1gone");
		assertEquals("2 4001 true gone", event());
		assertEquals("\u000f\u00a1", new String(readFrame(), ISO_8859_1));
	}

	@Test
	public void closeBeforeOpenIsAConnectionError() throws Exception
	{
		Listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SCWebSocket Socket = open("ws://127.0.0.1:" + Listen.getLocalPort() + "/", null, null);
		Peer = Listen.accept();
		Socket.close(1000, "");
		assertTrue(event().startsWith("1 0 false "));
	}

	@Test
	public void nothingIsReportedAfterRelease() throws Exception
	{
		// Release closes the socket: the reader's failure that follows is not reported.
		openConnected().release();
		assertNull(Events.poll(1, TimeUnit.SECONDS));
	}

	// helpers

	private SCWebSocket open(String Url, String Protocols, String ExtraHeaders)
	{
		ShadowSCWebSocket.register(NextHandle, (Type, Code, bWasClean, Data) ->
			Events.add(Type + " " + Code + " " + bWasClean + " " + (Data == null ? "" : new String(Data, ISO_8859_1))));
		SCWebSocket Socket = new SCWebSocket(NextHandle++, Url, Protocols, ExtraHeaders);
		Socket.connect();
		return Socket;
	}

	/** Opens a ws:// connection to a new server and waits for the connected event. */
	private SCWebSocket openConnected() throws Exception
	{
		Listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SCWebSocket Socket = open("ws://127.0.0.1:" + Listen.getLocalPort() + "/", null, null);
		answer("101 Switching Protocols", null);
		assertEquals("0 0 false ", event());
		return Socket;
	}

	/** Accepts, reads the upgrade request and answers with the status and the right accept, or the one given. */
	private void answer(String Status, String Accept) throws Exception
	{
		Peer = Listen.accept();
		In = new DataInputStream(Peer.getInputStream());
		Out = Peer.getOutputStream();
		StringBuilder Text = new StringBuilder();
		while (Text.indexOf("\r\n\r\n") < 0)
		{
			Text.append((char) In.read());
		}
		Request = Text.toString();
		Matcher Key = Pattern.compile("Sec-WebSocket-Key: (\\S+)").matcher(Request);
		assertTrue(Key.find());
		byte[] Digest = MessageDigest.getInstance("SHA-1").digest((Key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(ISO_8859_1));
		Out.write(("HTTP/1.1 " + Status + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
			+ (Accept != null ? Accept : Base64.getEncoder().encodeToString(Digest)) + "\r\n\r\n").getBytes(ISO_8859_1));
		Out.flush();
	}

	/** Writes one unmasked server frame with a payload under 126 bytes. */
	private void frame(int First, String Payload) throws Exception
	{
		Out.write(First);
		Out.write(Payload.length());
		Out.write(Payload.getBytes(ISO_8859_1));
		Out.flush();
	}

	/** Reads one client frame, which must be masked; returns the unmasked payload. */
	private byte[] readFrame() throws Exception
	{
		Opcode = In.readUnsignedByte();
		int Second = In.readUnsignedByte();
		assertTrue((Second & 0x80) != 0);
		LengthByte = Second & 0x7F;
		long Length = LengthByte == 126 ? In.readUnsignedShort() : LengthByte == 127 ? In.readLong() : LengthByte;
		byte[] Mask = new byte[4];
		byte[] Payload = new byte[(int) Length];
		In.readFully(Mask);
		In.readFully(Payload);
		for (int I = 0; I < Payload.length; I++)
		{
			Payload[I] ^= Mask[I & 3];
		}
		return Payload;
	}

	private String event() throws Exception
	{
		return Events.poll(10, TimeUnit.SECONDS);
	}
}
