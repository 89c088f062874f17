package com.almefen.to.text.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Price arithmetic for the VIP page. */
public class PriceUtils {

    /** a / b rounded half-up to the given number of decimals. */
    public static double divide(double a, double b, int scale) {
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
