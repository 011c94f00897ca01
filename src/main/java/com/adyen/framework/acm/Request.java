package com.adyen.framework.acm;

/**
 * Marks a service request.
 */
public interface Request {
}
