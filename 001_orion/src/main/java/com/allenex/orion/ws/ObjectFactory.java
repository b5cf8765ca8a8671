package com.allenex.orion.ws;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.allenex.orion.ws package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * These namespaces and local names must match the RequestWrapper and ResponseWrapper
     * declarations in ActivationServerSEI. The service methods use the same names when binding
     * their messages.
     */
    private final static QName _HailResponse_QNAME = new QName("http://ws.orion.allenex.com/", "hailResponse");
    private final static QName _ActivateResponse_QNAME = new QName("http://ws.orion.allenex.com/", "activateResponse");
    private final static QName _CheckEntitlementResponse_QNAME = new QName("http://ws.orion.allenex.com/", "checkEntitlementResponse");
    private final static QName _Activate_QNAME = new QName("http://ws.orion.allenex.com/", "activate");
    private final static QName _CheckEntitlement_QNAME = new QName("http://ws.orion.allenex.com/", "checkEntitlement");
    private final static QName _Hail_QNAME = new QName("http://ws.orion.allenex.com/", "hail");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.allenex.orion.ws
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Hail }
     */
    public Hail createHail() {
        // Each no-arg create method returns a bare type instance. The one-argument overloads wrap
        // a value with its element name for marshalling as a root element.
        return new Hail();
    }

    /**
     * Create an instance of {@link CheckEntitlement }
     */
    public CheckEntitlement createCheckEntitlement() {
        return new CheckEntitlement();
    }

    /**
     * Create an instance of {@link Activate }
     */
    public Activate createActivate() {
        return new Activate();
    }

    /**
     * Create an instance of {@link CheckEntitlementResponse }
     */
    public CheckEntitlementResponse createCheckEntitlementResponse() {
        return new CheckEntitlementResponse();
    }

    /**
     * Create an instance of {@link ActivateResponse }
     */
    public ActivateResponse createActivateResponse() {
        return new ActivateResponse();
    }

    /**
     * Create an instance of {@link HailResponse }
     */
    public HailResponse createHailResponse() {
        return new HailResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link HailResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.orion.allenex.com/", name = "hailResponse")
    public JAXBElement<HailResponse> createHailResponse(HailResponse value) {
        // A null scope declares a global element, which is what the wrapper elements are.
        return new JAXBElement<HailResponse>(_HailResponse_QNAME, HailResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ActivateResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.orion.allenex.com/", name = "activateResponse")
    public JAXBElement<ActivateResponse> createActivateResponse(ActivateResponse value) {
        return new JAXBElement<ActivateResponse>(_ActivateResponse_QNAME, ActivateResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CheckEntitlementResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.orion.allenex.com/", name = "checkEntitlementResponse")
    public JAXBElement<CheckEntitlementResponse> createCheckEntitlementResponse(CheckEntitlementResponse value) {
        return new JAXBElement<CheckEntitlementResponse>(_CheckEntitlementResponse_QNAME, CheckEntitlementResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Activate }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.orion.allenex.com/", name = "activate")
    public JAXBElement<Activate> createActivate(Activate value) {
        return new JAXBElement<Activate>(_Activate_QNAME, Activate.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CheckEntitlement }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.orion.allenex.com/", name = "checkEntitlement")
    public JAXBElement<CheckEntitlement> createCheckEntitlement(CheckEntitlement value) {
        return new JAXBElement<CheckEntitlement>(_CheckEntitlement_QNAME, CheckEntitlement.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Hail }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.orion.allenex.com/", name = "hail")
    public JAXBElement<Hail> createHail(Hail value) {
        return new JAXBElement<Hail>(_Hail_QNAME, Hail.class, null, value);
    }

}
