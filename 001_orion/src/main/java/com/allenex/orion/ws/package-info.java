/**
 * Puts every JAXB type in this package in the service's namespace.
 */
@XmlSchema(namespace = "http://ws.orion.allenex.com/")
package com.allenex.orion.ws;

import javax.xml.bind.annotation.XmlSchema;
