/*
 * Wraps a Jasypt BasicTextEncryptor to encrypt and decrypt short strings such as the stored
 * password. Each call builds a fresh encryptor keyed with the same fixed password, so text from
 * encryptString decrypts with decryptString across calls and restarts. Encryption throws on bad
 * input, while decryption reports failure by returning null.
 */
package com.zenrano.jira.xstudio.helper;

import org.jasypt.util.text.BasicTextEncryptor;
import org.jasypt.util.text.TextEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionHelper {

    private static final String LOG_PREFIX = "[ZENRANO EH  ] ";

    
    private static final Logger LOG = LoggerFactory.getLogger(EncryptionHelper.class);

    private static TextEncryptor getEncryptor() {
        LOG.debug(LOG_PREFIX + "Initialize TextEncryptor ...");
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        // the master password is derived from the class name
        String masterPwd = EncryptionHelper.class.getName();
        encryptor.setPassword(masterPwd);
        return encryptor;
    }

    public static String encryptString(String data) {
        LOG.debug(LOG_PREFIX + "encrypt");
        // Empty input is rejected here, which is why ConfigAction skips encryption for an empty
        // password.
        if (null == data || data.isEmpty()) {
            LOG.error(LOG_PREFIX + "null or empty data");
            throw new IllegalArgumentException(
                    "encryptString() - Cannot encrypt missing or empty string.");
        }
        try {
            String result = getEncryptor().encrypt(data);
            LOG.debug(LOG_PREFIX + "encrypted: {} ", result);
            return result;
        } catch (Exception e) {
            LOG.error(LOG_PREFIX + "Could not encry1pt the given data ... caught "
                    + e.getClass().getName() + ": " + e.getMessage());
            throw new IllegalStateException("Could not encrypt the given data.", e);
        }
    }

    public static String decryptString(String data) {
        LOG.debug(LOG_PREFIX + "decrypt {} ", data);
        // Stays null if decrypt throws, e.g. for text not produced with this key, so callers get
        // null instead of an exception.
        String result = null;
        try {
            result = getEncryptor().decrypt(data);
            LOG.debug(LOG_PREFIX + "decrypted");
        } catch (Exception e) {
            LOG.error("Could not decrypt '" + data + "' ... caught "
                    + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

}
