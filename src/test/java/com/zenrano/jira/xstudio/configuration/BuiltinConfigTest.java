/*
 * Checks that BuiltinConfig agrees with the packaged plug-in: its key appears as a key attribute
 * in atlassian-plugin.xml, its root package plus ".configuration" is this test's package, and
 * i18n.properties exists under its resource path.
 */
package com.zenrano.jira.xstudio.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The built-in configuration names this plug-in, its root package and its resources.
 */
public class BuiltinConfigTest {

    @Test
    public void builtinConfigurationMatchesThePlugin() throws Exception {
        String descriptor = IOUtils.toString(getClass().getResource("/atlassian-plugin.xml"), "UTF-8");
        assertTrue(descriptor.contains("key=\"" + BuiltinConfig.getPluginKey() + "\""));
        assertEquals(BuiltinConfig.getRootPackageName() + ".configuration", getClass().getPackage().getName());
        assertNotNull(getClass().getResource(BuiltinConfig.getRootResourcePath() + "/i18n.properties"));
    }
}
