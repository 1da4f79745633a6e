package com.tellalix;

/**
 * Whether an amount is in major units (10.00) or minor units (1000).
 */
public enum AmountUnit {
    Major,
    Minor
}
