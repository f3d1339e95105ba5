package com.evrivel.ue4;

import android.os.Build;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A single WebSocket connection made with plain java.net sockets.
 *
 * Speaks the client handshake and frame protocol on a Socket directly. It handles wss:// connections
 * (TLS with SNI and hostname verification), continuation frames, and control frames arriving
 * interleaved with a fragmented message.
 *
 * The native side is told through nativeOnEvent when a connection opens, fails, closes, or receives
 * data. Send may be called from several threads, so all frames go through one queue that a single
 * writer thread drains: frames are always written whole and in order.
 */
public class SCWebSocket
{
	// Event types handed to nativeOnEvent()
	private static final int EVENT_CONNECTED = 0;
	private static final int EVENT_CONNECTION_ERROR = 1;
	private static final int EVENT_CLOSED = 2;
	private static final int EVENT_TEXT = 3;
	private static final int EVENT_BINARY = 4;

	// WebSocket opcodes (RFC 6455)
	private static final int OPCODE_CONTINUATION = 0;
	private static final int OPCODE_TEXT = 1;
	private static final int OPCODE_BINARY = 2;
	private static final int OPCODE_CLOSE = 8;
	private static final int OPCODE_PING = 9;
	private static final int OPCODE_PONG = 10;

	/** The RFC 6455 GUID used in the Sec-WebSocket-Accept computation */
	private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	/** How long close() waits before dropping the socket, and how long the writer thread is awaited. */
	private static final int CLOSE_TIMEOUT_MS = 5000;

	/** Timeout for connect, TLS handshake, and the HTTP upgrade exchange. */
	private static final int CONNECT_TIMEOUT_MS = 15000;

	/** Incoming messages larger than this are rejected rather than buffered without limit. */
	private static final int MAX_MESSAGE_SIZE = 16 * 1024 * 1024;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Opaque handle to the owning object on the native side */
	private final long Handle;
	private final String Url;
	private final String Protocols;
	private final String ExtraHeaders;

	private final Object Lock = new Object();
	private final SecureRandom Random = new SecureRandom();
	/** Pre-built frames waiting to be written (empty array = shutdown request). */
	private final LinkedBlockingQueue<byte[]> Outgoing = new LinkedBlockingQueue<byte[]>();

	/** The active connection; closed on Release or Close. */
	private Socket Connection;

	private Thread Writer;

	private boolean bStarted;
	/** True while the connection is open and accepting outgoing messages.*/
	private volatile boolean bOpen;

	private boolean bCloseSent;
	private boolean bFinished;
	private volatile boolean bReleased;
	private volatile boolean bAborted;

	public SCWebSocket(long InHandle, String InUrl, String InProtocols, String InExtraHeaders)
	{
		Handle = InHandle;
		Url = InUrl;
		Protocols = InProtocols;
		ExtraHeaders = InExtraHeaders;
	}

	/** Starts the reader thread; only the first call has any effect.*/
	public void connect()
	{
		synchronized (Lock)
		{
			// Guarded by Lock, so concurrent calls start at most one reader.
			if (bStarted)
			{
				return;
			}
			bStarted = true;
		}
		Thread Reader = new Thread(new Runnable()
		{
			public void run()
			{
				runReader();
			}
		}, "SCWebSocket-read");
		Reader.setDaemon(true);
		Reader.start();
	}

	/** Queues one message. Frames are written whole and in order by the writer thread */
	public void send(boolean bBinary, byte[] Data)
	{
		// bOpen is checked without the lock. bCloseSent is checked under it, so no data frame is
		// queued after the close frame.
		if (bOpen)
		{
			synchronized (Lock)
			{
				if (!bCloseSent)
				{
					Outgoing.offer(buildFrame(bBinary ? OPCODE_BINARY : OPCODE_TEXT, Data));
				}
			}
		}
	}

