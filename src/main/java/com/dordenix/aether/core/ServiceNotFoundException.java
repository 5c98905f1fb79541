/*
 * A checked exception that carries only a message text.
 */
package com.dordenix.aether.core;

public class ServiceNotFoundException extends Exception {

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
