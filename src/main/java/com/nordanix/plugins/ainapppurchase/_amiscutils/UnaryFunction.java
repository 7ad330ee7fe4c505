package com.nordanix.plugins.ainapppurchase._amiscutils;

/**
 * Same as Function except the apply method throws an exception.
 */
public interface UnaryFunction<F,T> {

    /**
     * Any exception thrown here reaches the caller; FunctionUtils turns it into a failed future.
     */
    T apply(F input) throws Exception;

}
