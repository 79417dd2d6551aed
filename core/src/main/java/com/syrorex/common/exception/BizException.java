package com.syrorex.common.exception;

/**
 * A business failure; AbstractIFWSimpleJob answers it with its message as the run's result.
 */
public class BizException extends RuntimeException {

    public BizException(String message) {
        super(message);
    }
}
