package com.ixbeto.glideapp.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

    /**
     * Holds product details and purchases keyed by product id; an id with no entry yields null
     * from the getters.
     */
    public class Inventory {

    //contains the list of products
    List<String> skuList;
    //key is the product id, value is the product details
    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    //key is the product id, value is the purchase details
    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory(){
        }

       public List<String> getSkuList(){
        // Never assigned here, so this stays null unless set from within the package.
        return skuList;
        }

       public Purchase getPurchase(String productId){
        return purchaseMap.get(productId);
        }
    }
