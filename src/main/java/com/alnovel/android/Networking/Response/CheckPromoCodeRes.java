/*
 * Holds a reply with a message, a success code, an int promocode_type, the strings valPeriod and
 * discPrcnt, and a list of Plans, each carrying its own finalPrice and valPeriod. Prices and
 * discPrcnt are kept as strings, so any arithmetic on them means the caller has to parse them
 * first.
 */
package com.alnovel.android.Networking.Response;

import java.util.ArrayList;
import java.util.List;

public class CheckPromoCodeRes {
    private String message;
    private Integer success;
    /**
     * Primitive int, so it reads 0 when never set.
     */
    private int promocode_type;
    private String valPeriod;
    private String discPrcnt;
    /**
     * Starts empty, so getApplicablePlans is not null unless setApplicablePlans is given null. The
     * getter hands back this same list.
     */
    private List<Plans> applicablePlans = new ArrayList<>();

    /**
     * A non-static inner class, so creating one needs an enclosing CheckPromoCodeRes instance. Its
     * valPeriod is a separate field from the outer valPeriod.
     */
    public class Plans {
        private String finalPrice;
        private String valPeriod;

        public String getFinalPrice() {
            return finalPrice;
        }

        public String getValPeriod() {
            return valPeriod;
        }

        public void setFinalPrice(String finalPrice) {
            this.finalPrice = finalPrice;
        }

        public void setValPeriod(String valPeriod) {
            this.valPeriod = valPeriod;
        }
    }

    public List<Plans> getApplicablePlans() {
        return applicablePlans;
    }

    public String getDiscPrcnt() {
        return discPrcnt;
    }

    public String getMessage() {
        return message;
    }

    public int getPromocode_type() {
        return promocode_type;
    }

    public Integer getSuccess() {
        return success;
    }

    public String getValPeriod() {
        return valPeriod;
    }

    public void setApplicablePlans(List<Plans> applicablePlans) {
        this.applicablePlans = applicablePlans;
    }

    public void setDiscPrcnt(String discPrcnt) {
        this.discPrcnt = discPrcnt;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPromocode_type(int promocode_type) {
        this.promocode_type = promocode_type;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public void setValPeriod(String valPeriod) {
        this.valPeriod = valPeriod;
    }
}
