package com.dordenix.aether;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.plugin.auth.AuthServiceImpl;
import com.dordenix.aether.plugin.mediation.MediationServiceImpl;
import com.dordenix.aether.plugin.pay.PaymentServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AetherSDKTest {

    @Test
    public void bootstrapRegistersServicesAndInjectsAuth() throws Exception {
        AetherSDK.bootstrap(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).create();

        Object auth = AetherSDK.getService("auth");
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
