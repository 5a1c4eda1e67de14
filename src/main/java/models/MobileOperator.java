/*
 * Holds the netOpN and simOpN strings, each with a getter and a setter that stores the given value
 * as is; both start null.
 */
package models;

public class MobileOperator {
    private String netOpN, simOpN;

    public String getNetOpN() {
        return netOpN;
    }

    public String getSimOpN() {
        return simOpN;
    }


    public void setNetOpN(String netOpN1) {
        netOpN = netOpN1;
    }

    public void setSimOpN(String simOpN1) {
        simOpN = simOpN1;
    }
}
