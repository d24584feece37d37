package com.ws.wbem.jserver;

import com.ws.utilities.NetworkUtils;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;
import com.ws.wbem.jserver.embed.Protocol;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.StringTokenizer;

/** This is a thin wrapper around JWBEMServer.  It loads JWBEMServer
 *  through a JServerClassLoader built from the configured class path,
 *  and provides methods to start and stop it internally.
 */
public class StartJWBEMServer {

	private static boolean mIsRunning = false;
	
	private static Class<?> mClass;
	
	private static JServerProperties mProperties;
	
	private static final String STARTJWBEMSERVER =  "StartJWBEMServer";
	
	private static final String JWBEMSERVER_CLASS =
	      "com.ws.wbem.jserver.JWBEMServer";
	
	private static final String CLOSE = "close";


	/**
	 * The class path is split on ':' and each piece gets a "file:" prefix. Empty pieces are
	 * dropped by StringTokenizer, so "a::b" gives {"file:a","file:b"}. A null class path gives an
	 * empty array.
	 */
	private static String[] getClassPaths()
	{
	    String[] ret = new String[0];
	    String classpathString = JServerProperties.getClassPath();
	    if(null != classpathString)
	    {
		int count = 0;
		StringTokenizer tok = new StringTokenizer(classpathString,":", false);
		ret = new String[tok.countTokens()];
		while(tok.hasMoreTokens())
		{
		    String path = tok.nextToken();
		    ret[count] = "file:" + path;
		    count++;
		}
	    }  
	    return ret;
	}

	/**
	 * Loads the JWBEM configuration properties
	 *
	 */
	private static void loadPropertyFile() throws Exception {
	    // Without the system property, the base directory is the parent of the working directory.
	    String basedir = System.getProperty("com.ws.jserver.basedir");
	    if (basedir == null) 
		{
		    Path currentRelativePath = Paths.get("..");
		    basedir = currentRelativePath.toAbsolutePath().toString();
		}
	    
		/*
		 * Initialize and read properties
		 */
	    mProperties = new JServerProperties(basedir);


		/*
		 * Determine the default tracing facility
		 */
	    try {
		// This is built only for its side effects, and any failure is ignored.
		new JServerTraceProperties();
	    } catch (Exception e) {
		/*
		 * Problems setting up tracing are ignored.
		 */
	    }

		/*
		 * Determine server host address
		 * Check for configured property of the bind address
		 */
		String bind = JServerProperties.getBindIP();
		String serverIP = bind;
		// An empty or missing bind address falls back to the local IP address.
		if (bind == null || bind.length() == 0) 
		    {
			/*
			 * No bind address configured; fall back to the
			 * local IP address.
			 */
			serverIP = NetworkUtils.getLocalIPAddress();
		    }

		JServerProperties.setServerhost(serverIP);

		// replace any prior existing omca properties file with an empty one
		String portFile = JServerProperties.getOMCAPropertiesFile();
		// The configured name may contain {0} for basedir. The file is recreated empty on every
		// start, and errors are ignored.
		if (portFile != null && portFile.length() > 0) {
		    portFile = MessageFormat.format(portFile, basedir);
		    try {
			File f = new File(portFile);
			if (f.exists())
			    f.delete();
			f.createNewFile();
		    } catch (Exception e) {
			// ignore errors here
			
		    }
		}

	}

	/*
	 * Main method. Simply calls start method.
	 */
    public static void main(String[] args) {
	// "-h" prints usage and exits with status 1. Any other argument is ignored.
	if (args.length == 1)
	    if (args[0].equals("-h")) {
		System.out.println("java -jar jserver.jar");
		System.out.println("Note:\n");
		System.out
		    .println("\tThe following system property may be set to override the base "
			+ "directory: com.ws.jserver.basedir");
		System.exit(1);
	    }

	try {
	    start(null);
	} catch (Throwable e) {
	    Throwable t = e;
	    // Reflection failures arrive wrapped in InvocationTargetException, so the cause is printed
	    // instead.
	    if (null != e.getCause())
		t = e.getCause();
	    t.printStackTrace();
	}
    }
    
