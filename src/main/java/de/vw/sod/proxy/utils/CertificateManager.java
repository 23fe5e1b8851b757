package de.vw.sod.proxy.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Manager that enables to load trust managers.
 */
public final class CertificateManager {

	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
	private static final CertificateManager INSTANCE = new CertificateManager();
	private KeyStore keyStore;
	
	/**
	 * Private constructor used by singleton pattern.
	 */
	private CertificateManager() {
	}

	/**
	 * Return the instance.
	 * @return the singleton instance
	 */
	public static CertificateManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Get the key store. If not yet loaded then the key store is loaded here.
	 * @param reload
	 * @return the key store
	 */
	private KeyStore getKeyStore(boolean reload) {
		
		try {
			if (reload || keyStore == null) {
				// The resource is looked up relative to this class's package. A missing resource
				// gives a null stream, which KeyStore.load accepts and which produces an empty key
				// store.
				keyStore = loadKeyStore(getClass().getResourceAsStream("truststore.jks"), "changeit");
			}
			
			return keyStore;
			
		} catch(NullPointerException e) {
			LOGGER.severe("keystore can not be opened: " + e.getMessage());
		}
		
		return null;
	}

	/**
	 * Get the trust managers.
	 * @return array of trust managers.
	 */
	public TrustManager[] getTrustManagers() {
		
		List<X509TrustManager> trustManagerList = new ArrayList<>();
		TrustManagerFactory trustManagerFactory = null;
		
		try {
			trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
			// A null key store makes the factory fall back to its default trust source.
			trustManagerFactory.init(getKeyStore(false));
		} catch (KeyStoreException | NoSuchAlgorithmException e) {
			LOGGER.warning("Could not create trust managers.");
		}
		
		// null is valid for TrustManagerFactory.init(...)
		if(trustManagerFactory != null) {
		    
		    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
		    
		    if(trustManagers != null && trustManagers.length > 0) {
			
			// Extract all X509 trust managers
			for(TrustManager trustManager : trustManagers) {
			    // Only X509 managers are kept, so the result can be empty if the factory failed.
			    if(trustManager instanceof X509TrustManager) {
				trustManagerList.add((X509TrustManager)trustManager);
			    }
			}	
		    }
		}
		
		// Converts the list of X509TrustManager to an array.
		return trustManagerList.toArray(new TrustManager[trustManagerList.size()]);
	}
	
	/**
	 * Load a key store.
	 * @param is
	 * @param keyStorePass
	 * @return the loaded key store or null
	 */
	private KeyStore loadKeyStore(InputStream is, String keyStorePass) {
		
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			// The stream is closed in finally whatever the outcome; a failure returns null.
			ks.load(is, keyStorePass.toCharArray());
			return ks;
		} catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
			LOGGER.severe("Can not open keystore. No connection possible.");
		}  finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOGGER.warning("Stream could not be closed.");
				}
			}
		}
		
		return null;
	}

}
