package com.dordenix.aether;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.plugin.auth.AuthServiceImpl;
import com.dordenix.aether.plugin.mediation.MediationServiceImpl;
import com.dordenix.aether.plugin.pay.PaymentServiceImpl;

import org.junit.Test;

import java.lang.reflect.Field;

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
            fail();
        } catch (ServiceNotFoundException expected) {
        }
    }

    private static Object injected(Object service) throws Exception {
        Field field = service.getClass().getDeclaredField("mAuthService");
        field.setAccessible(true);
        return field.get(service);
    }
}
