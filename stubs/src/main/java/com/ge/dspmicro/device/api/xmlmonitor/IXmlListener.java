// Stand-in for the gateway host's XML monitor API (not served by any registry): the members this adapter implements.
package com.ge.dspmicro.device.api.xmlmonitor;

public interface IXmlListener {
	void xmlFileAdded(String xmlFile);
	void xmlFileUpdated(String xmlFile);
	void xmlFileDeleted(String xmlFile);
	String[] getXmlFilesList();
}
