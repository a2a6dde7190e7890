/*
 * Keyboard channel of a KeyDevice: always reports AVALIABE, but isConnected is false and
 * sendCommand returns null. The list adapter uses its status to decide whether to show the access
 * code.
 */
package ekey.app;

import ekey.device.CommandResponse;
import ekey.device.CommunicationInterface;
import ekey.device.KeyDevice;
import ekey.device.KeyDevice.InterfaceType;

import java.util.Map;

public class KeyboardChannel extends CommunicationInterface
{
	public KeyboardChannel(KeyDevice device)
	{
		super(device, InterfaceType.KEYBOARD);
	}

	@Override
	public int getSendTier()
	{
		return 999;
	}

	@Override
	public String getDisplayText(int size)
	{
		return size <= 2 ? "TC"
						 : (size <= 4 ? "Tec"
									  : "Teclado");
	}

	@Override
	public ConnectionStatus getStatus()
	{
		return ConnectionStatus.AVALIABE;
	}

	@Override
	public boolean isConnected()
	{
		return false;
	}

	@Override
	public CommandResponse sendCommand(String command, Map arguments, int sessionId, long timeout)
	{
		return null;//não suportado
	}
}
