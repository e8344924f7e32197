/*
 * Answer to an app info change, holding only the inherited result code.
 */
package com.xiaomi.infra.galaxy.common.model;

public class AlterAppInfoResult extends BaseResult {
}
