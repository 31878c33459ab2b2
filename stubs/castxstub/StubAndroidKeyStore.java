// A stand-in for the device's Android Keystore: a plain JCA provider named "AndroidKeyStore"
// (Robolectric has none) with an in-memory key store and an RSA key pair generator that takes
// the alias and key size from a KeyGenParameterSpec. The host's part calls install().
package castxstub;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Store and Generator share the static KEYS map, so a pair generated under an alias is what every
 * Store in the JVM returns for that alias; it is held only in memory, whereas the device's Android
 * Keystore keeps keys across process restarts.
 */
public final class StubAndroidKeyStore extends Provider {

    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public StubAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new StubAndroidKeyStore());
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }
        /**
         * This gives null, whereas the Android Keystore returns the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Importing a key is refused here, whereas the Android Keystore accepts imported entries.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException { throw new KeyStoreException("Not supported"); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException { throw new KeyStoreException("Not supported"); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException { throw new KeyStoreException("Not supported"); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        /**
         * This is accepted here, whereas the Android Keystore generator rejects initialization
         * without a KeyGenParameterSpec.
         */
        @Override public void initialize(int keysize, SecureRandom random) { keySize = keysize; }

        // Read by reflection, not instanceof, so a spec from another Robolectric sandbox's class
        // loader also works.
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidAlgorithmParameterException {
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                keySize = size > 0 ? size : 2048;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                throw new java.security.InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec", exception);
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                if (alias != null) {
                    KEYS.put(alias, pair);
                }
                return pair;
            } catch (java.security.NoSuchAlgorithmException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** Only carries the public key: getEncoded gives its DER, verify is not supported. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("stub");
            this.publicKey = publicKey;
        }

        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "PublicKeyCertificate[" + publicKey.getAlgorithm() + "]"; }
        @Override public PublicKey getPublicKey() { return publicKey; }
    }
}
