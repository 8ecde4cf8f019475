/*
 * Checks an OPC-UA server's certificate while the client connects. The constructor reads the
 * truststore once into a list that is only read afterwards. Each check looks at the first
 * certificate of the chain: its validity dates first, then, unless untrusted servers are accepted,
 * whether it is in the list or was signed by a key in it. Milo may call either
 * validateCertificateChain overload, and both run the same check.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;

import com.ge.dspmicro.machineadapter.opcua.impl.util.OPCUASecurityException;
import com.ge.dspmicro.machineadapter.opcua.impl.util.OPCUASecurityUtil;

// Accepts the server's certificate only within its dates and when it is in the truststore or signed by one there.
public class OPCUACertificateValidator implements ClientCertificateValidator {
	/**
	 * Entries that are not X.509 are left out. A private-key entry adds the first certificate of
	 * its chain, which is what KeyStore.getCertificate gives for such an entry.
	 */
	private final List<X509Certificate> trustedCertificates = new ArrayList<X509Certificate>();
	private final boolean acceptUntrusted;

	// acceptUntrusted lets a certificate pass that the truststore does not vouch for.
	public OPCUACertificateValidator(String truststorePath, String truststoreType, char[] password, boolean acceptUntrusted)
			throws OPCUASecurityException, KeyStoreException {
		KeyStore truststore = OPCUASecurityUtil.loadKeyStore(truststorePath, password, truststoreType);
		for (String alias : Collections.list(truststore.aliases())) {
			Certificate certificate = truststore.getCertificate(alias);
			if (certificate instanceof X509Certificate) {
				trustedCertificates.add((X509Certificate) certificate);
			}
		}
		this.acceptUntrusted = acceptUntrusted;
	}

	@Override
	public void validateCertificateChain(List<X509Certificate> certificateChain) throws UaException {
		// Only the first certificate, the server's own, is examined. An issuer further up the
		// chain counts only if it is itself in the truststore.
		X509Certificate certificate = certificateChain.get(0);
		try {
			// This runs before the trust check, so an expired or not-yet-valid certificate fails
			// with Bad_CertificateTimeInvalid even when it is trusted or untrusted servers are
			// accepted.
			certificate.checkValidity();
		} catch (CertificateException e) {
			throw new UaException(StatusCodes.Bad_CertificateTimeInvalid, e);
		}
		if (!acceptUntrusted && !isTrusted(certificate)) {
			throw new UaException(StatusCodes.Bad_SecurityChecksFailed, certificate.getSubjectX500Principal().getName());
		}
	}

	@Override
	public void validateCertificateChain(List<X509Certificate> certificateChain, String applicationUri, String... validHostNames)
			throws UaException {
		validateCertificateChain(certificateChain);
	}

	/**
	 * A certificate is trusted when it equals a truststore entry or its signature verifies against
	 * an entry's public key. A failed verification moves on to the next entry, and an empty
	 * truststore trusts nothing.
	 */
	private boolean isTrusted(X509Certificate certificate) {
		for (X509Certificate trusted : trustedCertificates) {
			if (trusted.equals(certificate)) {
				return true;
			}
			try {
				certificate.verify(trusted.getPublicKey());
				return true;
			} catch (GeneralSecurityException e) {
				// not signed by this one
			}
		}
		return false;
	}
}
