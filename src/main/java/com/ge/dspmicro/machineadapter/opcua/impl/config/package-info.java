// The XML file's elements bind to the fields of these classes.
@XmlAccessorType(XmlAccessType.FIELD)
package com.ge.dspmicro.machineadapter.opcua.impl.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
