// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.device.api.xmlmonitor;

public interface IXmlListener {
	void xmlFileAdded(String xmlFile);
	void xmlFileUpdated(String xmlFile);
	void xmlFileDeleted(String xmlFile);
	String[] getXmlFilesList();
}
