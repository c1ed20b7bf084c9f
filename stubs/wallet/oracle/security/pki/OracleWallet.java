/*
 * Stand-in for the wallet class of the maker's PKI library, which is not to be had here. It holds
 * only what ReceiverThread calls: a wallet is a directory holding ewallet.p12, a PKCS12 key store,
 * or that file itself, and open loads it with the password.
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class OracleWallet {

    private KeyStore keyStore;

    /**
     * Loads the wallet's key store.
     * @param wallet the wallet directory or its ewallet.p12, a leading file: allowed
     * @param password the key store's password
     */
    public void open(String wallet, char[] password) throws IOException, GeneralSecurityException {

        if (wallet.toLowerCase().startsWith("file:"))
            wallet = wallet.substring("file:".length());

        File f = new File(wallet);
        if (f.isDirectory())
            f = new File(f, "ewallet.p12");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(f);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        keyStore = ks;
    }

    public KeyStore getKeyStore() {

        return keyStore;
    }
}
