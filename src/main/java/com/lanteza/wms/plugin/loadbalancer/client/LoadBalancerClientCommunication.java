/*
 * Runs one exchange with the load balancer for each report. init creates the encrypter, decrypter,
 * response processor and data requester from configurable class names and configures them from
 * fields that must be set first. updateDataSet writes the map as JSON, encrypts it and sends it
 * with the current client ID. It then decrypts and parses the answer and hands it to the response
 * processor. That processor returns a status and may update the shared parameters. The active,
 * connected and connection-attempt values that each exchange leaves behind are what the client
 * reads.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.plugin.loadbalancer.encryption.ILoadBalancerDecrypt;
import com.lanteza.wms.plugin.loadbalancer.encryption.ILoadBalancerEncrypt;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.utils.ILoadBalancerDataRequester;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.Map;

/**
 * Sends the client's data set to the load balancer as encrypted JSON and acts on the answer: the
 * ID it is given is kept, REGISTER drops it so that the next report registers anew, and STOP makes
 * the communication inactive.
 */
public class LoadBalancerClientCommunication implements ILoadBalancerClientCommunication
{
	private static final Class<LoadBalancerClientCommunication> CLASS = LoadBalancerClientCommunication.class;
	/**
	 * Passed to requestData on every exchange; shorter than the client's five-second report
	 * interval.
	 */
	private static final int REQUEST_TIMEOUT = 3000;

	private String serverIP = "";
	private String serverPort = "1935";
	private String serverPath = "loadbalancerinterface";
	private String serverScheme = "http";
	private String serverKey = "";
	private String clientName = "";
	private boolean debug = false;
	private boolean active = false;
	/**
	 * True only after an answer whose status is COMMUNICATIONS_OK; any failure or other status
	 * clears it.
	 */
	private boolean connected = false;
	/**
	 * Counts exchanges that got no usable answer in a row; any parsed answer resets it to zero.
	 */
	private int connectionAttempts = 0;

	private String encryptorClass = "com.lanteza.wms.plugin.loadbalancer.encryption.LoadBalancerEncrypt";
	private String decryptorClass = "com.lanteza.wms.plugin.loadbalancer.encryption.LoadBalancerDecrypt";
	private String processResponseClass = "com.lanteza.wms.plugin.loadbalancer.client.LoadBalancerClientProcessResponse";
	private String dataRequesterClass = "com.lanteza.wms.plugin.loadbalancer.utils.LoadBalancerURLRequester";
	private String xmlParserClass = "com.lanteza.wms.plugin.loadbalancer.client.LoadBalancerClientXMLParser";

	private ILoadBalancerEncrypt encrypter = null;
	private ILoadBalancerDecrypt decrypter = null;
	private ILoadBalancerClientProcessResponse processResponse = null;
	private ILoadBalancerDataRequester dataRequester = null;
	/**
	 * Holds the client ID sent with every request. The response processor receives it with each
	 * answer, and updateDataSet clears the ID on REGISTER.
	 */
	private final LoadBalancerClientCommunicationParameters parameters = new LoadBalancerClientCommunicationParameters();
	private Logger logger = null;

	@Override
	public boolean init()
	{
		// Every part is created by class name, so each can be swapped through configuration.
		try
		{
			encrypter = (ILoadBalancerEncrypt) Class.forName(encryptorClass).getDeclaredConstructor().newInstance();
			decrypter = (ILoadBalancerDecrypt) Class.forName(decryptorClass).getDeclaredConstructor().newInstance();
			processResponse = (ILoadBalancerClientProcessResponse) Class.forName(processResponseClass).getDeclaredConstructor().newInstance();
			dataRequester = (ILoadBalancerDataRequester) Class.forName(dataRequesterClass).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			logger.LogMessageError(CLASS.toString(), "init() Communication class not found, not initialising: " + e);
			active = false;
			return false;
		}

		encrypter.setLogger(logger);
		// The key must be set before init. With the shown LoadBalancerEncrypt, setKey alone does
		// not rebuild the cipher.
		encrypter.setKey(serverKey);
		encrypter.initialiseEncryptor();

		decrypter.setLogger(logger);
		decrypter.setKey(serverKey);
		decrypter.initialiseDecryptor();

		processResponse.setLogger(logger);

		dataRequester.setLogger(logger);
		dataRequester.setServerIP(serverIP);
		dataRequester.setServerPort(serverPort);
		// The requester is addressed only here, so setServerIP and the other setters called after
		// init do not reach it.
		dataRequester.setServerPath(serverPath);
		dataRequester.setServerScheme(serverScheme);

		// Both ciphers must build. With the shown TEA classes, a key under 16 bytes makes the
		// cipher constructor throw, so init returns false.
		active = encrypter.available() && decrypter.available();
		return active;
	}

