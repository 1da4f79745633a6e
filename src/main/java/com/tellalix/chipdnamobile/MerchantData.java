/*
 * Public wrapper around a list of merchants; the getter returns that same list, not a copy.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

public class MerchantData
{
    private ArrayList<Merchant> merchants;

    MerchantData(ArrayList<Merchant> merchants) {
        this.merchants = merchants;
    }

    public ArrayList<Merchant> getMerchantList(){ return this.merchants; }
}
