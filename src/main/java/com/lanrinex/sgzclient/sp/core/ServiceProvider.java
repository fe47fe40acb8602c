package com.lanrinex.sgzclient.sp.core;

/**
 * 运营商
 */
public interface ServiceProvider {
}
