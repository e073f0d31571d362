/*
 * Stand-in for the maker's common security library, which no registry serves: only what
 * YetiApplicationSignatureUtilities.getSSLContext uses, doing the work with the JDK.
 */
package com.ge.dsp.common.security;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds an {@link SSLContext} from a key store and a trust store read from files.
 */
public class SSLContextFactory {

    private String trustStoreType;
    private String trustStorePath;
    private String trustStorePassword;
    private String keyStoreType;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyManagerPassword;
    private String protocol;

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyManagerPassword(String keyManagerPassword) {
        this.keyManagerPassword = keyManagerPassword;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public SSLContext newSSLContext() throws SSLContextFactoryException {
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(loadStore(keyStoreType, keyStorePath, keyStorePassword),
                                   keyManagerPassword.toCharArray());
            TrustManagerFactory trustManagerFactory
                    = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(loadStore(trustStoreType, trustStorePath, trustStorePassword));
            SSLContext sslContext = SSLContext.getInstance(protocol);
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            throw new SSLContextFactoryException(e);
        }
    }

    private static KeyStore loadStore(String type, String path, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        try (FileInputStream fis = new FileInputStream(path)) {
            store.load(fis, password.toCharArray());
        }
        return store;
    }
}
