/*
 * Answer to a row write, holding only the inherited result code.
 */
package com.xiaomi.infra.galaxy.common.model;

public class SetResult extends BaseResult {
}
