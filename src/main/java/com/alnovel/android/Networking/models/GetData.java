/*
 * Both string fields are null until their setters run, and the getters return them unchanged, with
 * no check on format or emptiness.
 */
package com.alnovel.android.Networking.models;

/********************************************************************************
 * Data model holding an object id and a property.
 *********************************************************************************/

public class GetData {

    private String property;
    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public String getProperty() {
        return property;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
