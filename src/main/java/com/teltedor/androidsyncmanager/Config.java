/*
 * Turns a JSON configuration object into plain Java values: the constructor reads four scalar
 * fields, one flat object of string parameters and an array of flat member objects, and the rest
 * of the class is getters and setters over those values. Construction fails with JSONException if
 * any required key is missing or has the wrong type, so construction never yields a partly filled
 * Config. PluginController builds one per initialise call and hands it to Master or Slave, which
 * read the group id and other values from it.
 */
package com.teltedor.androidsyncmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    private boolean enabled;
    private int groupId;
    private int waitTimeout;
    private String defaultMaster;
    private Map<String, String> configurationParameters;
    private List<Map<String, String>> groupMembers;

    public Config(JSONObject jConfigSrc) throws JSONException
    {
        //Map configuration data as Config object
        this.enabled = jConfigSrc.getBoolean("enabled");
        this.groupId = jConfigSrc.getInt("groupId");
        this.waitTimeout = jConfigSrc.getInt("waitTimeout");
        this.defaultMaster = jConfigSrc.getString("defaultMaster");

        JSONObject configParameters = jConfigSrc.getJSONObject("configurationParameters");
        this.configurationParameters = new HashMap<String, String>();

        // Copies every key of configurationParameters with its value read by getString; an empty
        // object yields an empty map, and JSONObject keys are unique, so no entry is overwritten.
        for (Iterator<String> iterator = configParameters.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            String value = configParameters.getString(key);
            this.configurationParameters.put(key, value);
        }

        this.groupMembers = new ArrayList<>();

        JSONArray groupMembers = jConfigSrc.getJSONArray("groupMembers");
        // Each array element must itself be an object; its keys become one map, and list order
        // follows array order, so [{"name":"a"},{"name":"b"}] yields two maps with the "a" map
        // first.
        for (int i = 0; i < groupMembers.length(); i++) {
            JSONObject groupMember = groupMembers.getJSONObject(i);
            Map<String, String> configMap = new HashMap<>();
            for (Iterator<String> iterator = groupMember.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                String value = groupMember.getString(key);
                configMap.put(key, value);
            }

            this.groupMembers.add(configMap);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, String> getConfigurationParameters() { return configurationParameters; }

    public void setConfigurationParameters(Map<String, String> configurationParameters) {
        this.configurationParameters = configurationParameters;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getWaitTimeout() {
        return waitTimeout;
    }

    public void setWaitTimeout(int waitTimeout) {
        this.waitTimeout = waitTimeout;
    }

    public String getDefaultMaster() {
        return defaultMaster;
    }

    public void setDefaultMaster(String defaultMaster) {
        this.defaultMaster = defaultMaster;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller's changes show up in this
     * Config.
     */
    public List<Map<String, String>> getGroupMembers() {

        return groupMembers;
    }

    public void setGroupMembers(List<Map<String, String>> groupMembers) {
        this.groupMembers = groupMembers;
    }
}
