/*
 * Category read from a JSON object, with id, name and parent id, each returned as "" when missing.
 * toString gives the name.
 */
package com.eldevex.envy.models;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class CategoryEntity {
    private String id;
    private String name;
    private String parentId;

    /**
     * A null object or an absent or null key leaves the field null, which the getters turn into
     * "".
     */
    public CategoryEntity(JSONObject jsonObject){
        if(jsonObject == null){
            return;
        }
        if(!jsonObject.isNull("id")){
            this.id = jsonObject.optString("id");
        }
        if(!jsonObject.isNull("name")){
            this.name = jsonObject.optString("name");
        }
        if(!jsonObject.isNull("parentId")){
            this.parentId = jsonObject.optString("parentId");
        }
    }

    @NonNull
    public String getId() {
        return id == null ? "" : id;
    }

    @NonNull
    public String getName() {
        return name == null ? "" : name;
    }

    @NonNull
    public String getParentId() {
        return parentId == null ? "" : parentId;
    }

    @Override
    public String toString() {
        return getName();
    }
}
