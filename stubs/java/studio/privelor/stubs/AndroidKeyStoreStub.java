/*
 * Keys live in a process-wide in-memory map, so they are lost when the process ends, unlike the
 * device keystore, which keeps them.
 */
package studio.privelor.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore holding secret keys in memory and an AES KeyGenerator that
 * takes the KeyGenParameterSpec the app passes, makes a real AES key of the spec's size and stores
 * it under the spec's alias. Tests and the start example call install() before the app runs.
 */
public final class AndroidKeyStoreStub extends Provider {
    private final Map<String, Key> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(keys); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(keys); }
        });
    }

    /**
     * Idempotent. A provider left by another Robolectric sandbox (another class loader) is
     * replaced.
     */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreStub) return;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());
    }

    private static final class Generator extends KeyGeneratorSpi {
        private final Map<String, Key> keys;
        private String alias;
        private int size = 256;
        private SecureRandom random = new SecureRandom();

        Generator(Map<String, Key> keys) { this.keys = keys; }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            if (!(spec instanceof KeyGenParameterSpec))
                throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            int bits = ((KeyGenParameterSpec) spec).getKeySize();
            if (bits > 0) size = bits;
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(int size, SecureRandom random) { engineInit(random); }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[size / 8];
            random.nextBytes(bytes);
            // A plain SecretKeySpec gives its bytes from getEncoded(), while a real Android
            // keystore key does not expose them. The spec's purposes and block modes are ignored,
            // though the real keystore enforces them.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(alias, key);
            return key;
        }
    }

    /**
     * Secret keys only; certificate entries are not supported.
     */
    private static final class Store extends java.security.KeyStoreSpi {
        private final Map<String, Key> keys;

        Store(Map<String, Key> keys) { this.keys = keys; }

        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Returns the current time on each call, while the real keystore reports when the entry
         * was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
