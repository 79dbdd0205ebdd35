/*
 * Holds one notification's fields, which have no setters or constructor here. Each String getter
 * returns "" in place of null, and read is false unless it is set elsewhere.
 */
package com.eldevex.envy.models;

import android.support.annotation.NonNull;

public class NotificationEntity {
    private String id;
    /**
     * created and age are kept as plain strings; no date parsing happens in this class.
     */
    private String created;
    private String age;
    private boolean read;
    private String title;
    private String body;
    private String action;
    private String icon;
    private String preview;

    @NonNull
    public String getId() {
        return id == null ? "" : id;
    }

    @NonNull
    public String getCreated() {
        return created == null ? "" : created;
    }

    @NonNull
    public String getAge() {
        return age == null ? "" : age;
    }

    /**
     * False by default, since a boolean field starts unset.
     */
    public boolean isRead() {
        return read;
    }

    @NonNull
    public String getTitle() {
        return title == null ? "" : title;
    }

    @NonNull
    public String getBody() {
        return body == null ? "" : body;
    }

    @NonNull
    public String getAction() {
        return action == null ? "" : action;
    }

    @NonNull
    public String getIcon() {
        return icon == null ? "" : icon;
    }

    @NonNull
    public String getPreview() {
        return preview == null ? "" : preview;
    }
}
