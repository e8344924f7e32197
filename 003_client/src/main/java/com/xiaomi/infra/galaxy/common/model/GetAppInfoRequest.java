/*
 * Has no fields, so it marshalls to {}; its class name alone picks the path.
 */
package com.xiaomi.infra.galaxy.common.model;

public class GetAppInfoRequest extends BaseRequest {
}
