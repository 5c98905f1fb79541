/*
 * Checks what bootstrapping leaves behind. After startSdk, auth, mediation and payment must be
 * registered with the expected implementations, and both non-auth services must hold that same
 * auth instance in their mAuthService field. An unregistered name must throw
 * ServiceNotFoundException. The test then calls the private registerServicePlugin and
 * injectDependencies by reflection on the current AetherSDK instance. It expects ProbePlugin's
 * annotated initializer to receive that auth service.
 */
package com.dordenix.aether;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.auth.AuthServiceImpl;
import com.dordenix.aether.plugin.mediation.MediationServiceImpl;
import com.dordenix.aether.plugin.pay.PaymentServiceImpl;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AetherSDKTest extends AetherTestBase {

    @Test
    public void bootstrapRegistersServicesAndInjectsAuth() throws Exception {
        startSdk();

        assertTrue(auth instanceof AuthServiceImpl);
        assertTrue(AetherSDK.getService("mediation") instanceof MediationServiceImpl);
        assertTrue(AetherSDK.getService("payment") instanceof PaymentServiceImpl);
        assertSame(auth, injected(AetherSDK.getService("mediation")));
        assertSame(auth, injected(AetherSDK.getService("payment")));

        try {
            AetherSDK.getService("ads");
            // Reached only if getService returned instead of throwing.
            fail();
        } catch (ServiceNotFoundException expected) {
        }

        // A service plugin's initializer is given its service when dependencies are injected.
        Field instance = AetherSDK.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        Method register = AetherSDK.class.getDeclaredMethod("registerServicePlugin", String.class, String.class, Class.class);
        Method inject = AetherSDK.class.getDeclaredMethod("injectDependencies");
        register.setAccessible(true);
        inject.setAccessible(true);
        register.invoke(instance.get(null), "probe", "mediation", ProbePlugin.class);
        inject.invoke(instance.get(null));
        // A static field, since the test never holds the ProbePlugin instance.
        assertSame(auth, ProbePlugin.injected);
    }

    public static class ProbePlugin {
        static AuthService injected;

        @AetherPluginInitializer
        public void initialize(AuthService authService) {
            injected = authService;
        }
    }

    /**
     * Reads the private mAuthService field; a class without it fails with NoSuchFieldException.
     */
    private static Object injected(Object service) throws Exception {
        Field field = service.getClass().getDeclaredField("mAuthService");
        field.setAccessible(true);
        return field.get(service);
    }
}
