// Stand-in: the OPC UA library's SecurityMode (no registry serves it), naming Milo's policy and mode.
package org.opcfoundation.ua.transport.security;

import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;

/**
 * The OPC Foundation stack's getters return its own SecurityPolicy and MessageSecurityMode types,
 * while this enum's getters return Milo's.
 */
public enum SecurityMode {
	NONE(SecurityPolicy.None, MessageSecurityMode.None),
	BASIC128RSA15_SIGN(SecurityPolicy.Basic128Rsa15, MessageSecurityMode.Sign),
	BASIC128RSA15_SIGN_ENCRYPT(SecurityPolicy.Basic128Rsa15, MessageSecurityMode.SignAndEncrypt),
	BASIC256_SIGN(SecurityPolicy.Basic256, MessageSecurityMode.Sign),
	BASIC256_SIGN_ENCRYPT(SecurityPolicy.Basic256, MessageSecurityMode.SignAndEncrypt),
	BASIC256SHA256_SIGN(SecurityPolicy.Basic256Sha256, MessageSecurityMode.Sign),
	BASIC256SHA256_SIGN_ENCRYPT(SecurityPolicy.Basic256Sha256, MessageSecurityMode.SignAndEncrypt);

	private final SecurityPolicy securityPolicy;
	private final MessageSecurityMode messageSecurityMode;

	SecurityMode(SecurityPolicy securityPolicy, MessageSecurityMode messageSecurityMode) {
		this.securityPolicy = securityPolicy;
		this.messageSecurityMode = messageSecurityMode;
	}

	public SecurityPolicy getSecurityPolicy() { return securityPolicy; }
	public MessageSecurityMode getMessageSecurityMode() { return messageSecurityMode; }
}