	/**
	 * This is synchronized with stopServer on the class. It rejects a second start only when an
	 * earlier start returned non-null, so a null return leaves mIsRunning false and allows another
	 * start.
	 */
	private static synchronized Object start(JWBEMServerProtocolData data)
		throws Exception 
	{
		
		if(mIsRunning)
		    throw new Exception("The J WBEM Server is already running.");
		loadPropertyFile();
	
		/* load JWBEMServer through its own JServerClassLoader */
		JServerClassLoader dynClassLoader =  new JServerClassLoader(JServerProperties.getBasedir(),
						getClassPaths(), StartJWBEMServer.class.getClassLoader());

		// JWBEMServer is loaded through the new loader so its classes get that loader's
		// permissions. Parent-first delegation still applies.
		mClass = dynClassLoader
				.loadClass(JWBEMSERVER_CLASS);
		
		Class<?> [] argTypes = 
			{JWBEMServerProtocolData.class};
		    
		Method embedMethod = 
		    mClass.getDeclaredMethod("setEmbedded",argTypes);

		// getDeclaredMethod throws NoSuchMethodException rather than returning null, so the else
		// branch is never reached.
		if (null != embedMethod)
		{
			// Passing null as the receiver works only because setEmbedded is static. A null data
			// argument is passed on as is.
			embedMethod.invoke(null, data);
		} else {
			throw new Exception(JWBEMSERVER_CLASS + " does not have required method") 
			;
		}
		
		/**
		 * JWBEMServer.StartJWBEMServer takes a JServerProperties parameter. Invoke its static
		 * method to start the J WBEM Server.
		 */
	   	argTypes = new Class<?>[] {JServerProperties.class};
		
		Method method = mClass.getMethod(STARTJWBEMSERVER, argTypes);

		Object ret = method.invoke(null, mProperties);
		
		if(ret != null)
			mIsRunning = true;
		    
		return ret;
		
	}
	
	/**
	 * Every failure, including "already running", is rethrown wrapped in a RuntimeException.
	 */
	public static boolean startServer() {
		boolean started = false;
		try {
			started = (start(null) != null);
		} catch (Throwable x) {
			throw new RuntimeException(x);
		}
		return started;
	}
	
	public static boolean startServer(JWBEMServerProtocolData data) 
	{
		boolean started = false;
	    // Data that fails validation returns false without starting anything.
	    if(validateEmbeddedData(data))
	    {
			try {
				started = (start(data) != null);
			} catch (Throwable x) {
				throw new RuntimeException(x);
			}	    	
	    }
		return started;
	}
	
	/**
	 * This requires an earlier start; if mClass is null, the resulting exception is caught and
	 * false is returned. close runs on a new thread, so true means close was scheduled, not
	 * completed, and mIsRunning is cleared at once.
	 */
	public static synchronized boolean stopServer() { 
        try {
            final Method method = mClass.getMethod(CLOSE);
	    Runnable task = new Runnable()
		{
		    public void run()
		    {
			try
			{   
                method.invoke(null);
			}
			catch(Exception e)
			{			    
			}   
		    }
		};
	    new Thread(task).start();
	    mIsRunning = false;
	}
	catch (Exception e)
        {
	    return false;
        }
	return true;
    }

	/**
	 * This is a private helper method to validate the incoming data.
	 * 
	 * @param data the protocol data to check
	 * @return false if the parameter fails any of the following conditions:
	 * 		null data, no Protocols, no EndPoints, no default enabled EndPoint
	 * otherwise returns true.
	 */
	private static boolean validateEmbeddedData(JWBEMServerProtocolData data)
	{
		// default return value
		boolean ret = false;

		if(null == data)
		{
			return ret;
		}
		
		// Only one default enabled EndPoint on a default enabled
		// Protocol is needed.
		Protocol[] protocols = data.getSupportedProtocols();
		if(null == protocols)
		{
			return ret;
		}
		
		// The search stops at the first default-enabled endpoint on a default-enabled protocol. A
		// null element in either array throws NullPointerException.
		for(int idx = 0; idx < protocols.length && false == ret; idx++)
		{
			Protocol p = protocols[idx];
			if(p.getEnabledDefault())
			{
		        EndPoint[] endPts = p.getEndPoints();
		        if(null == endPts)
		        {
		        	continue;
		        }
		        for(int endPtIdx = 0; endPtIdx < endPts.length && false == ret; endPtIdx++)
		        {
		        	EndPoint e = endPts[endPtIdx];
		        	
		        	if(e.getEnabledDefault())
		        	{
		        		ret = true;
		        	}        	
		        }
			}
		}		
		return ret;
	}
	
	private StartJWBEMServer() {}
	
}
