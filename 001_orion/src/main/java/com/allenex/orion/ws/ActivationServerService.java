/*
 * Client-side JAX-WS Service for the activation server. It resolves the default WSDL address once
 * at class load, and its constructors pick either that address or one given by the caller. The
 * getActivationServerPort methods then return a proxy typed as ActivationServerSEI for the one
 * declared port.
 */
package com.allenex.orion.ws;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * Orion Activation Server
 */

@WebServiceClient(
        name = "ActivationServerService",
        wsdlLocation = "http://activation.example:8080/ActivationService/services/ActivationServerPort?wsdl",
        targetNamespace = "http://ws.orion.allenex.com/")
public class ActivationServerService extends Service {

    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://ws.orion.allenex.com/", "ActivationServerService");
    public final static QName ActivationServerPort = new QName("http://ws.orion.allenex.com/", "ActivationServerPort");

    static {
        // Starts null so that a malformed address leaves WSDL_LOCATION null instead of stopping
        // class loading.
        URL url = null;
        try {
            url = new URL("http://activation.example:8080/ActivationService/services/ActivationServerPort?wsdl");
        } catch (MalformedURLException e) {
            // The failure is only logged at INFO level, and construction carries on.
            Logger.getLogger(ActivationServerService.class.getName())
                    .log(Level.INFO,
                            "Can not initialize the default wsdl from {0}", "http://activation.example:8080/ActivationService/services/ActivationServerPort?wsdl");
        }
        // A static final field must be assigned exactly once, so the assignment follows the try
        // rather than sitting inside it.
        WSDL_LOCATION = url;
    }

    /**
     * The caller's WSDL is used with the fixed service name.
     */
    public ActivationServerService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public ActivationServerService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the address resolved in the static block, which may be null if it failed to parse.
     */
    public ActivationServerService() {
        super(WSDL_LOCATION, SERVICE);
    }

    /**
     * @return returns ActivationServerSEI
     */
    @WebEndpoint(name = "ActivationServerPort")
    public ActivationServerSEI getActivationServerPort() {
        // The port name and interface must match the WSDL for the lookup to succeed.
        return super.getPort(ActivationServerPort, ActivationServerSEI.class);
    }

    /**
     * @param features A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return returns ActivationServerSEI
     */
    @WebEndpoint(name = "ActivationServerPort")
    public ActivationServerSEI getActivationServerPort(WebServiceFeature... features) {
        return super.getPort(ActivationServerPort, ActivationServerSEI.class, features);
    }

}
