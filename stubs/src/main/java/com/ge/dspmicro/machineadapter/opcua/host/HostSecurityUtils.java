// Stand-in: the host's security service (no registry serves it). It encrypts a property of a pid's
// configuration (AES-GCM, key made at start), keeps the ciphertext and empties the property.
package com.ge.dspmicro.machineadapter.opcua.host;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

public class HostSecurityUtils implements ISecurityUtils {
	private final Map<String, Dictionary<String, Object>> configurations = new HashMap<String, Dictionary<String, Object>>();
	// pid/property -> { IV, ciphertext }
	private final Map<String, byte[][]> encrypted = new HashMap<String, byte[][]>();
	private final SecretKey secretKey;

	public HostSecurityUtils() throws GeneralSecurityException {
		secretKey = KeyGenerator.getInstance("AES").generateKey();
	}

	public void addConfiguration(String pid, Dictionary<String, Object> properties) {
		configurations.put(pid, properties);
	}

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		// one bundle in this host: every configuration is already its own
	}

	@Override
	public void encryptConfigProperty(String pid, String key) {
		Dictionary<String, Object> properties = configurations.get(pid);
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			byte[] plain = properties.get(key).toString().getBytes(StandardCharsets.UTF_8);
			encrypted.put(pid + '/' + key, new byte[][] { cipher.getIV(), cipher.doFinal(plain) });
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		properties.put(key, "");
	}

	// null when the property was never encrypted
	@Override
	public char[] getDecryptedConfigProperty(String pid, String key) {
		byte[][] stored = encrypted.get(pid + '/' + key);
		if (stored == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, stored[0]));
			return new String(cipher.doFinal(stored[1]), StandardCharsets.UTF_8).toCharArray();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
