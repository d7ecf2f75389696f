/*
 * Routes SNMP traffic through the standard dispatcher and, while Browser.d is true, also passes
 * each received and sent message to the owning Browser instance.
 */
package org.snmp4j.clt;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.TransportMapping;
import org.snmp4j.TransportStateReference;
import org.snmp4j.smi.Address;

/**
 * Message dispatcher that also hands incoming and outgoing messages to the browser
 * while the browser's message tracing flag is set.
 */
public class Browser$BrowserMessageDispatcher extends MessageDispatcherImpl
{
	/**
	 * Browser that is given the traffic; set once in the constructor.
	 */
	private Browser browser;
	
	public Browser$BrowserMessageDispatcher(Browser browser)
	{
		super();
		this.browser = browser;
	}
	
	@Override
	public void processMessage(TransportMapping sourceTransport, Address incomingAddress, ByteBuffer wholeMessage, TransportStateReference tmStateReference)
	{
		// The browser gets the incoming message before the normal dispatch runs on it.
		if ( Browser.d ) browser.processMessage(sourceTransport, incomingAddress, wholeMessage, tmStateReference);
		super.processMessage(sourceTransport, incomingAddress, wholeMessage, tmStateReference);
	}
	
	@Override
	protected void sendMessage(TransportMapping outgoingTransport, Address transportAddress, byte[] outgoingMessage, TransportStateReference tmStateReference, long lifetimeSpecified, int processingModel) throws IOException
	{
		super.sendMessage(outgoingTransport, transportAddress, outgoingMessage, tmStateReference, lifetimeSpecified, processingModel);
		// Reached only after the send returns; if it throws IOException, the browser is never
		// given that message.
		if ( Browser.d ) browser.processMessage(outgoingTransport, transportAddress, outgoingMessage);
	}
}
