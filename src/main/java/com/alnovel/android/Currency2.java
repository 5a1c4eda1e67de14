/*
 * Realm-persisted currency with a code, name and symbol, set through setters and read through
 * getters or the matching *Text methods. CurrencyAdapter reads the *Text methods to fill its rows
 * and to report the symbol and code the user picks.
 */
package com.alnovel.android;

import io.realm.RealmObject;

public class Currency2 extends RealmObject {
    String name;
    String code;
    String symbol;



    public void setCode(String code){
        this.code = code;
    }
    public void setName(String name){
        this.name = name;
    }
    public void setSymbol(String symbol){
        this.symbol = symbol;
    }

    public String getName(){return this.name;}
    public String getCode(){return this.code;}
    public String getSymbol(){return this.symbol;}

    /**
     * Realm needs this no-argument constructor to instantiate managed objects.
     */
    public Currency2(){
        super();
    }

    /**
     * Arguments come in the order code, name, symbol.
     */
    public Currency2(String code, String name, String symbol){
        super();
        this.setCode(code);
        this.setName(name);
        this.setSymbol(symbol);
    }

    public String codeText(){
        return this.getCode();
    }

    public String nameText(){
        return this.getName();
    }

    public String symbolText(){
        return this.getSymbol();
    }
}
