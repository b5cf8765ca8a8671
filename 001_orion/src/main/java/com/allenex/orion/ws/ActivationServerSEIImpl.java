/*
 * Serves the activation operations declared by ActivationServerSEI. Each operation logs its name
 * and returns a fixed string whatever the input; activate and checkEntitlement also print their
 * argument to standard output.
 */
package com.allenex.orion.ws;

import java.util.logging.Logger;

import javax.jws.WebService;

/**
 * Orion Activation Server
 */

@WebService(
        serviceName = "ActivationServerService",
        portName = "ActivationServerPort",
        targetNamespace = "http://ws.orion.allenex.com/",
        endpointInterface = "com.allenex.orion.ws.ActivationServerSEI")

public class ActivationServerSEIImpl implements ActivationServerSEI {

    private static final Logger LOG = Logger.getLogger(ActivationServerSEIImpl.class.getName());


    @Override
    public String hail() {
        LOG.info("Executing operation hail");
        // The same constant is returned on every call.
        return "_return309607364";
    }


    @Override
    public String activate(String arg0) {
        LOG.info("Executing operation activate");
        // A null argument prints as "null".
        System.out.println(arg0);
        return "_return2055304556";
    }


    @Override
    public String checkEntitlement(String arg0) {
        LOG.info("Executing operation checkEntitlement");
        System.out.println(arg0);
        return "_return1269217617";
    }

}
