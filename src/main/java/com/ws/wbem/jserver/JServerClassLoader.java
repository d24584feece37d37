package com.ws.wbem.jserver;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PermissionCollection;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Special class loader that always returns an instance of java.security.AllPermission.
 */
public class JServerClassLoader extends URLClassLoader
{
    private String          mBaseDir;
    private static final String FILEURL = "file:";
    private static KeyStore mKeyStore = null;
    private static String   mKeystorePassword = null;
    private static String   mKeystoreFile = null;

    /**
     * Any path in pPath that starts with "file:" is formatted with basedir as argument {0}, so
     * mBaseDir must be set before addToClassPath runs.
     */
    public JServerClassLoader(final String basedir, final String pPath, ClassLoader pParent)
    {
	super(new URL[0], pParent);
	mBaseDir = basedir;
	addToClassPath(pPath);
    }

    public JServerClassLoader(final String basedir, final String[] pPaths, ClassLoader pParent)
    {
	super(new URL[0], pParent);
	mBaseDir = basedir;
	if (pPaths != null)
	    for ( String pPath : pPaths )
		addToClassPath(pPath);
    }

    public JServerClassLoader(ClassLoader pParent)
    {
	super(new URL[0], pParent);
    }

    /**
     * Any failure from addURL is rethrown as an IllegalArgumentException with no message and no
     * cause.
     */
    public void addToClassPath(URL url) 
    {
	try 
	    {
		addURL(url);
	    }
	catch (Exception e) 
	    {
		throw new IllegalArgumentException();
	    }
    }

    /**
     * Null or empty paths are ignored. A "file:" prefix is matched case-insensitively, and its {0}
     * is replaced by mBaseDir, so "file:{0}/lib/a.jar" with base "/opt/js" becomes
     * "file:/opt/js/lib/a.jar".
     */
    public void addToClassPath(String path) 
    {
	// Add file to the end of the classpath.
	if (null != path && !path.isEmpty())
	{
	    // Check for the file URL type.
	    try 
	    {
		String spec = path;
		if (path.regionMatches(true, 0, FILEURL, 0, FILEURL.length()))
		    {
			 // MessageFormat treats single quotes and braces as syntax, so a path holding them may
			 // change or make format throw IllegalArgumentException.
			 spec = MessageFormat.format(path, mBaseDir);
		    }
		addToClassPath(new URL(spec));
	    }
	    catch (MalformedURLException e) 
	    {
		throw new IllegalArgumentException();
	    }
	}
    }

    /**
     * The JServerClassLoader.loadClass method.
     * @param name The Class name to load
     * @return class The Class loaded
     */
    public synchronized Class<?> loadClass(String name) 
	throws ClassNotFoundException
    {
	return super.loadClass(name);
    }


    /**
     * Every class defined by this loader gets AllPermission, whatever its code source is.
     */
    @Override
    protected PermissionCollection getPermissions(CodeSource cs) {
        final PermissionCollection pc = (new AllPermission()).newPermissionCollection();
        pc.add(new AllPermission());
        return pc;
    }

 
    /**
     * The keystore fields are static, so this call affects every instance. A cached mKeyStore is
     * dropped, so the next lookup reads the new file.
     */
    public synchronized void setKeystoreInfo(String file, String pw)
    {
	mKeystoreFile = file;
	mKeystorePassword = pw;
	mKeyStore = null;
    }  

     /**
      * When no password is set, every name passes. Otherwise the class must come from a jar whose
      * matching entry is signed by a certificate with an alias in the keystore. Any thrown error
      * yields false.
      */
     public synchronized boolean verifyClassAuthorized(String name)
    {
	if (mKeystorePassword == null)
	{
	    // no keystore, everything passes
	    return true;
	}
	// For example, "a.b.C" becomes "a/b/C.class".
	String classpath = name.replace('.','/')+".class";
	final URL url = findResource(classpath);
	if (url == null)
	    return false;

	final byte[] buffer = new byte[8192];
	try
	{
	    JarFile jf = null;
	    try
	    {
		jf = AccessController.doPrivileged(new PrivilegedExceptionAction<JarFile>() 
		    {
			public JarFile run() throws Exception
			{
			    // The cast assumes a jar: URL. Any other URL type fails the cast, and the outer
			    // catch turns that into false.
			    final JarURLConnection conn = (JarURLConnection)url.openConnection();
			    return conn.getJarFile();
			}
		    });
	    }
	    catch (PrivilegedActionException pae) 
	    {
		SecurityException se = new SecurityException("Cannot verify " + url.toString());
		se.initCause(pae);
		throw se;
	    }
	    // Every entry must be read to the end before JarEntry.getCertificates returns anything, so
	    // this full read has to come before the check loop.
	    Enumeration<JarEntry> entries = jf.entries();
	    while(entries.hasMoreElements())
	    {
		JarEntry je = entries.nextElement();
		BufferedInputStream is = new BufferedInputStream(jf.getInputStream(je));
		try
		{

		    while (is.read(buffer, 0, buffer.length) != -1);
		}
		finally
		{
		    is.close();
		}
	    }
	    Enumeration<JarEntry> e = jf.entries();
	    while(e.hasMoreElements())
	    {
		JarEntry je = e.nextElement();
		if ((je == null) || je.isDirectory())
		    continue;
		if (!je.getName().equalsIgnoreCase(classpath))
		{
		    continue;
		}
		final Certificate[] providerCerts = je.getCertificates();
		if ((providerCerts == null) || (providerCerts.length == 0))
		{
		    // not signed
		    return false;
		}
		// A keystore that was already cached gets one retry after a reload when no certificate
		// matches, so entries added to the file later are picked up. A keystore that was just read
		// gets no retry.
		boolean keystoreRead = false;
		if (mKeyStore == null)
		{
		    readKeystore();
		    if (mKeyStore == null)
		    {
			return false;
		    }
		    keystoreRead = true;
		}
		// There are at most two passes: the cached keystore first, then a freshly reloaded one.
		for (int j = 0; j < 2; j++)
		{
		    if (providerCerts != null)
		    {
			for (Certificate providerCert : providerCerts)
			{
			    try
			    {
				String alias = mKeyStore.getCertificateAlias(providerCert);
				if (alias != null)
				{
				    // authorized
				    return true;
				}
			    }
			    catch (KeyStoreException kse) 
			    {
			    }
			}
		    }
		    if (!keystoreRead)
		    {
			readKeystore();
			if (mKeyStore == null)
			{
			    return false;
			}
			keystoreRead = true;
		    }
		    else
		    {
			// the certificate in the jar was not found in the keystore
			break;
		    }
		}
		// might be multi-jar class file, keep checking the others.
		continue;
	    }
	    return false;
	}
	catch (Throwable pe)
	{
	    return false;
	}
    }

    /**
     * If loading fails, mKeyStore is left as an empty, unloaded instance or a partly loaded one.
     * It is not nulled, so the callers' null checks cannot detect the failure. The stream is
     * closed either way.
     */
    private void readKeystore()
    {
	try
	{
	    if (mKeystoreFile == null)
	    {
		System.out.println("JServerClassLoader keystore name is null");
	    }
	    mKeyStore = KeyStore.getInstance("JKS");
	    try (FileInputStream fileInputStream = new FileInputStream(mKeystoreFile))
	    {
		mKeyStore.load(fileInputStream, mKeystorePassword.toCharArray());
	    }
	}
	catch (Exception e)
	{
	    System.out.println("Could not load provider authorization keystore file or password for this file is invalid: " + mKeystoreFile);
	}
    
    }
}
