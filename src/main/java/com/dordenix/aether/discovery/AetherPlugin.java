package com.dordenix.aether.discovery;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that a PluginRegistry lists: a Service registered under id, or a ServicePlugin
 * handed to the service named svc.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AetherPlugin {

    String id();

    AetherPluginType type();

    String svc() default "";
}
