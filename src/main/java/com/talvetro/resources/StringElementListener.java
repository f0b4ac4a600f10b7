/*
 * Collects each string element of a parsed resource file into a map: start saves the element's
 * name attribute in the shared ElementState, and end stores the body under that name with each
 * literal backslash-n turned into a newline.
 */
package com.talvetro.resources;

import android.sax.TextElementListener;

import java.util.HashMap;

import org.xml.sax.Attributes;

final class StringElementListener implements TextElementListener {
    private final HashMap<String, String> map;
    private final ResourceManager.ElementState state;
    private ResourceManager resourceManager;
    
    StringElementListener(ResourceManager rm, HashMap<String, String> map, ResourceManager.ElementState state) {
        this.map = map;
        this.state = state;
    }

    @Override
    public final void end(String body) {
        map.put(state.name, body.replace("\\n", "\n"));
    }

    @Override
    public final void start(Attributes attributes) {
        state.name = attributes.getValue("name");
    }
}
