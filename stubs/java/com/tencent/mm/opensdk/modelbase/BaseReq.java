/*
 * Stand-in for the WeChat SDK's request base class, which is not in the build.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