	@Override
	public void updateDataSet(Map<String, String> dataSet)
	{
		Map<String, String> answer = null;
		try
		{
			ObjectMapper objectMapper = new ObjectMapper();
			// The client ID is the empty string until the load balancer assigns one.
			String received = dataRequester.requestData(encrypter.encryptData(objectMapper.writeValueAsString(dataSet)), parameters.getClientID(), REQUEST_TIMEOUT);
			// No answer, an empty one or one that does not decrypt to JSON all count as no answer.
			if (received != null)
				answer = objectMapper.readValue(decrypter.decryptData(received), new TypeReference<Map<String, String>>() {});
		}
		catch (Exception e)
		{
			// Serialising, sending, decrypting and parsing failures are all handled the same way
			// as no answer.
			answer = null;
		}

		if (answer == null)
		{
			// No retry happens inside this call; the next attempt comes with the client's next
			// report.
			connectionAttempts++;
			connected = false;
			logger.LogMessageInfo(CLASS.toString(), "updateDataSet() No answer from load balancer " + serverScheme + "://" + serverIP + ":" + serverPort + "/" + serverPath + ", attempts: " + connectionAttempts);
			return;
		}
		connectionAttempts = 0;

		// The processor may store a new client ID in parameters before returning the status.
		int status = processResponse.processCommunicationInformation(answer, parameters);
		// Worked out before the REGISTER and STOP checks, so any status other than
		// COMMUNICATIONS_OK leaves connected false.
		connected = status == ILoadBalancerServer.COMMUNICATIONS_OK;
		if (status == ILoadBalancerServer.COMMUNICATIONS_REGISTER)
		{
			logger.LogMessageInfo(CLASS.toString(), "updateDataSet() Load balancer does not know this client, registering again");
			// The next request then goes out with an empty ID, which asks the load balancer to
			// register this client again.
			parameters.setClientID("");
		}
		else if (status == ILoadBalancerServer.COMMUNICATIONS_STOP)
		{
			logger.LogMessageInfo(CLASS.toString(), "updateDataSet() Load balancer answered STOP");
			// The client's run loop sees this at the top of its next pass, after its sleep, and
			// stops reporting.
			active = false;
		}
	}

	@Override
	public String getServerIP()
	{
		return serverIP;
	}

	@Override
	public void setServerIP(String ip)
	{
		serverIP = ip;
	}

	@Override
	public String getServerPort()
	{
		return serverPort;
	}

	@Override
	public void setServerPort(String port)
	{
		serverPort = port;
	}

	@Override
	public String getServerPath()
	{
		return serverPath;
	}

	@Override
	public void setServerPath(String path)
	{
		serverPath = path;
	}

	@Override
	public String getServerScheme()
	{
		return serverScheme;
	}

	@Override
	public void setServerScheme(String scheme)
	{
		serverScheme = scheme;
	}

	@Override
	public String getServerKey()
	{
		return serverKey;
	}

	@Override
	public void setServerKey(String key)
	{
		serverKey = key;
	}

	@Override
	public String getClientName()
	{
		return clientName;
	}

	@Override
	public void setClientName(String name)
	{
		clientName = name;
	}

	@Override
	public boolean getDebug()
	{
		return debug;
	}

	@Override
	public void setDebug(boolean value)
	{
		debug = value;
	}

	@Override
	public boolean getActive()
	{
		return active;
	}

	@Override
	public void setActive(boolean value)
	{
		active = value;
	}

	@Override
	public void setEncrytorClass(String encrypter)
	{
		encryptorClass = encrypter;
	}

	@Override
	public String getEncryptorClass()
	{
		return encryptorClass;
	}

	@Override
	public void setDecrytorClass(String decrypter)
	{
		decryptorClass = decrypter;
	}

	@Override
	public String getDecryptorClass()
	{
		return decryptorClass;
	}

	@Override
	public ILoadBalancerEncrypt getEncrypter()
	{
		return encrypter;
	}

	@Override
	public ILoadBalancerDecrypt getDecrypter()
	{
		return decrypter;
	}

	@Override
	public String getProcessResponseClass()
	{
		return processResponseClass;
	}

	@Override
	public void setProcessResponseClass(String processResponse)
	{
		processResponseClass = processResponse;
	}

	@Override
	public ILoadBalancerClientProcessResponse getClientProcessResponse()
	{
		return processResponse;
	}

	@Override
	public String getDataRequesterClass()
	{
		return dataRequesterClass;
	}

	@Override
	public void setDataRequesterClass(String requester)
	{
		dataRequesterClass = requester;
	}

	@Override
	public ILoadBalancerDataRequester getDataRequester()
	{
		return dataRequester;
	}

	@Override
	public String getXMLParserClass()
	{
		return xmlParserClass;
	}

	@Override
	public void setXMLParserClass(String xmlparser)
	{
		xmlParserClass = xmlparser;
	}

	@Override
	public boolean getConnected()
	{
		return connected;
	}

	@Override
	public void setConnected(boolean state)
	{
		// The next exchange overwrites this.
		connected = state;
	}

	@Override
	public int getConnectionAttempts()
	{
		// Zero after any parsed answer. Example: three silent load balancer replies in a row give
		// 3.
		return connectionAttempts;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
}
