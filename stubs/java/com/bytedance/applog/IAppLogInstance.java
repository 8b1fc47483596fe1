// Stand-in for ByteDance's AppLog SDK (not served by any registry): an AppLog instance, handed to
// BDConvert.
package com.bytedance.applog;

/**
 * Declares no methods in this stub, unlike the SDK's interface, which carries the instance's event
 * and user calls.
 */
public interface IAppLogInstance {
}
