/*
 * Holds its two values immutably: both fields are final, set once by the constructor and then only
 * read through the getters, with the id kept as a long.
 */
package com.lanvaza.apparent;

/**
 * One row of ApParent's title-to-icon table: a word looked for in a message title and the drawable
 * resource id shown for it.
 */
public class MessageIcon {
    private final String name;
    private final long resourceId;

    public MessageIcon(String name, long resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }

    public long getResourceId() {
        return resourceId;
    }
}
