package com.allenex.orion.ws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * 'Orion' Activation Server
 */
@WebService(
        targetNamespace = "http://ws.orion.allenex.com/",
        name = "ActivationServerSEI"
)
@XmlSeeAlso({ObjectFactory.class})
public interface ActivationServerSEI {

    /**
     * Are you there?
     *
     * @return returns java.lang.String
     */
    @WebMethod(action = "urn:Hail")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "hail", targetNamespace = "http://ws.orion.allenex.com/", className = "com.allenex.orion.ws.Hail")
    @ResponseWrapper(localName = "hailResponse", targetNamespace = "http://ws.orion.allenex.com/", className = "com.allenex.orion.ws.HailResponse")
    public String hail();

    /**
     * Activate a Product or Feature
     *
     * @param arg0
     * @return returns java.lang.String
     */
    @WebMethod(action = "urn:Activate")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "activate", targetNamespace = "http://ws.orion.allenex.com/", className = "com.allenex.orion.ws.Activate")
    @ResponseWrapper(localName = "activateResponse", targetNamespace = "http://ws.orion.allenex.com/", className = "com.allenex.orion.ws.ActivateResponse")
    public String activate(
            @WebParam(name = "arg0", targetNamespace = "")
                    String arg0
    );

    /**
     * Check a PAK's Entitlement against a Feature or Product
     *
     * @param arg0
     * @return returns java.lang.String
     */
    @WebMethod(action = "urn:CheckEntitlement")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "checkEntitlement", targetNamespace = "http://ws.orion.allenex.com/", className = "com.allenex.orion.ws.CheckEntitlement")
    @ResponseWrapper(localName = "checkEntitlementResponse", targetNamespace = "http://ws.orion.allenex.com/", className = "com.allenex.orion.ws.CheckEntitlementResponse")
    public String checkEntitlement(
            @WebParam(name = "arg0", targetNamespace = "")
                    String arg0
    );
}
