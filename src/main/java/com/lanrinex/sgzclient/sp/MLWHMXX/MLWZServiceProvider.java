/*
 * Implements ServiceProvider and adds no members of its own.
 */
package com.lanrinex.sgzclient.sp.MLWHMXX;

import com.lanrinex.sgzclient.sp.core.ServiceProvider;

public class MLWZServiceProvider implements ServiceProvider {
}
