/*
 * Sends form-encoded POST requests to one configured server and retries until a 200 reply arrives
 * or the retry count runs out. Callers set the scheme, host, port, path, logger and retry settings
 * before calling requestData. On every attempt, requestData builds the URL from those fields,
 * reads the whole body on success, and waits retryTime milliseconds after each failed attempt.
 * With debug on, each step is written through the logger, so a logger must be set before debug is
 * enabled.
 */
package com.lanteza.wms.plugin.loadbalancer.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LoadBalancerURLRequester implements ILoadBalancerDataRequester
{

	private static final Class<LoadBalancerURLRequester> CLASS = LoadBalancerURLRequester.class;

	public String serverIP = "";
	public String serverPort = "";
	public String serverPath = "";
	/**
	 * Only http or https is accepted by setServerScheme, so this default stays unless one of those
	 * is set.
	 */
	public String serverScheme = "http";
	private boolean debug = false;
	private Logger logger = null;
	/**
	 * Number of attempts requestData makes; zero or less means no request is sent and null is
	 * returned at once.
	 */
	private int retryCount = 5;
	/**
	 * Pause in milliseconds after each failed attempt, including the last one before null is
	 * returned.
	 */
	private long retryTimer = 1000;

	@Override
	public String getServerIP()
	{
		return serverIP;
	}

	@Override
	public void setServerIP(String iserverIP)
	{
		this.serverIP = iserverIP;
	}

	@Override
	public String getServerPath()
	{
		return serverPath;
	}

	@Override
	public void setServerPath(String serverPath)
	{
		this.serverPath = serverPath;
	}

	@Override
	public String getServerPort()
	{
		return serverPort;
	}

	@Override
	public void setServerPort(String serverPort)
	{
		this.serverPort = serverPort;
	}

	@Override
	public String getServerScheme()
	{
		return serverScheme;
	}

	@Override
	public void setServerScheme(String serverScheme)
	{
		// A null value or any other scheme, such as "ftp", is ignored and the previous value is
		// kept; "HTTPS" is stored with its case as given.
		if (serverScheme != null)
		{
			if (serverScheme.equalsIgnoreCase("http") || serverScheme.equalsIgnoreCase("https"))
			{
				this.serverScheme = serverScheme;
			}
		}
	}

	@Override
	public String requestData(String iStreams, String id, int timeout)
	{

		String ret = "";
		int i = 0;
		if (debug)
		{
			logger.LogMessageDebug(CLASS.toString(), "RequestData: Data :'" + iStreams + "'");
			logger.LogMessageDebug(CLASS.toString(), "RequestData: ID :'" + id + "'");
			logger.LogMessageDebug(CLASS.toString(), "RequestData: timeout :'" + timeout + "'");
		}
		// Returns from inside the loop on the first 200 reply that is read in full, and returns
		// null after all attempts fail; callers must tell null apart from an empty body, which
		// comes back as "".
		for (i = 0; i < retryCount; i++)
		{
			// Each attempt starts a new body, so text from a failed read is not kept.
			ret = "";

			String urlString = serverScheme + "://" + serverIP + ":" + serverPort + "/" + serverPath;
			// For example, data "abc" and id "7" give "data=abc&client=7", which is 17 bytes, so
			// the Content-Length header is 17.
			String urlParameters = "data=" + iStreams + "&client=" + id;
			byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
			int postDataLength = postData.length;

			if (debug)
			{
				logger.LogMessageDebug(CLASS.toString(), "retryMore: " + i + ": requestData: " + urlString);
			}

			// A zero timeout becomes 3000 ms; because the parameter itself is changed, later
			// attempts keep that value.
			if (timeout == 0)
				timeout = 3000;

			try
			{
				URL aUrl = new URL(urlString);
				HttpURLConnection aConnection = (HttpURLConnection) aUrl.openConnection();

				aConnection.setConnectTimeout(timeout);
				aConnection.setReadTimeout(timeout);
				aConnection.setRequestMethod("POST"); // set POST method
				aConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				aConnection.setRequestProperty("charset", "utf-8");
				aConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
				aConnection.setDoOutput(true);
				aConnection.setDoInput(true);
				aConnection.setUseCaches(false);
				try (DataOutputStream wr = new DataOutputStream(aConnection.getOutputStream()))
				{
					wr.write(postData);
				}

				// getResponseCode sends the request and waits for the status line, bounded by the
				// read timeout set above.
				int responseCode = aConnection.getResponseCode();

				if ((responseCode != 200) && debug)
					logger.LogMessageDebug(CLASS.getName(), "retry: " + i + ": requestData: is not 200: " + responseCode);

				// ok
				if (responseCode == HttpURLConnection.HTTP_OK)
				{

					if (debug)
						logger.LogMessageDebug(CLASS.getName(), "retry: " + i + ": requestData: Received 200 code");
					try (BufferedReader aReader = new BufferedReader(new InputStreamReader(aConnection.getInputStream(), StandardCharsets.UTF_8)))
					{

						String line = "";

						// readLine drops line endings, so a body of "a\nb" comes back as "ab".
						while ((line = aReader.readLine()) != null)
						{
							ret = ret + line;
						}

						if (debug)
							logger.LogMessageDebug(CLASS.getName(), "retry: " + i + ": requestData: received is :" + ret);
						return ret;
					}
					catch (SocketTimeoutException e)
					{
						if (debug)
							logger.LogMessageDebug(CLASS.getName(), "retry: " + i + ": requestData: socket exception :" + e);
					}
					catch (Exception e)
					{
						if (debug)
							logger.LogMessageDebug(CLASS.getName(), "retry: " + i + ": requestData: reader exception :" + e);
					}
				}
				// Reached after a non-200 reply or a failed read; the attempt is abandoned and the
				// loop sleeps, then retries.
				aConnection.disconnect();

			}
			catch (Exception e)
			{
				// Covers URL, connect, write and status errors; the stack trace is printed
				// whatever the debug setting.
				e.printStackTrace();
				if (debug)
				{
					logger.LogMessageDebug(CLASS.getName(), "retry: " + i + ": requestData: url exception :" + e);
					logger.LogMessageDebug(CLASS.getName(), "retry: " + i + ": requestData: url exception : data received '" + ret + "'");
				}
			}

			// sleep
			synchronized (this)
			{
				try
				{
					mySleep(retryTimer);
				}
				catch (Exception e)
				{

				}
			}
		}
		return null;
	}

	@Override
	public boolean getDebug()
	{
		return debug;
	}

	@Override
	public void setDebug(boolean indebug)
	{
		debug = indebug;
	}

	@Override
	public void setLogger(Logger loggerIn)
	{
		logger = loggerIn;
	}

	@Override
	public int getRetryCount()
	{
		return retryCount;
	}

	@Override
	public void setRetryCount(int iretryCount)
	{
		this.retryCount = iretryCount;
	}

	@Override
	public long getRetryTime()
	{
		return this.retryTimer;
	}

	@Override
	public void setRetryTime(long iretryTimer)
	{
		this.retryTimer = iretryTimer;
	}

	/**
	 * Returns the elapsed milliseconds as an int, at least millis; each pass recomputes the
	 * remaining time, and any exception from waiting is swallowed so the loop keeps checking the
	 * clock.
	 */
	public int mySleep(long millis)
	{
		long start = System.currentTimeMillis();
		int offset = 0;

		// loops until at least millis have passed, returns the elapsed time
		while (true)
		{
			try
			{
				Thread.currentThread().wait(millis - offset);
			}
			catch (Exception e)
			{

			}
			long now = System.currentTimeMillis();
			if (now - start >= millis)
			{
				return (int) (now - start);
			}
			// Remaining time: for example, millis 1000 with 400 elapsed leaves 600 for the next
			// wait.
			offset = (int) (millis - (now - start));
		}
	}
}
