package com.evrivel.ue4;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the engine's native code, which is not part of this project: under Robolectric it creates an
 * SCWebSocket, connects, sends the given text messages and one binary one when connected, prints every event as the
 * native side receives it, then closes with 1000 and prints the close event.
 *
 * Not part of the test run: mvn -B -ntp test -Dtest=WebSocketExample
 *   [-Dws.url=ws://127.0.0.1:8765/] [-Dws.messages=hello,world] [-Dws.protocols=] [-Dws.headers=Name: value]
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketExample
{
	@Test
	public void run() throws Exception
	{
		// The phone's default hostname verifier checks the name; a plain JVM's refuses every host.
		HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
		final String[] Messages = System.getProperty("ws.messages", "hello,world").split(",");
		final SCWebSocket Socket = new SCWebSocket(1, System.getProperty("ws.url", "ws://127.0.0.1:8765/"),
			System.getProperty("ws.protocols", ""), System.getProperty("ws.headers", ""));
		final LinkedBlockingQueue<Integer> Events = new LinkedBlockingQueue<Integer>();
		ShadowSCWebSocket.register(1, new ShadowSCWebSocket.Listener()
		{
			public void onEvent(int Type, int Code, boolean bWasClean, byte[] Data)
			{
				System.out.println("event " + Type + " code " + Code + " clean " + bWasClean + " "
					+ (Data == null ? "" : Type == 4 ? Data.length + " bytes" : new String(Data, StandardCharsets.UTF_8)));
				if (Type == 0)
				{
					for (String Message : Messages)
					{
						Socket.send(false, Message.getBytes(StandardCharsets.UTF_8));
					}
					Socket.send(true, "binary".getBytes(StandardCharsets.UTF_8));
				}
				Events.add(Type);
			}
		});
		Socket.connect();
		// The connected event and the echoes of the messages, each awaited up to 5 s, unless the connection ends first.
		for (int Count = 0; Count < Messages.length + 2; Count++)
		{
			Integer Early = Events.poll(5, TimeUnit.SECONDS);
			if (Early == null)
			{
				break;
			}
			if (Early == 1 || Early == 2)
			{
				return;
			}
		}
		Socket.close(1000, "done");
		Integer Type;
		do
		{
			Type = Events.poll(10, TimeUnit.SECONDS);
		}
		while (Type != null && Type != 2);
	}
}
