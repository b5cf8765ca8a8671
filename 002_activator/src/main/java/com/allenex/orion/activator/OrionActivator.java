/*
 * Ties the Orion licensing runtime to the plugin's lifecycle, using settings from an
 * instance-scope preference node. start stores the running instance in a static field and stop
 * clears it. startupLicensingMechanism reads the preferences through getDefault, so it needs start
 * to have run first. It then resets OrionRuntime with either a license server connector or none.
 */
package com.allenex.orion.activator;

import com.allenex.orion.IProductIdentityProvider;
import com.allenex.orion.LicenseServerConnector;
import com.allenex.orion.OrionRuntime;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin class for Orion.
 */
public class OrionActivator extends Plugin {
    private static Logger log = LoggerFactory.getLogger("LICENSING");

    public static final String PLUGIN_ID = "com.allenex.orion";

    /**
     * Holds a value only between start and stop; outside that window getDefault returns null and
     * startupLicensingMechanism throws NullPointerException.
     */
    private static OrionActivator plugin;
    private IEclipsePreferences preferenceStore;

    @Override
    public void start(BundleContext context) throws Exception {
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
    }

    public static OrionActivator getDefault() {
        return plugin;
    }


    public IEclipsePreferences getPreferenceStore() {
        // The node is looked up once and cached, so later calls return the same object.
        if (preferenceStore == null) {
            // Licensing preferences are read from the model.meta instance node
            preferenceStore = InstanceScope.INSTANCE.getNode("com.allenex.model.meta");
        }
        return preferenceStore;
    }

    /**
     * Start the Orion licensing mechanism, using the license server configured in the preferences
     * when the preferences ask for one.
     *
     * @param productIdentityProvider the identity provider of this product
     */
    public static void startupLicensingMechanism(IProductIdentityProvider productIdentityProvider) {
        IEclipsePreferences preferenceStore = OrionActivator.getDefault().getPreferenceStore();
        // If the flag is false or unset, the runtime is reset with a null connector.
        if (preferenceStore.getBoolean("orion_use_license_server", false)) {
            String serverAddress = preferenceStore.get("orion_license_server_address", "");
            int serverPort;
            // With the custom flag set but no custom port stored, the port is 0; without the flag,
            // a missing default port falls back to 48999.
            if (preferenceStore.getBoolean("orion_license_server_use_custom_port", false)) {
                serverPort = preferenceStore.getInt("orion_license_server_custom_port", 0);
            } else {
                serverPort = preferenceStore.getInt("orion_license_server_default_port", 48999);
            }
            String licensee = preferenceStore.get("orion_licensee", "");
            String pak = preferenceStore.get("orion_pak", "");
            try {
                LicenseServerConnector connector = new LicenseServerConnector(serverAddress, serverPort, licensee, pak);
                OrionRuntime.reset(productIdentityProvider, connector);
            } catch (Exception e) {
                log.warn("Could not connect to license server", e);
            }
        } else {
            OrionRuntime.reset(productIdentityProvider, null);
        }
        log.info("Orion runtime initialization complete");
    }

    public static void shutdownLicensingMechanism() {
        OrionRuntime.shutdown();
        log.info("Orion runtime shutdown complete");
    }
}
