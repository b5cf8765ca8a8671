package com.allenex.orion.ws;

import javax.xml.ws.Endpoint;

/**
 * Starts the Orion Activation Server: publishes ActivationServerSEIImpl at the address given as
 * the first argument and keeps serving until the process ends.
 */
public class ActivationServer {

    public static final String DEFAULT_ADDRESS = "http://localhost:8080/ActivationService/services/ActivationServerPort";

    public static void main(String[] args) {
        String address = (args.length > 0) ? args[0] : DEFAULT_ADDRESS;
        Endpoint.publish(address, new ActivationServerSEIImpl());
        System.out.println("Activation server at " + address + "?wsdl");
    }
}
