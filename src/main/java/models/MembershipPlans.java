/*
 * Mutable holder for one plan's planId, desc, valPeriod, price and priceCurrencyCode strings,
 * three int values and a CustUI block of offer strings. Plain getters and setters read and replace
 * each field without checks. CustUI is a non-static inner class, so each instance is tied to an
 * enclosing MembershipPlans.
 */
package models;

public class MembershipPlans {
    /**
     * Only priceCurrencyCode has an initializer, so it starts as an empty string while planId,
     * desc, valPeriod and price start null.
     */
    private String planId, desc, valPeriod, price,priceCurrencyCode="";
    /**
     * These ints read 0 until set.
     */
    private int isInAppProduct, isLifetimePlan, preSelected;
    /**
     * Null until setCustUI is called, so callers of getCustUI must handle null.
     */
    private CustUI custUI;
    public CustUI getCustUI() {
        return custUI;
    }
    public String getDesc() {
        return desc;
    }

    public int getIsInAppProduct() {
        return isInAppProduct;
    }

    public int getIsLifetimePlan() {
        return isLifetimePlan;
    }

    public String getPlanId() {
        return planId;
    }

    public int getPreSelected() {
        return preSelected;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getValPeriod() {
        return valPeriod;
    }


    public void setCustUI(CustUI custUI) {
        this.custUI = custUI;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIsInAppProduct(int isInAppProduct) {
        this.isInAppProduct = isInAppProduct;
    }

    public void setIsLifetimePlan(int isLifetimePlan) {
        this.isLifetimePlan = isLifetimePlan;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setPreSelected(int preSelected) {
        this.preSelected = preSelected;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setValPeriod(String valPeriod) {
        this.valPeriod = valPeriod;
    }

    /**
     * Creating one needs an enclosing instance, as in plans.new CustUI(); its methods do not read
     * the outer plan's fields.
     */
    public class CustUI {
        /**
         * All of these strings start null.
         */
        private String infoBar, knowMore, memshipOfferId, offerDesc, offerExp, offerTitle,offerMerchIcon;
        /**
         * memshipOfferTrans is an int and reads 0 when never set.
         */
        private int  memshipOfferTrans;
        /**
         * Without the private modifier, offerMerBgClr is package-private, so code in the models
         * package can read or write it directly as well as through its getter and setter.
         */
        String offerMerBgClr;
        public String getInfoBar() {
            return infoBar;
        }

        public String getKnowMore() {
            return knowMore;
        }

        public String getMemshipOfferId() {
            return memshipOfferId;
        }

        public int getMemshipOfferTrans() {
            return memshipOfferTrans;
        }

        public String getOfferDesc() {
            return offerDesc;
        }

        public String getOfferExp() {
            return offerExp;
        }
        public String getOfferMerBgClr() {
            return offerMerBgClr;
        }

        public String getOfferMerchIcon() {
            return offerMerchIcon;
        }

        public String getOfferTitle() {
            return offerTitle;
        }


        public void setInfoBar(String infoBar) {
            this.infoBar = infoBar;
        }

        public void setKnowMore(String knowMore) {
            this.knowMore = knowMore;
        }

        public void setMemshipOfferId(String memshipOfferId) {
            this.memshipOfferId = memshipOfferId;
        }

        public void setMemshipOfferTrans(int memshipOfferTrans) {
            this.memshipOfferTrans = memshipOfferTrans;
        }

        public void setOfferDesc(String offerDesc) {
            this.offerDesc = offerDesc;
        }

        public void setOfferExp(String offerExp) {
            this.offerExp = offerExp;
        }
        public void setOfferMerBgClr(String offerMerBgClr) {
            this.offerMerBgClr = offerMerBgClr;
        }

        public void setOfferMerchIcon(String offerMerchIcon) {
            this.offerMerchIcon = offerMerchIcon;
        }

        public void setOfferTitle(String offerTitle) {
            this.offerTitle = offerTitle;
        }

    }

}
