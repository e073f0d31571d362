/*
 * Stand-in for the maker's common security library, which no registry serves: only what
 * YetiApplicationSignatureUtilities.getSSLContext uses.
 */
package com.ge.dsp.common.security;

/**
 * Thrown when {@link SSLContextFactory} cannot build an SSL context; carries the cause.
 */
public class SSLContextFactoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSLContextFactoryException(Throwable cause) {
        super(cause);
    }
}
