// Stand-in for the RMI-over-TLS client library (the real server is not available): builds a TLS context from CA certs, a PKCS#12 key and CRLs.
package jp.ac.ixteria.db.rmi.impl;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.*;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.*;

public class RMSSLClientSocketFactory {
	/** Files that do not load are reported on stderr and left out. */
	public static void initialize(File[] caCerts, File pkcs12, File passFile, File[] crls) throws GeneralSecurityException, IOException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null, null);
		for (File f : caCerts) {
			try (InputStream in = new FileInputStream(f)) {
				int i = 0;
				for (java.security.cert.Certificate c : cf.generateCertificates(in)) trust.setCertificateEntry(f.getName() + "#" + i++, c);
			} catch (Exception ex) {
				System.err.println("Cannot load " + f + ": " + ex);
			}
		}
		char[] pass = null;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(passFile), StandardCharsets.UTF_8))) {
			String line = r.readLine();
			pass = (line == null ? "" : line).toCharArray();
		} catch (IOException ex) {
			System.err.println("Cannot load " + passFile + ": " + ex);
		}
		KeyStore keys = null;
		if (pass != null) {
			try (InputStream in = new FileInputStream(pkcs12)) {
				keys = KeyStore.getInstance("PKCS12");
				keys.load(in, pass);
			} catch (Exception ex) {
				System.err.println("Cannot load " + pkcs12 + ": " + ex);
				keys = null;
			}
		}
		List<CRL> crlList = new ArrayList<>();
		for (File f : crls) {
			try (InputStream in = new FileInputStream(f)) {
				crlList.addAll(cf.generateCRLs(in));
			} catch (Exception ex) {
				System.err.println("Cannot load " + f + ": " + ex);
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		if (trust.size() > 0) {
			PKIXBuilderParameters params = new PKIXBuilderParameters(trust, new X509CertSelector());
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crlList)));
			params.setRevocationEnabled(!crlList.isEmpty());
			tmf.init(new CertPathTrustManagerParameters(params));
		} else {
			tmf.init(trust);	// no CA: trusts nothing
		}
		KeyManager[] kms = null;
		if (keys != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			kms = kmf.getKeyManagers();
		}
		SSLContext.getInstance("TLS").init(kms, tmf.getTrustManagers(), null);
		System.err.println("SSL: " + trust.size() + " CA certificate(s), " + crlList.size() + " CRL(s) loaded");
	}
}
