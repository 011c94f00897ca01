/*
 * Extends a merchant payment method entry with an optional loyalty class, and takes that class
 * into account in ordering, hashing and equality. compareTo sorts by merchant code, then payment
 * method, then loyalty class, then currency, and last by transaction value constraints, so these
 * entries can be put in a fixed order.
 */
package com.adyen.services.payment;

import com.adyen.services.common.TransactionConstraint;
import com.adyen.util.CollectionsUtil;

import java.util.List;

/**
 * This class extends from {@link MerchantMethod} and adds "loyaltyClass" to allow for finer grained lists of payment methods.
 *
 */
public class MerchantLoyaltyMethod extends MerchantMethod implements Comparable<MerchantLoyaltyMethod>{

    public MerchantLoyaltyMethod() {
    }

    public MerchantLoyaltyMethod(String merchantCode, String paymentMethod, String applicableCurrency,
            List<TransactionConstraint> constraints, List<String> applicableShopperInteractions, String loyaltyClass) {
        super(merchantCode, paymentMethod, applicableCurrency, constraints, applicableShopperInteractions);
        this.loyaltyClass = loyaltyClass;
    }

    public String getLoyaltyClass() {
        return loyaltyClass;
    }

    public void setLoyaltyClass(String loyaltyClass) {
        this.loyaltyClass = loyaltyClass;
    }

    @Override
    public int compareTo(MerchantLoyaltyMethod o) {
        // Merchant code and payment method are compared with no null check, so both must be
        // non-null on either side or a NullPointerException is thrown.
        int res = this.getMerchantCode().compareTo(o.getMerchantCode());
        if (res != 0) {
            return res;
        }
        res = this.getPaymentMethod().compareTo(o.getPaymentMethod());
        if (res != 0) {
            return res;
        }
        // An entry without a loyalty class sorts before one with a class: this "gold" against o
        // with null returns 1.
        if (this.loyaltyClass != null) {
            if (o.loyaltyClass == null) {
                return 1;
            }
            res = this.loyaltyClass.compareTo(o.loyaltyClass);
            if (res != 0) {
                return res;
            }
        } else {
            if (o.loyaltyClass != null) {
                return -1;
            }
        }
        // now compare currency
        if (this.getApplicableCurrency() != null && o.getApplicableCurrency() != null) {
            res = this.getApplicableCurrency().compareTo(o.getApplicableCurrency());
        } else if (this.getApplicableCurrency() == null
                && o.getApplicableCurrency() == null) {
            res = 0;
        } else {
            // Unlike loyalty class, a missing currency sorts after a present one: this "EUR"
            // against o with null gives -1.
            if (this.getApplicableCurrency() != null) {
                res = -1;
            } else {
                res = 1;
            }
        }
        // Transaction value constraints decide the order only when every earlier key ties.
        res = res != 0 ? res : CollectionsUtil.compareTo(getTxValueConstraints(), o.getTxValueConstraints());
        return res;
    }

    private String loyaltyClass;

    @Override
    public int hashCode() {
        final int prime = 31;
        // Builds on the superclass hash, so entries that are equal by equals, which also checks
        // the superclass fields, get equal hashes.
        int result = super.hashCode();
        result = prime * result + ((loyaltyClass == null) ? 0 : loyaltyClass.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a
        // MerchantLoyaltyMethod.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MerchantLoyaltyMethod other = (MerchantLoyaltyMethod) obj;
        if (loyaltyClass == null) {
            if (other.loyaltyClass != null) {
                return false;
            }
        }
        else if (!loyaltyClass.equals(other.loyaltyClass)) {
            return false;
        }
        return true;
    }
}
