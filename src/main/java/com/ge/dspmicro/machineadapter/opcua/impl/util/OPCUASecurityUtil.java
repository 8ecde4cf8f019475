/*
 * Loads a keystore file of a given type and turns every I/O or security failure into
 * OPCUASecurityException, with a message naming the path.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class OPCUASecurityUtil {

	private OPCUASecurityUtil() {
	}

	// type: JKS, PKCS12, ...
	public static KeyStore loadKeyStore(String path, char[] password, String type) throws OPCUASecurityException {
		// A missing file, an unknown type and a wrong password all end in the catch. The stream is
		// closed either way.
		try (InputStream in = new FileInputStream(path)) {
			KeyStore keyStore = KeyStore.getInstance(type);
			keyStore.load(in, password);
			return keyStore;
		} catch (IOException | GeneralSecurityException e) {
			throw new OPCUASecurityException(Messages.getString("OPCUASecurityUtil.keystore_load_failed", path), e); //$NON-NLS-1$
		}
	}
}
