/*
 * Realm-persisted country record with a name, code, flag text and dial code, set and read through
 * plain setters and getters. The nameText, codeText, flagText and dialCodeText methods return the
 * same values unchanged, and they are what CountryViewHolder reads when it fills a row.
 */
package com.alnovel.android;

import io.realm.RealmObject;

public class Country extends RealmObject {
    private String name;
    private String dialCode;
    private String code;
    private String flag;

    /**
     * Realm requires a public no-argument constructor to create managed instances.
     */
    public Country(){
        super();
    }

    /**
     * The argument order is name, code, flag, dial code, which differs from the field order, so
     * callers must pass code second and dial code last.
     */
    public Country(String name, String code, String flag, String dial_code){
        super();
        this.setName(name);
        this.setCode(code);
        this.setFlag(flag);
        this.setDialCode(dial_code);
    }

    public void setCode(String code){
        this.code = code;
    }

    public void setDialCode(String dialcode){
        this.dialCode = dialcode;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setFlag(String flag){
        this.flag = flag;
    }

    public String getName(){
        return this.name;
    }

    public String getDialCode(){
        return this.dialCode;
    }

    public String getCode(){
        return this.code;
    }

    public String getFlag(){
        return this.flag;
    }

    public String dialCodeText(){
        return this.getDialCode();
    }

    public String codeText(){
        return this.getCode();
    }

    public String flagText(){
        return this.getFlag();
    }

    public String nameText(){
        return this.getName();
    }



}