	/** Starts a clean close: a close frame is sent, and the reply either arrives or doesn't.*/
	public void close(int Code, String Reason)
	{
		synchronized (Lock)
		{
			// Not open yet: bAborted makes the reader stop at its next check, and closing the
			// socket breaks any connect or handshake in progress.
			if (!bOpen)
			{
				// Closed before it ever opened: tear everything down.
				bAborted = true;
				closeConnectionLocked();
				return;
			}
			sendCloseLocked(Code, Reason);
		}
		// The watchdog closes the socket that exists now, even if Connection changes later.
		final Socket ToClose = currentConnection();
		// If the reply and EOF don't show up in time, closing the socket makes the reader finish with a 1006.
		Thread Watchdog = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(CLOSE_TIMEOUT_MS);
				}
				catch (InterruptedException ignored)
				{
				}
				closeQuietly(ToClose);
			}
		}, "SCWebSocket-close");
		Watchdog.setDaemon(true);
		Watchdog.start();
	}

	/** The native object is going away: closes without telling it anything, everything else winds down on its own.*/
	public void release()
	{
		// Set before closing, so the failure the reader then sees is never reported to native
		// code.
		bReleased = true;
		synchronized (Lock)
		{
			closeConnectionLocked();
		}
	}

	/**  Everything that touches the network, including the TLS handshake, runs here, never on the game thread.*/
	private void runReader()
	{
		try
		{
			boolean bWasOpen = false;
			try
			{
				URI Uri = new URI(Url);
				// A missing scheme becomes "" and is rejected as a bad scheme.
				String Scheme = (Uri.getScheme() == null) ? "" : Uri.getScheme().toLowerCase(Locale.US);
				boolean bSecure;
				final String Host;
				if (Scheme.equals("wss") || Scheme.equals("https"))
				{
					bSecure = true;
				}
				else if (Scheme.equals("ws") || Scheme.equals("http"))
				{
					bSecure = false;
				}
				else
				{
					throw new IOException("Bad URL scheme");
				}
				// URI.getHost() keeps the brackets of an IPv6 literal; the address is used without them.
				Host = (Uri.getHost() != null) ? Uri.getHost().replace("[", "").replace("]", "") : null;
				if (Host == null || Host.isEmpty())
				{
					throw new IOException("Bad URL");
				}
				// getPort() is -1 when the URL has no port, so the scheme's default is used.
				final int Port = Uri.getPort() > 0 ? Uri.getPort() : (bSecure ? 443 : 80);

				final Socket Plain = new Socket();
				synchronized (Lock)
				{
					// Checked under Lock before publishing the socket, so a release() or close()
					// that already ran cannot miss a socket created after it.
					if (bReleased || bAborted)
					{
						closeQuietly(Plain);
						throw new IOException("Closed");
					}
					Connection = Plain;
				}
				Plain.setTcpNoDelay(true);
				Plain.connect(new InetSocketAddress(Host, Port), CONNECT_TIMEOUT_MS);
				// This timeout also bounds reads during the upgrade exchange.
				Plain.setSoTimeout(CONNECT_TIMEOUT_MS);

				final Socket Sock;
				if (bSecure)
				{
					Sock = startTls(Plain, Host, Port);
					synchronized (Lock)
					{
						if (bReleased || bAborted)
						{
							closeQuietly(Sock);
							throw new IOException("Closed");
						}
						// From here Connection is the TLS socket; closing it also closes Plain
						// because createSocket was given autoClose=true.
						Connection = Sock;
					}

				}
				else
				{
					Sock = Plain;
				}

				InputStream In = new BufferedInputStream(Sock.getInputStream(), 16384);
				OutputStream Out = Sock.getOutputStream();
				handshake(In, Out, Uri, Host, Port, bSecure);
				// Read timeout is cleared once open, so an idle connection is not dropped by the
				// 15-second limit used during connect.
				Sock.setSoTimeout(0);
				// close() arriving after the handshake but before bOpen is set only marks
				// bAborted; without this check the connection would open anyway.
				if (bAborted)
				{
					// close() was called before the connection opened.
					throw new IOException("Closed");
				}
				startWriter(Out);
				// Set only after the writer thread exists, and before EVENT_CONNECTED, so a send()
				// made from the connected callback is queued and drained.
				bOpen = true;
				bWasOpen = true;
				report(EVENT_CONNECTED, 0, false, null);
				readFrames(In);
			}
			catch (Throwable Error)
			{
				// Some exceptions have no message, so the class name is used instead.
				final String Message = (Error.getMessage() != null) ? Error.getMessage() : Error.getClass().getSimpleName();
				// Failures before open report a connection error; failures after open report an
				// abnormal close (1006).
				if (!bWasOpen)
				{
					finish(EVENT_CONNECTION_ERROR, 0, false, Message);
				}
				else
				{
					finish(EVENT_CLOSED, 1006, false, Message);
				}
			}
		}
		finally
		{
			bOpen = false;
			// Writer thread exits when it takes this empty array. Queuing it on every exit path
			// guarantees the writer ends even when the reader fails before or during open.
			Outgoing.offer(new byte[0]);
			synchronized (Lock)
			{
				closeConnectionLocked();
			}
		}
	}

	/** Wraps a connected plain socket in a client TLS session. There is no certificate pinning.*/
	private Socket startTls(Socket Plain, String Host, int Port) throws IOException
	{
		SSLSocketFactory Factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SSLSocket Tls = (SSLSocket) Factory.createSocket(Plain, Host, Port, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			SSLParameters Params = Tls.getSSLParameters();
			List<SNIServerName> Names = new ArrayList<SNIServerName>();
			// An IPv6 literal is no server name, so no SNI is sent for it.
			if (Host.indexOf(':') < 0)
			{
				Names.add(new SNIHostName(Host));
			}
			Params.setServerNames(Names);
			Tls.setSSLParameters(Params);
		}
		else
		{
			// Without SNI the server may hand back the wrong certificate and fail the check below.
			try
			{
				// Before API 24 SNI is set through reflection; if the method is missing, the
				// handshake proceeds without SNI.
				Method SetHostname = Tls.getClass().getMethod("setHostname", String.class);
				SetHostname.invoke(Tls, Host);
			}
			catch (Exception ignored)
			{
			}
		}
		Tls.setSoTimeout(CONNECT_TIMEOUT_MS);
		Tls.startHandshake();
		// SSLSocket does not check the hostname itself, so the default verifier is applied to the
		// finished session.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(Host, Tls.getSession()))
		{
			closeQuietly(Tls);
			throw new SSLPeerUnverifiedException("Certificate does not match " + Host);
		}
		return Tls;
	}

	/** Sends the HTTP/1.1 Upgrade request and reads the response headers up to the blank line.*/
	private void handshake(InputStream In, OutputStream Out, URI Uri, String Host, int Port, boolean bSecure) throws Exception
	{
		byte[] KeyBytes = new byte[16];
		Random.nextBytes(KeyBytes);
		// 16 random bytes encode to a 24-character key.
		String Key = Base64.encodeToString(KeyBytes, Base64.NO_WRAP);

		String Path = Uri.getRawPath();
		if (Path == null || Path.isEmpty())
		{
			Path = "/";
		}
		if (Uri.getRawQuery() != null)
		{
			Path += "?" + Uri.getRawQuery();
		}
		boolean bDefaultPort = (bSecure && Port == 443) || (!bSecure && Port == 80);
		String HostHeader = (Host.indexOf(':') >= 0) ? "[" + Host + "]" : Host;
		if (!bDefaultPort)
		{
			HostHeader += ":" + Port;
		}

		StringBuilder Request = new StringBuilder();
		Request.append("GET ").append(Path).append(" HTTP/1.1\r\n");
		Request.append("Host: ").append(HostHeader).append("\r\n");
		Request.append("Upgrade: websocket\r\n");
		Request.append("Connection: Upgrade\r\n");
		Request.append("Sec-WebSocket-Key: ").append(Key).append("\r\n");
		Request.append("Sec-WebSocket-Version: 13\r\n");
		if (Protocols != null && !Protocols.isEmpty())
		{
			Request.append("Sec-WebSocket-Protocol: ").append(Protocols).append("\r\n");
		}
		if (ExtraHeaders != null)
		{
			for (String Line : ExtraHeaders.split("\r\n"))
			{
				// Lines without a name before a colon are dropped, so an empty line cannot end the
				// request headers early.
				if (Line.indexOf(':') > 0)
				{
					Request.append(Line).append("\r\n");
				}
			}
		}
		Request.append("\r\n");
		Out.write(Request.toString().getBytes(UTF8));
		Out.flush();

		String StatusLine = readLine(In);
		// "HTTP/1.1 101 Switching Protocols" gives "101". An unparsable code stays 0 and fails the
		// check below.
		String[] StatusParts = StatusLine.split(" ");
		int StatusCode = 0;
		if (StatusParts.length >= 2)
		{
			try
			{
				StatusCode = Integer.parseInt(StatusParts[1]);
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		String Accept = null;

		// All headers up to the blank line are consumed before the status is checked.
		for (;;)
		{
			String Line = readLine(In);
			if (Line.isEmpty())
			{
				break;
			}
			int Colon = Line.indexOf(':');
			if (Colon > 0 && Line.substring(0, Colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept"))
			{
				Accept = Line.substring(Colon + 1).trim();
			}
		}
		if (StatusCode != 101)
		{
			throw new IOException("HTTP " + StatusCode);
		}
		MessageDigest Sha1 = MessageDigest.getInstance("SHA-1");
		// Expected is Base64 of SHA-1 over the key plus the GUID. A missing header leaves Accept
		// null, which fails the comparison.
		String Expected = Base64.encodeToString(Sha1.digest((Key + ACCEPT_GUID).getBytes(UTF8)), Base64.NO_WRAP);
		if (!Expected.equals(Accept))
		{
			throw new IOException("Bad Sec-WebSocket-Accept");
		}
	}

	private static String readLine(InputStream In) throws IOException
	{
		ByteArrayOutputStream Line = new ByteArrayOutputStream();
		for (;;)
		{
			int B = In.read();
			if (B < 0)
			{
				throw new EOFException("Connection closed during the upgrade");
			}
			if (B == '\n')
			{
				return new String(Line.toByteArray(), UTF8);
			}
			if (B != '\r')
			{
				Line.write(B);
			}
			// Limits each response line to 16384 bytes.
			if (Line.size() > 16384)
			{
				throw new IOException("Upgrade response too long");
			}
		}
	}

	/** Reads frames until the connection ends. Runs on the reader thread for the entire lifetime of the connection.*/
	private void readFrames(InputStream In) throws IOException
	{
		ByteArrayOutputStream Message = null;
		int MessageOpcode = 0;
		byte[] Header = new byte[8];

		for (;;)
		{
			readFully(In, Header, 2);
			boolean bFin = (Header[0] & 0x80) != 0;
			int Opcode = Header[0] & 0x0F;
			boolean bMasked = (Header[1] & 0x80) != 0; // Masked server frames are unmasked anyway.
			long Length = Header[1] & 0x7F;
			if (Length == 126)
			{
				readFully(In, Header, 2);
				// Two big-endian bytes follow, e.g. 0x01 0x00 gives 256.
				Length = ((Header[0] & 0xFF) << 8) | (Header[1] & 0xFF);
			}
			else if (Length == 127)
			{
				readFully(In, Header, 8);
				Length = 0;
				for (int i = 0; i < 8; ++i)
				{
					Length = (Length << 8) | (Header[i] & 0xFF);
				}
			}
			// Checked before allocating the payload. An 8-byte length with its top bit set reads
			// as negative and is rejected here too.
			if (Length < 0 || Length > MAX_MESSAGE_SIZE)
			{
				failConnection(1009, "Message too big");
				return;
			}

			byte[] Mask = null;
			if (bMasked)
			{
				Mask = new byte[4];
				readFully(In, Mask, 4);
			}
			// The cast is exact because Length is at most MAX_MESSAGE_SIZE here.
			byte[] Payload = new byte[(int) Length];
			readFully(In, Payload, Payload.length);
			if (Mask != null)
			{
				for (int i = 0; i < Payload.length; ++i)
				{
					Payload[i] ^= Mask[i & 3];
				}
			}

			switch (Opcode)
			{
				case OPCODE_TEXT:
				case OPCODE_BINARY:
				{
					// A new TEXT or BINARY frame while a fragmented message is pending is a
					// protocol error (1002).
					if (Message != null)
					{
						failConnection(1002, "Unexpected data frame");
						return;
					}
					if (bFin)
					{
						report((Opcode == OPCODE_TEXT) ? EVENT_TEXT : EVENT_BINARY, 0, false, Payload);
					}
					else
					{
						Message = new ByteArrayOutputStream();
						Message.write(Payload, 0, Payload.length);
						MessageOpcode = Opcode;
					}
					break;
				}
				case OPCODE_CONTINUATION:
				{
					if (Message == null)
					{
						failConnection(1002, "Unexpected continuation");
						return;
					}
					// The limit applies to the whole reassembled message, not just this fragment.
					if (Message.size() + Payload.length > MAX_MESSAGE_SIZE)
					{
						failConnection(1009, "Message too big");
						return;
					}
					Message.write(Payload, 0, Payload.length);
					if (bFin)
					{
						report((MessageOpcode == OPCODE_TEXT) ? EVENT_TEXT : EVENT_BINARY, 0, false, Message.toByteArray());
						Message = null;
					}
					break;
				}
				case OPCODE_PING:
				{
					synchronized (Lock)
					{
						// Nothing may follow our close frame, so pings after it go unanswered.
						if (!bCloseSent)
						{
							Outgoing.offer(buildFrame(OPCODE_PONG, Payload));
						}
					}
					break;
				}
				case OPCODE_PONG:
				{
					break;
				}
				case OPCODE_CLOSE:
				{
					// 1005 is reported when the peer's close frame carries no code.
					int Code = 1005;
					byte[] Reason = new byte[0];
					if (Payload.length >= 2)
					{
						Code = ((Payload[0] & 0xFF) << 8) | (Payload[1] & 0xFF);
						Reason = new byte[Payload.length - 2];
						System.arraycopy(Payload, 2, Reason, 0, Reason.length);
					}
					synchronized (Lock)
					{
						if (!bCloseSent)
						{
							bCloseSent = true;
							// Only the status code is echoed, never the reason; a one-byte payload
							// gets an empty reply.
							byte[] Echo = new byte[(Payload.length >= 2) ? 2 : 0];
							System.arraycopy(Payload, 0, Echo, 0, Echo.length);
							Outgoing.offer(buildFrame(OPCODE_CLOSE, Echo));
						}
					}
					// The close handshake is done once the reply is queued; no need to wait for EOF.
					bOpen = false;
					finish(EVENT_CLOSED, Code, true, Reason);
					// Queued after the close frame, so the writer sends the reply first and then
					// stops.
					Outgoing.offer(new byte[0]);
					// Waits so the queued close reply is written before the finally block closes
					// the socket.
					waitForWriter();
					return;
				}
				default:
				{
					failConnection(1002, "Unknown opcode");
					return;
				}
			}
		}
	}

	/** Closes with the given code, then finishes the connection immediately, without waiting for the closing handshake.*/
	private void failConnection(int Code, String Reason)
	{
		synchronized (Lock)
		{
			sendCloseLocked(Code, Reason);
		}
		bOpen = false;
		finish(EVENT_CLOSED, Code, false, Reason);
		Outgoing.offer(new byte[0]);
		waitForWriter();
	}

	/** Starts the thread that drains the Outgoing queue, one whole frame at a time.*/
	private void startWriter(final OutputStream Out)
	{
		Writer = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					for (;;)
					{
						byte[] Frame = Outgoing.take();
						// Only the shutdown sentinel can be empty, because buildFrame always
						// produces at least six bytes (header plus mask), even for an empty
						// payload.
						if (Frame.length == 0)
						{
							return;
						}
						Out.write(Frame);
						Out.flush();
					}
				}
				catch (Exception Error)
				{
					// The connection is dead, the reader will fail it when its next read errors
					synchronized (Lock)
					{
						closeConnectionLocked();
					}
				}
			}
		}, "SCWebSocket-write");
		Writer.setDaemon(true);
		Writer.start();
	}

	private void waitForWriter()
	{
		// Writer is null if the connection failed before the writer started.
		Thread W = Writer; 
		if (W != null)
		{
			try
			{
				W.join(CLOSE_TIMEOUT_MS);
			}
			catch (InterruptedException ignored)
			{
			}
		}
	}

	/** Queues a close frame if one hasn't been sent yet.*/
	private void sendCloseLocked(int Code, String Reason)
	{
		if (!bCloseSent)
		{
			bCloseSent = true;
			byte[] bytes = (Reason != null) ? Reason.getBytes(UTF8) : new byte[0];
			// A CLOSE frame cannot carry more than 125 bytes (two of which are the code).
			int ReasonLength = Math.min(bytes.length, 123);
			byte[] Payload = new byte[2 + ReasonLength];
			Payload[0] = (byte) ((Code >> 8) & 0xFF);
			Payload[1] = (byte) (Code & 0xFF);
			System.arraycopy(bytes, 0, Payload, 2, ReasonLength);
			Outgoing.offer(buildFrame(OPCODE_CLOSE, Payload));
		}
	}

	/** Builds a final, masked frame: RFC 6455 5.3 mandates client frames be masked.*/
	private byte[] buildFrame(int Opcode, byte[] Payload)
	{
		int Length = Payload.length;
		// Header sizes: 100 bytes gives 2+4=6, 300 gives 2+2+4=8, and 70000 gives 2+8+4=14.
		int HeaderLength = 2 + ((Length < 126) ? 0 : ((Length <= 0xFFFF) ? 2 : 8)) + 4;
		byte[] Frame = new byte[HeaderLength + Length];
		// FIN is always set: outgoing messages are never fragmented.
		Frame[0] = (byte) (0x80 | Opcode);
		int Pos;
		if (Length < 126)
		{
			Frame[1] = (byte) (0x80 | Length);
			Pos = 2;
		}
		else if (Length <= 0xFFFF)
		{
			Frame[1] = (byte) (0x80 | 126);
			Frame[2] = (byte) ((Length >> 8) & 0xFF);
			Frame[3] = (byte) (Length & 0xFF);
			Pos = 4;
		}
		else
		{
			Frame[1] = (byte) (0x80 | 127);
			long L = Length;
			for (int i = 0; i < 8; ++i)
			{
				Frame[2 + i] = (byte) ((L >> (8 * (7 - i))) & 0xFF);
			}
			Pos = 10;
		}
		byte[] Mask = new byte[4];
		Random.nextBytes(Mask);
		System.arraycopy(Mask, 0, Frame, Pos, 4);
		Pos += 4;
		for (int i = 0; i < Length; ++i)
		{
			Frame[Pos + i] = (byte) (Payload[i] ^ Mask[i & 3]);
		}
		return Frame;
	}

	/** Reads exactly Count bytes.*/
	private static void readFully(InputStream In, byte[] Buffer, int Count) throws IOException
	{
		for (int Read = 0; Read < Count;)
		{
			// read may return fewer bytes than asked, so this loops until Count is reached.
			int N = In.read(Buffer, Read, Count - Read);
			if (N < 0)
			{
				throw new EOFException("Connection closed");
			}
			Read += N;
		}
	}

	private Socket currentConnection()
	{
		synchronized (Lock)
		{
			return Connection;
		}
	}

	private void closeConnectionLocked()
	{
		closeQuietly(Connection);
	}

	private static void closeQuietly(Socket S)
	{
		if (S != null)
		{
			try
			{
				S.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/** Reports Close or ConnectionError exactly once.*/
	private void finish(int Type, int Code, boolean bWasClean, String Text)
	{
		finish(Type, Code, bWasClean, (Text != null) ? Text.getBytes(UTF8) : null);
	}

	private void finish(int Type, int Code, boolean bWasClean, byte[] Data)
	{
		synchronized (Lock)
		{
			// Reader failure, failConnection and a received close can all reach here; only the
			// first is reported.
			if (bFinished)
			{
				return;
			}
			bFinished = true;
		}
		report(Type, Code, bWasClean, Data);
	}

	private void report(int Type, int Code, boolean bWasClean, byte[] Data)
	{
		if (!bReleased)
		{
			nativeOnEvent(Handle, Type, Code, bWasClean, Data);
		}
	}

	private native static void nativeOnEvent(long Handle, int Type, int Code, boolean bWasClean, byte[] Data);
}
