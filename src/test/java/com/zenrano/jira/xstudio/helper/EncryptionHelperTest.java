/*
 * Checks that EncryptionHelper gives back a secret with non-ASCII characters unchanged after
 * encryption and decryption, and that it rejects input it must not encrypt.
 */
package com.zenrano.jira.xstudio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * A stored secret is encrypted reversibly; nothing is encrypted from an empty string.
 */
public class EncryptionHelperTest {

    @Test
    public void encryptedSecretDecryptsToItself() {
        String encrypted = EncryptionHelper.encryptString("pässword 1");
        assertNotEquals("pässword 1", encrypted);
        assertEquals("pässword 1", EncryptionHelper.decryptString(encrypted));
        // A string that encryptString did not produce must decrypt to null rather than throw.
        assertNull(EncryptionHelper.decryptString("not encrypted"));
    }

    @Test
    public void encryptRefusesNullOrEmptyString() {
        // null and the empty string must each throw IllegalArgumentException; returning normally
        // fails the test.
        for (String data : new String[] {null, ""}) {
            try {
                EncryptionHelper.encryptString(data);
                fail("encrypted: " + data);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
