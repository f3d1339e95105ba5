package com.evrivel.ue4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native side of SCWebSocket, which is not part of this project: a Robolectric shadow,
 * named in robolectric.properties, whose nativeOnEvent hands each event to the listener that drives its handle, as
 * the engine's object for that handle would get it.
 */
@Implements(SCWebSocket.class)
public class ShadowSCWebSocket
{
	/** The engine's object behind one handle. */
	public interface Listener
	{
		void onEvent(int Type, int Code, boolean bWasClean, byte[] Data);
	}

	private static final Map<Long, Listener> Listeners = new ConcurrentHashMap<Long, Listener>();

	public static void register(long Handle, Listener Target)
	{
		Listeners.put(Handle, Target);
	}

	@Implementation
	protected static void nativeOnEvent(long Handle, int Type, int Code, boolean bWasClean, byte[] Data)
	{
		Listener Target = Listeners.get(Handle);
		if (Target != null)
		{
			Target.onEvent(Type, Code, bWasClean, Data);
		}
	}
}
