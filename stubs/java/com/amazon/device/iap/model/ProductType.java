/*
 * Stand-in for Amazon's in-app purchasing model (see PurchasingService one folder up).
 */
package com.amazon.device.iap.model;

public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
