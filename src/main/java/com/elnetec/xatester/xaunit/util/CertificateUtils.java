package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.execution.IContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jasypt.util.text.BasicTextEncryptor;

public class CertificateUtils {

	public static final String WINDOWS_MY = "Windows-MY";

	/**
	 * Reads the certificate data from the context.
	 * 
	 * @param context
	 *            execution context
	 * @return certificate data
	 */
	public static String getCertificateFromContext(IContext context) {
		// The order sets precedence: inline certificate data wins, then a keystore file with a
		// password, then the Windows store looked up by alias.
		if (context.getCertificate().isPresent()) {
			return context.getCertificate().get();
		} else if (context.getKeystorePassword().isPresent()
				&& !context.getKeystore().get().equalsIgnoreCase(WINDOWS_MY)) {
			// The alias Optional is read with get() without a presence check, so a password and
			// keystore with no alias throws here.
			return getCertificateFromFile(context.getKeystore().get(), context.getKeystorePassword().get(),
					context.getCertificateAlias().get());
		} else if (context.getCertificateAlias().isPresent()
				&& context.getKeystore().get().equalsIgnoreCase(WINDOWS_MY)) {
			try {
				return getWindowsKeystore(context.getCertificateAlias().get());
			} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException
					| CertificateException | IOException e) {
				// Failures in the Windows store lookup are printed and fall through to return
				// null, not propagated.
				e.printStackTrace();
			}
		}
		// Null means no certificate source applied or the lookup failed.
		return null;
	}

	/**
	 * Gets the certificate from the Windows keystore
	 * 
	 * @param alias
	 *            certificate alias
	 * @return certificate data
	 */
	public static String getWindowsKeystore(String alias) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, UnrecoverableKeyException {
		String certificate = null;
		KeyStore ks = KeyStore.getInstance(WINDOWS_MY);

		// Point the JSSE trust and key store properties at the Windows stores
		setSecurityProperties(WINDOWS_MY, null, null);

		// The Windows-MY provider takes no stream or password; both nulls load the current user's
		// store.
		ks.load(null, null);
		Certificate cert = ks.getCertificate(alias);

		if (cert != null) {
			// The DER encoding is Base64 encoded as one unbroken line with no PEM header.
			certificate = new String(org.apache.commons.codec.binary.Base64.encodeBase64(cert.getEncoded()));
		}

		return certificate;
	}

	/**
	 * Gets the certificate for a given alias from a keystore file
	 * 
	 * @param keystorePath
	 *            path of the keystore file
	 * @param keystorePassword
	 *            keystore password, may be encrypted
	 * @param certificateAlias
	 *            alias of the certificate
	 * @return certificate data
	 */
	public static String getCertificateFromFile(String keystorePath, String keystorePassword, String certificateAlias) {
		String certificate = null;
		InputStream is = null;

		try {
			File file = new File(keystorePath);
			is = new FileInputStream(file);
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

			// This also repoints the JVM-wide JSSE truststore at this file, so later TLS
			// connections in the process use it.
			setSecurityProperties(null, keystorePath, getPassword(keystorePassword));

			// getPassword runs again here; it yields the same plaintext because decryption is
			// deterministic for a given input.
			keystore.load(is, getPassword(keystorePassword).toCharArray());

			Enumeration<?> enumeration = keystore.aliases();
			String alias;

			// The loop returns the first exact, case-sensitive alias match; if none matches,
			// certificate stays null.
			while (enumeration.hasMoreElements()) {
				alias = (String) enumeration.nextElement();
				if (alias.equals(certificateAlias)) {
					Certificate cert = keystore.getCertificate(alias);
					certificate = new String(org.apache.commons.codec.binary.Base64.encodeBase64(cert.getEncoded()));
					break;
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing file, wrong password or null alias, is swallowed
			// and the method returns null.
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return certificate;
	}

	/**
	 * returns the decrypted password.
	 * 
	 * @param keystorePassword
	 *            keystore password
	 * @return String decrypted password
	 */
	private static String getPassword(String keystorePassword) {
		// A value with the "(encrypted)" prefix is decrypted; any other value is returned as
		// given. A null value throws here.
		boolean isEncrypted = keystorePassword.startsWith("(encrypted)");
		if (isEncrypted) {
			final BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
			// The same encryptor key as for the connection passwords (ConfigEnvironment).
			textEncryptor.setPassword("ENCRYPTOR_PASSWORD");
			String encryptedPassword = StringUtils.substringAfter(keystorePassword, "(encrypted)");
			return textEncryptor.decrypt(encryptedPassword);
		}
		return keystorePassword;
	}

	// Ensure the security properties are set
	public static void setSecurityProperties(String credentialsType, String credentialsPath, String password) {
		// A null type takes this branch, so a null path or password passes straight into
		// System.setProperty, which rejects null values.
		if (!WINDOWS_MY.equalsIgnoreCase(credentialsType)) {
			System.setProperty("javax.net.ssl.trustStore", credentialsPath);
			System.setProperty("javax.net.ssl.trustStorePassword", getPassword(password));
			SSLHelper.saveKeyStorePath(credentialsPath);
			SSLHelper.saveKeyStorePassword(getPassword(password));
		} else {
			// Prioritize Windows keystore over all others:
			System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
			// "NONE" tells JSSE that the store has no file and comes from the named provider type.
			System.setProperty("javax.net.ssl.trustStore", "NONE");
			System.setProperty("javax.net.ssl.keyStoreType", "Windows-MY");
			System.setProperty("javax.net.ssl.keyStore", "NONE");
			// Clearing the saved path and password keeps later SSL setup from reusing a file
			// keystore left over from an earlier call.
			SSLHelper.saveKeyStorePath(null);
			SSLHelper.saveKeyStorePassword(null);
		}
	}
}
