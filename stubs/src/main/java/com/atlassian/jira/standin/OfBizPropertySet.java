// Stand-in for Jira: Jira's database behind the property set "ofbiz", kept in memory for the life of the process.
package com.atlassian.jira.standin;

import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.HashMap;
import java.util.Map;

public class OfBizPropertySet extends MemoryPropertySet {
    /** Values of each entityName/entityId */
    private static final Map<String, HashMap<?, ?>> STORE = new HashMap<String, HashMap<?, ?>>();

    private HashMap<?, ?> map;

    @Override
    @SuppressWarnings("rawtypes")
    public void init(Map config, Map args) {
        String entity = args.get("entityName") + "/" + args.get("entityId");
        synchronized (STORE) {
            if (!STORE.containsKey(entity)) {
                STORE.put(entity, new HashMap<Object, Object>());
            }
            map = STORE.get(entity);
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected HashMap getMap() {
        return map;
    }
}
